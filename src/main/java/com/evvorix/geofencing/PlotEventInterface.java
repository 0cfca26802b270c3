package com.evvorix.geofencing;

import android.content.Context;

import java.util.HashMap;

/**
 * Callbacks for geofence notification events. The map holds "identifier" and "matchIdentifier".
 */
public interface PlotEventInterface {
    void notificationSent(Context context, HashMap<String, String> data);

    void notificationOpened(Context context, HashMap<String, String> data);
}
