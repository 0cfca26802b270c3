package com.evvorix.loyaltyapp.geofencing;

import android.content.Context;
import android.util.Log;

import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filters notifications that are not loyalty related.
 * This receiver filters between different geofencing sources, as long as they give it a different platform string.
 */
public class NotificationFilterReceiver extends com.evvorix.geofencing.NotificationFilterReceiver {

    private static final String TAG = NotificationFilterReceiver.class.getSimpleName();

    @Override
    public boolean filter(String data, Context context) {
        // Any 25-character string is accepted as a geo notification id without being parsed.
        if (data != null && data.length() == 25) {
            return true; // return if data is a geo notificationId
        } else {
            try {
                // Otherwise the data must be a JSON object whose "platform" occurs in
                // GEO_PLATFORM. A missing key or invalid JSON throws JSONException, and the
                // notification is rejected.
                String platform = new JSONObject(data).getString("platform");
                return platform != null && Config.getInstance(context).GEO_PLATFORM().contains(platform);
            } catch (JSONException e) {
                Log.d(TAG, "failed to parse data object from notification");
                return false;
            }
        }
    }

    @Override
    public int getNotificationIcon() {
        return R.drawable.notification_icon;
    }
}
