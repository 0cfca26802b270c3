/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play Services cloud
 * messaging). Only the scope constant the app passes to InstanceID.getToken.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
