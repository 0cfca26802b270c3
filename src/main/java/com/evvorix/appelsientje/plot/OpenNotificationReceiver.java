/*
 * Subclasses the loyalty app's OpenNotificationReceiver without adding or overriding any member.
 */
package com.evvorix.appelsientje.plot;

public class OpenNotificationReceiver extends com.evvorix.loyaltyapp.geofencing.OpenNotificationReceiver {
}
