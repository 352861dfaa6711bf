package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** Stand-in for Firebase Authentication's user (see FirebaseAuth). */
public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid = UUID.randomUUID().toString();
    private String phoneNumber;

    FirebaseUser(FirebaseAuth auth, String phoneNumber) {
        this.auth = auth;
        this.phoneNumber = phoneNumber;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // Gives the uid and phone joined by a colon, unlike Firebase, which returns a signed JWT.
        return Tasks.forResult(new GetTokenResult(uid + ":" + phoneNumber));
    }

    /** removes the user, which signs it out */
    public Task<Void> delete() {
        if (auth.currentUser == this) {
            auth.currentUser = null;
        }
        return Tasks.forResult(null);
    }

    public Task<AuthResult> linkWithCredential(PhoneAuthCredential credential) {
        Task<Void> update = updatePhoneNumber(credential);
        return update.isSuccessful() ? Tasks.forResult(new AuthResult(this)) : Tasks.forException(update.getException());
    }

    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        try {
            phoneNumber = credential.verifiedPhoneNumber();
            return Tasks.forResult(null);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }
}
