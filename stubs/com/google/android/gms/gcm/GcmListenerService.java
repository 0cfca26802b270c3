/*
 * Stand-in for com.google.android.gms.gcm.GcmListenerService (Google Play Services cloud
 * messaging). A Service that hands each message the host delivers to onMessageReceived: the host
 * starts the service with an Intent whose extra "from" is the sender and whose other extras are
 * the message data.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /**
     * Called for each message.
     *
     * @param from the sender
     * @param data the message data, every extra of the Intent but "from"
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = new Bundle();
        if (intent.getExtras() != null) {
            data.putAll(intent.getExtras());
        }
        String from = data.getString("from");
        data.remove("from");
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
