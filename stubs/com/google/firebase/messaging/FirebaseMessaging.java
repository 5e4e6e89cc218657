// Stand-in for Firebase Messaging's token: the device's push token, made once per install of the
// process (Firebase's servers are not reached here).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return new Task<>(token);
    }
}
