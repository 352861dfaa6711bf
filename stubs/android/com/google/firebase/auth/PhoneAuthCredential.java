package com.google.firebase.auth;

/** Stand-in for Firebase Authentication's phone credential (see FirebaseAuth). */
public class PhoneAuthCredential {
    private final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }

    /** the number that the code went to, when it is the code sent for this verification id */
    String verifiedPhoneNumber() throws FirebaseAuthException {
        String[] sms = PhoneAuthProvider.sent.get(verificationId);
        if (sms == null || !sms[1].equals(smsCode)) {
            throw new FirebaseAuthException("ERROR_INVALID_VERIFICATION_CODE", "The SMS verification code is invalid.");
        }
        return sms[0];
    }
}
