/*
 * Stand-in for com.google.android.gms.iid.InstanceID (Google Play Services instance id).
 * Gives this install one token, made on first use and kept in SharedPreferences. Nothing leaves
 * the device.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS_NAME = "com.google.android.gms.iid";
    private static final String PREFS_TOKEN = "token";

    private final Context mContext;

    private InstanceID(Context context) {
        mContext = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * The install's token, whatever the sender, scope and options: the same one until the app's
     * data is cleared.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        synchronized (InstanceID.class) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(PREFS_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                // commit, so a second call on another thread reads it back.
                prefs.edit().putString(PREFS_TOKEN, token).commit();
            }
            return token;
        }
    }
}
