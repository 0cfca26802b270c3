/*
 * Stand-in for com.facebook.login.LoginManager (Facebook SDK sign-in). Nothing leaves the device:
 * a login completes with the stand-in's one local user, whose user id is made once and whose
 * access token is made at login; both are kept in SharedPreferences, and logOut forgets the
 * token. The result goes, like the SDK's, through the fragment's onActivityResult to the
 * CallbackManager and on to the registered FacebookCallback.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    /**
     * The request code of a login result, as in the SDK.
     */
    private static final int LOGIN_REQUEST_CODE = 64206;

    private static final String PREFS_NAME = "com.facebook.login.LoginManager";
    private static final String PREFS_USER_ID = "userId";
    private static final String PREFS_ACCESS_TOKEN = "accessToken";

    private static final String EXTRA_ACCESS_TOKEN = "com.facebook.login.accessToken";
    private static final String EXTRA_USER_ID = "com.facebook.login.userId";

    private static LoginManager sInstance;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return LoginManager.this.onActivityResult(resultCode, data, callback);
            }
        });
    }

    /**
     * Logs the local user in (the permissions asked for are not checked) and delivers the result to
     * the fragment's onActivityResult on the main thread, after this call returns.
     */
    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        SharedPreferences prefs = getPreferences();
        String userId = prefs.getString(PREFS_USER_ID, null);
        if (userId == null) {
            userId = newId();
        }
        String token = prefs.getString(PREFS_ACCESS_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        prefs.edit().putString(PREFS_USER_ID, userId).putString(PREFS_ACCESS_TOKEN, token).commit();

        final Intent data = new Intent();
        data.putExtra(EXTRA_ACCESS_TOKEN, token);
        data.putExtra(EXTRA_USER_ID, userId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, data);
            }
        });
    }

    /**
     * Forgets the access token; the local user stays.
     */
    public void logOut() {
        getPreferences().edit().remove(PREFS_ACCESS_TOKEN).commit();
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (data == null || data.getStringExtra(EXTRA_ACCESS_TOKEN) == null) {
            callback.onError(new FacebookException("Unexpected call to LoginManager.onActivityResult"));
        } else {
            AccessToken accessToken = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                    data.getStringExtra(EXTRA_USER_ID));
            callback.onSuccess(new LoginResult(accessToken));
        }
        return true;
    }

    private static SharedPreferences getPreferences() {
        return FacebookSdk.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String newId() {
        // 16 decimal digits, like a Facebook user id.
        return String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 10000000000000000L));
    }
}
