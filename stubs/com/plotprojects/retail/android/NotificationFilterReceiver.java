/*
 * Stand-in for com.plotprojects.retail.android.NotificationFilterReceiver (Plot Projects
 * geofencing SDK). A BroadcastReceiver: the host sends an ordered broadcast (action
 * "<package>.plot.FilterNotifications") whose extra "notifications" is an ArrayList of
 * FilterableNotification; the receiver passes them to filterNotifications and puts the ones kept
 * in its result extras, under "notifications", for the host's final receiver to read.
 */
package com.plotprojects.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class NotificationFilterReceiver extends BroadcastReceiver {
    public static final String EXTRA_NOTIFICATIONS = "notifications";

    private Context mApplicationContext;

    /**
     * Returns the notifications to show, in the order to show them.
     */
    public abstract List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications);

    /**
     * The application context of the broadcast being handled.
     */
    public Context getApplicationContext() {
        return mApplicationContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mApplicationContext = context.getApplicationContext();
        ArrayList<FilterableNotification> notifications = intent.getParcelableArrayListExtra(EXTRA_NOTIFICATIONS);
        List<FilterableNotification> filtered = filterNotifications(notifications);

        // Only an ordered broadcast carries a result back to its sender.
        if (isOrderedBroadcast()) {
            Bundle result = new Bundle();
            result.putParcelableArrayList(EXTRA_NOTIFICATIONS, new ArrayList<>(filtered));
            setResultExtras(result);
        }
    }
}
