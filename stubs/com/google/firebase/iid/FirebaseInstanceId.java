// Stand-in for Firebase Instance ID (Firebase, not served here): a token generated once and kept in the app's SharedPreferences ("firebase_iid", key "token").
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String PREFS = "firebase_iid";
    private static final String KEY_TOKEN = "token";

    private Context context;
    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** FirebaseInstanceIdService hands over the application context, where the token is kept. */
    synchronized void attach(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized String getToken() {
        if (token == null) {
            SharedPreferences prefs = context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            token = prefs == null ? null : prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                if (prefs != null) {
                    prefs.edit().putString(KEY_TOKEN, token).apply();
                }
            }
        }
        return token;
    }
}
