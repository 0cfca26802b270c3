/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play Services).
 * The stand-ins in this tree are the Play Services, so they are always there.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Only SUCCESS is ever reported, and no user action resolves that.
     */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /**
     * Like the real one, null for a code the user cannot resolve, which is every code here.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }
}
