// Stand-in for Firebase Auth's FirebaseAuth: there is no server, so anonymous sign-in does nothing.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public void signInAnonymously() {
    }
}
