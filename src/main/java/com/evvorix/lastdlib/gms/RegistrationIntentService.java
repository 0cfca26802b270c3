/*
 * Fetches the device's GCM registration token on an IntentService worker thread and passes it to
 * GcmHelper.enablePushMessages. That method registers the token with the server unless it is
 * already stored as enabled for the current auth token. On every outcome (success, failure or a
 * thrown exception) the service ends by sending a REGISTRATION_COMPLETE local broadcast.
 */
package com.evvorix.lastdlib.gms;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.person.PersonController;

public class RegistrationIntentService extends IntentService
{
    private static final String TAG = "RegIntentService";
    public static final String REGISTRATION_COMPLETE = "RegistrationComplete";

    public RegistrationIntentService()
    {
        super(TAG);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {

        try
        {
            // Locking on the TAG constant keeps the token fetch and the enable call from
            // overlapping with any other block locked on the same string.
            synchronized(TAG)
            {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(Config.getInstance (getApplicationContext()).SENDER_ID(),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.i(TAG, "GCM Registration Token received");
                GcmHelper.getInstance(this)
                         .enablePushMessages(token, new PersonController
                                 .AddPushMessageControllerListener()
                         {
                             @Override
                             public void onFailed(String errorString)
                            {

                                complete();
                            }

                            @Override
                            public void onCompleted()
                            {
                                complete();
                            }
                         });
            }

        }
        catch(Exception e)
        {
            Log.d(TAG, "Failed to complete token refresh", e);
            complete();
        }
    }


    private void complete()
    {
        // Notify that registration has completed.
        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
        // The broadcast carries no extras, so receivers learn only that the attempt ended, not
        // whether it succeeded.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
