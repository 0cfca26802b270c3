/*
 * Turns each incoming GCM message into a system notification. onMessageReceived reads the optional
 * "title" and "message" strings, logs every key in the payload, and passes all of it to
 * sendNotification. That method builds a tap target to GcmActivity that carries the whole payload
 * as extras, then posts a notification that plays the default sound and cancels itself when
 * tapped.
 */
package com.evvorix.lastdlib.gms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.LinkingFactory;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService
{
    private static final String TAG = GcmListenerService.class.getSimpleName();

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data)
    {

        // An absent key leaves the empty string rather than null.
        String title = "";
        if(data.containsKey("title"))
        {
            title = data.getString("title");
        }

        String message = "";
        if(data.containsKey("message"))
        {
            message = data.getString("message");
        }

        for(String key : data.keySet())
        {
            Log.d(TAG, String.format("Parameter: %s = %s", key, data.getString(key)));
        }


        sendNotification(title, message, data);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String title, String message, Bundle data)
    {
        Intent notificationIntent = new Intent(this, GcmActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Copying the entire payload lets GcmActivity read its "ilt" and "il" extras when the
        // notification is tapped.
        notificationIntent.putExtras(data);
        // Seconds since the epoch, truncated to int, serve as both the PendingIntent request code
        // and the notification id. For example, 12,345,678 ms gives 12345. Messages a second or
        // more apart get separate entries, while two in the same second share an id and the later
        // one replaces the earlier.
        int requestCode = (int) (System.currentTimeMillis() / 1000L);
        PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode,
                LinkingFactory.getIntent(this, notificationIntent),
                PendingIntent.FLAG_CANCEL_CURRENT);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat
                        .BigTextStyle()
                        .bigText(message))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(contentIntent).build();

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.notify(requestCode, notification);

    }

}
