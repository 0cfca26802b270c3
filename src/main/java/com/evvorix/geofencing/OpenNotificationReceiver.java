/*
 * Handles a tapped geofence notification by reading its data string and routing it to the subclass
 * hooks. Data of exactly 25 characters is taken as a campaign id. Anything else must be JSON
 * naming a link type and a link: the type geofenceCampaign sends the link on as a campaign id, and
 * any other type goes to onReceivedInternalLink.
 */
package com.evvorix.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.plotprojects.retail.android.FilterableNotification;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OpenNotificationReceiver extends BroadcastReceiver implements IGeoNotification  {
    private static final String TAG = OpenNotificationReceiver.class.getSimpleName();
    /**
     * This is the link type value that marks the link as a campaign id rather than a generic
     * internal link.
     */
    private static final String TAG_LINK_TYPE = "geofenceCampaign";

    @Override
    public void onReceive(Context context, Intent intent) {
        FilterableNotification notification = intent.getParcelableExtra("notification");
        String data = notification.getData();
        // Null data leaves the broadcast unhandled.
        if (data != null) {
            if (data.length() == 25) {
                Log.d(TAG, "reveived geofence notification from campaign: " + data);
                findNotificationByCampaignId(context, data);
            } else {
                Log.d(TAG, "reveived geofence notification");
                String internalLinkType;
                String internalLink;
                try {
                    JSONObject json = new JSONObject(data);
                    internalLinkType = json.getString("internalLinkType");
                    // getString throws when either key is missing, so a notification lacking one
                    // is logged and dropped just like malformed JSON.
                    internalLink = json.getString("internalLink");
                } catch (JSONException e) {
                    Log.e(TAG, "failed to open inernal link parsing error");
                    return;
                }
                Log.i(TAG, internalLinkType);
                // The match is exact and case-sensitive.
                if (internalLinkType.equals(TAG_LINK_TYPE)) {
                    findNotificationByCampaignId(context, internalLink);
                } else {
                    onReceivedInternalLink(context, internalLinkType, internalLink);
                }
            }
        }
    }

    @Override
    public abstract void findNotificationByCampaignId(Context context, String campaignId);

    @Override
    @Deprecated
    public abstract void onReceiveCampaignId(Context context, String campaignId);

    @Override
    public abstract void onReceiveNotificationId(Context context, String notificationId);

    @Override
    public abstract void onReceivedInternalLink(Context context, String internalLinkType, String internalLink);

}
