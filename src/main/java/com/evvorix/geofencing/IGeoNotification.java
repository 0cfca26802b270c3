package com.evvorix.geofencing;

import android.content.Context;

/**
 * Handlers for an opened geofence notification, by what its payload holds.
 */
public interface IGeoNotification {
    void findNotificationByCampaignId(Context context, String campaignId);

    @Deprecated
    void onReceiveCampaignId(Context context, String campaignId);

    void onReceiveNotificationId(Context context, String notificationId);

    void onReceivedInternalLink(Context context, String internalLinkType, String internalLink);
}
