package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Firebase Authentication (not served): phone sign-in in memory, one user signed in per app. */
public class FirebaseAuth {
    private static final Map<String, FirebaseAuth> instances = new HashMap<>();
    FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        if (!instances.containsKey(app.getName())) {
            instances.put(app.getName(), new FirebaseAuth());
        }
        return instances.get(app.getName());
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * In this stub the task completes at once and offline, unlike Firebase, whose task completes
     * later after a server call.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        try {
            currentUser = new FirebaseUser(this, credential.verifiedPhoneNumber());
            return Tasks.forResult(new AuthResult(currentUser));
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }
}
