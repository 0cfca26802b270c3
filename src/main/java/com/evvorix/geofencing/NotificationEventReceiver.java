/*
 * Turns Plot broadcasts about sent and opened notifications into calls to the notificationSent or
 * notificationOpened hooks, passing a map of the notification's id and match id. The action must
 * equal the app's package name plus the Plot suffix, and any other action is ignored.
 */
package com.evvorix.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.plotprojects.retail.android.SentNotification;

import java.util.HashMap;

public abstract class NotificationEventReceiver extends BroadcastReceiver implements PlotEventInterface {
    private static final String TAG = NotificationEventReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context appContext, Intent intent) {
        // The extra is read before the action is checked, for every broadcast this receiver gets.
        SentNotification sentNotification = intent.getParcelableExtra("notification");
        String packageName = appContext.getApplicationContext().getPackageName();
        if ((packageName + ".plot.SentNotification").equals(intent.getAction())) {
            HashMap<String, String> map = new HashMap<>();
            map.put("identifier", sentNotification.getId());
            map.put("matchIdentifier", sentNotification.getMatchId());
            notificationSent(appContext, map);
        } else if ((packageName + ".plot.OpenedNotification").equals(intent.getAction())) {
            HashMap<String, String> map = new HashMap<>();
            map.put("identifier", sentNotification.getId());
            map.put("matchIdentifier", sentNotification.getMatchId());
            notificationOpened(appContext, map);
        }
    }
}
