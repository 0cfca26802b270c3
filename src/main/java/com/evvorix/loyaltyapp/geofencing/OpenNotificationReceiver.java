/*
 * Turns a tapped geofence notification into loyalty app screens. A campaign ID is first recorded
 * through GeofenceController as visited but unclaimed. The deprecated path then opens the news
 * detail with that ID. The current path asks the backend for the campaign's notification, and the
 * inner listener hands the answer back to onReceiveNotificationId. Every path that opens a detail
 * screen builds a back stack of HomeActivity under the detail activity, so Back from the detail
 * lands on home.
 */
package com.evvorix.loyaltyapp.geofencing;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.evvorix.loyaltyapp.HomeActivity;
import com.evvorix.loyaltyapp.IDefaultListener;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.news.NewsDetailActivity;
import com.evvorix.loyaltyapp.notifications.NotificationDetailActivity;
import com.evvorix.loyaltyapp.notifications.NotificationModel;
import com.evvorix.stdlib.LinkingFactory;

/**
 * Handles a user opening the loyalty app by interacting with the notification.
 *
 * So we have two cases:
 *   1) We have a campaignID and need to get the notification from the backend.
 *   2) We have the notification id or the whole notification and open its details directly.
 */
public class OpenNotificationReceiver extends com.evvorix.geofencing.OpenNotificationReceiver  {

    private static final String TAG = OpenNotificationReceiver.class.getSimpleName();

    @Deprecated
    @Override
    public void onReceiveCampaignId(Context context, String campaignId) {
        // The campaign is stored only if it is absent from the claimed list, so an already claimed
        // campaign leaves the stored unclaimed ID as it was.
        GeofenceController.addVisitedUnclaimedCampaign(context, campaignId);
        Log.d(TAG, "received geofence notification for campaign: "+campaignId);

        Intent home = LinkingFactory.getIntent(context,
                new Intent(context, HomeActivity.class));

        Intent open = LinkingFactory.getIntent(context,
                new Intent(context, NewsDetailActivity.class));

        // Only the campaign ID travels on this path; no backend lookup is made here.
        open.putExtra("geofenceCampaignId", campaignId);

        // Home is added first so it sits beneath the detail screen in the started stack.
        TaskStackBuilder.create(context)
                .addNextIntent(home)
                .addNextIntent(open)
                .startActivities();
    }

    @Override
    public void findNotificationByCampaignId(Context context, String campaignId){
        GeofenceController controller = new GeofenceController(context);
        // Recording happens before the request, so the visit is kept even if the backend lookup
        // fails.
        GeofenceController.addVisitedUnclaimedCampaign(context, campaignId);
        // The call returns at once; the result arrives later on NotificationReceiver, which opens
        // the detail screen.
        controller.getGeoNotificationByCampaignId(
                new NotificationReceiver(context), campaignId);
    }

    @Override
    public void onReceiveNotificationId(Context context, String notificationId) {
        Log.d(TAG, String.format("received geofence notification with notification: %s", notificationId));

        Intent home = LinkingFactory.getIntent(context,
                new Intent(context, HomeActivity.class));

        Intent open = LinkingFactory.getIntent(context,
                new Intent(context, NotificationDetailActivity.class));

        open.putExtra("notificationId", notificationId);

        TaskStackBuilder.create(context)
                .addNextIntent(home)
                .addNextIntent(open)
                .startActivities();
    }

    /**
     * Overload used after a successful lookup; it passes the fetched model as an extra next to its
     * ID.
     */
    public void onReceiveNotificationId(Context context, NotificationModel notification){
        Log.d(TAG, String.format("received geofence notification with notification: %s", notification.getId()));

        Intent home = LinkingFactory.getIntent(context,
                new Intent(context, HomeActivity.class));

        Intent open = LinkingFactory.getIntent(context,
                new Intent(context, NotificationDetailActivity.class));

        open.putExtra("notificationId", notification.getId());
        open.putExtra("notificationModel", notification);

        TaskStackBuilder.create(context)
                .addNextIntent(home)
                .addNextIntent(open)
                .startActivities();
    }

    @Override
    public void onReceivedInternalLink(Context context, String internalLinkType, String internalLink){
        NavigationHelper.openInternalLinkNewActivity(context, internalLinkType, internalLink);
    }

    /**
     * Bridges the backend lookup back to the outer receiver, keeping the context given when the
     * lookup started.
     */
    private class NotificationReceiver implements IDefaultListener<NotificationModel> {

        private Context mContext;

        public NotificationReceiver(Context context){
            this.mContext = context;
        }

        @Override
        public void onFailed(String error) {
            Log.e(TAG, "geo failed: "+error);
            // On failure the detail screen still opens, but with an empty notification ID.
            OpenNotificationReceiver.this.onReceiveNotificationId(mContext, "");
        }

        @Override
        public void onCompleted(NotificationModel result) {
            // The NotificationModel argument type selects the overload at compile time.
            OpenNotificationReceiver.this.onReceiveNotificationId(mContext, result);
        }
    }
}
