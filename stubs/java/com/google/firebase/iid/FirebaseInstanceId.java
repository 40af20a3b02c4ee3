/* Stand-in for Firebase Instance ID (not served by any registry): this install's messaging token. Only the
 * members the app calls. The token is made once per process. */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = "iid-" + UUID.randomUUID();
        }
        return token;
    }
}
