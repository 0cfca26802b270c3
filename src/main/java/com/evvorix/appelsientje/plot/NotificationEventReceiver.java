/*
 * Subclasses the framework NotificationEventReceiver without adding or overriding any member.
 */
package com.evvorix.appelsientje.plot;

public class NotificationEventReceiver extends com.evvorix.fcframework.plot.NotificationEventReceiver {
}
