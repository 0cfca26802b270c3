package com.evvorix.geofencing;

import android.content.Context;

/**
 * Decides which geofence notifications are shown and with which small icon.
 */
public interface PlotNotificationInterface {
    /**
     * Returns true to keep the notification whose data payload is given.
     */
    boolean filter(String data, Context context);

    int getNotificationIcon();
}
