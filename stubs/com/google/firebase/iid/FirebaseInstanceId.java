// Stand-in for Firebase's FirebaseInstanceId (not served by any registry here):
// no push service is reached; the token is made once on this device.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * This never returns null, unlike Firebase, which can return null before a token exists.
     */
    public String getToken() {
        return token;
    }
}
