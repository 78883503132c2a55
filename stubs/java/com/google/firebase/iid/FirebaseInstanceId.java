// Stand-in for Firebase's FirebaseInstanceId: this install's push tokens. getToken gives a
// token for a sender id and scope, made from a random UUID on first request and kept (in
// memory, for this process) until deleteToken forgets it; the next getToken then makes a new
// one. No server is asked.
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FirebaseInstanceId {
    /** Tokens of this install, keyed by sender id and scope. */
    private static final Map<String, String> TOKENS = new HashMap<String, String>();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        if (app == null) {
            throw new NullPointerException("app");
        }
        return new FirebaseInstanceId();
    }

    public String getToken(String senderId, String scope) throws IOException {
        synchronized (TOKENS) {
            String key = key(senderId, scope);
            String token = TOKENS.get(key);
            if (token == null) {
                token = UUID.randomUUID().toString();
                TOKENS.put(key, token);
            }
            return token;
        }
    }

    public void deleteToken(String senderId, String scope) throws IOException {
        synchronized (TOKENS) {
            TOKENS.remove(key(senderId, scope));
        }
    }

    private static String key(String senderId, String scope) {
        return senderId + "\n" + scope;
    }
}
