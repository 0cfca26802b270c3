/*
 * Extends the library's abstract notification event receiver, adding only a log tag.
 */
package com.evvorix.loyaltyapp.geofencing;

public abstract class NotificationEventReceiver extends com.evvorix.geofencing.NotificationEventReceiver {

    private static final String TAG = NotificationEventReceiver.class.getSimpleName();

}
