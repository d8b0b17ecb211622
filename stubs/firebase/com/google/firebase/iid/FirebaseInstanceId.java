// Stand-in for Firebase's instance id (a Google service that can't be had here): a random token per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        // Never null and new each process, unlike Firebase, whose getToken() can return null
        // before a token exists.
        return token;
    }
}
