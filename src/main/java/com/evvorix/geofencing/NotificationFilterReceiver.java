/*
 * Sets the app's small icon on each notification Plot offers and keeps, in the original order,
 * only those whose data string the filter hook accepts.
 */
package com.evvorix.geofencing;

import com.plotprojects.retail.android.FilterableNotification;

import java.util.ArrayList;
import java.util.List;

public abstract class NotificationFilterReceiver extends com.plotprojects.retail.android.NotificationFilterReceiver implements PlotNotificationInterface {
    private static final String TAG = NotificationFilterReceiver.class.getSimpleName();

    @Override
    public List<FilterableNotification> filterNotifications(List<FilterableNotification> notifications) {
        List<FilterableNotification> filtered = new ArrayList<>();
        for (FilterableNotification notif : notifications) {
            // The icon is set before filtering, so rejected notifications get it too, and the list
            // returned is a new one.
            notif.setNotificationSmallIcon(getNotificationIcon());
            if (filter(notif.getData(), getApplicationContext())) {
                filtered.add(notif);
            }
        }
        return filtered;
    }
}
