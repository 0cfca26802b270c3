package com.evvorix.loyaltyapp.geofencing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.IDefaultListener;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.notifications.NotificationController;
import com.evvorix.loyaltyapp.notifications.NotificationModel;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the geofence state in the "GeofencePrefs" preferences and sends Volley requests to the
 * loyalty backend. Every request is tagged with this instance, so stop() cancels only the requests
 * made through it.
 */
public class GeofenceController {
    /*
    The preferences that hold the status of this device
     */
    private static final String PREFS_NAME = "GeofencePrefs";
    /*
    If a user disables the loyalty app from receiving notifications, we save it here so the app knows not to reenable it
     */
    private static final String PREFS_USER_DISABLED = "UserDisabled";
    /*
    The last campaign that the user has visited but not yet claimed an award for
     */
    private static final String PREFS_VISITED_UNCLAIMED_CAMPAIGN_ID = "visitedUnclaimedCampaignId";
    /*
    A semicolon separated string containing all campaign IDs where an award has been claimed
     */
    private static final String PREFS_CLAIMED_CAMPAIGN_ID = "claimedCampaignId";

    /*
    The Android RequestQueue tag to group all Volley requests in
     */
    private static final String REQUEST_GROUP = "geofence";

    /**
     * A TAG for debug messages to be used by Log.X
     */
    private static final String TAG = GeofenceController.class.getSimpleName();

    /**
     * An android Context to access preferences and create Volley requests
     */
    private Context mContext;

    public GeofenceController(Context context) {
        mContext = context;
    }

    /**
     * Cancel all currently running Geofence requests
     */
    public void stop(){
        // cancelAll(this) matches the setTag(this) on each request. Requests started by other
        // GeofenceController instances keep running.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     *
     * When a user walks into a geofenced area, we save the campaign in its locally stored state,
     * unless an award for it has already been claimed.
     *
     * @param context an Android Conext to store the information (probably MainApplication)
     * @param campaignId the campaignID as returned in the notification
     */
    public static void addVisitedUnclaimedCampaign(Context context, String campaignId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String claimedCampaignId = prefs.getString(PREFS_CLAIMED_CAMPAIGN_ID, "");
        // A visit for a campaign already in the claimed list is ignored. Otherwise it overwrites
        // any earlier visit, so only the latest unclaimed campaign is kept.
        if(!isInClaimedList(claimedCampaignId, campaignId)){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFS_VISITED_UNCLAIMED_CAMPAIGN_ID, campaignId);
            editor.apply();
        }
    }

    /**
     * Retrieve the last visited unclaimed CampaignID
     * @param context an Android Conext to store the information (probably MainApplication)
     * @return empty string for no unclaimed campanign, the ID for the Campaign if there is one.
     */
    public static String getVisitedUnclaimedCampaignId(Context context) {
        // After hasClaimedCampaign removes the key, this returns the default "" again.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_VISITED_UNCLAIMED_CAMPAIGN_ID, "");
    }

    /**
     * An Award for this campaign has been claimed
     * @param context an Android Conext to store the information (probably MainApplication)
     * @param campaignId the campaign which now has been claimed
     */
    public static void hasClaimedCampaign(Context context, String campaignId) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String visited = prefs.getString(PREFS_VISITED_UNCLAIMED_CAMPAIGN_ID, "");
        // The visited id is cleared only if it is this campaign. A pending visit to a different
        // campaign survives the claim.
        if(visited.equals(campaignId)){
            editor.remove(PREFS_VISITED_UNCLAIMED_CAMPAIGN_ID);
        }
        String claimed = prefs.getString(PREFS_CLAIMED_CAMPAIGN_ID, "");
        if(!isInClaimedList(claimed, campaignId)){
            // Builds the list with no leading separator. For example, claiming "12" on an empty
            // list stores "12", and then claiming "34" stores "12;34".
            if(claimed.isEmpty()){
                claimed = campaignId;
            }else{
                claimed += ";" + campaignId;
            }
            editor.putString(PREFS_CLAIMED_CAMPAIGN_ID, claimed);
        }
        // The removal and the updated claim list are written together in one asynchronous apply.
        editor.apply();
    }

    /**
     * True if campaignId is one of the entries of the semicolon separated claimed list
     */
    private static boolean isInClaimedList(String claimedList, String campaignId) {
        for (String id : claimedList.split(";")) {
            if (id.equals(campaignId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * User is in control whether he wants to receive notifications from GPS
     *
     * If a user disables to have notifications, we save this information here for no further plotproject calls at all.
     * @param context an Android Conext to store the information in (probably MainApplication)
     * @return true if the user has disabled notifications
     */
    public static boolean getUserDisabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREFS_USER_DISABLED, false);
    }

    /**
     * User is in control whether he wants to receive notifications from GPS
     * @param context an Android Conext to store the information in (probably MainApplication)
     * @param userDisabled true if user wants to disable notifications, false if they get enabled again
     */
    public static void setUserDisabled(Context context, boolean userDisabled) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_USER_DISABLED, userDisabled);
        editor.apply();
    }

    /**
     * The whole geofencing package may be turned off from server side.
     * We always check, if this is set prior to use geofencing
     * @param activeListener a listener to receive a callback regarding the status
     */
    public void checkIsActive(ActiveListener activeListener){
        // Resolves to the versioned loyalty base URL followed by /geofence/active. This request
        // carries no Auth-Token, unlike the campaign requests.
        Uri.Builder uriBuilder = createBuilder("geofence", "active");

        ActiveResponseListener responseListener = new ActiveResponseListener(activeListener);
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest
                (Request.Method.GET, uriBuilder.build().toString(), null, responseListener, responseListener);

        jsObjRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * We query the server for the notification belonging to this campaignID
     *
     * TODO: We should throw away old campaigns at some point
     * @param response a IDefaultListener that receives the NotificationModel for this campaign
     * @param campaignId the CampaignId extracted from the notification payload
     */
    public void getGeoNotificationByCampaignId(IDefaultListener<NotificationModel> response, String campaignId){
        Uri.Builder uriBuilder = createBuilder("geofence", campaignId, "notification");

        NotificationController controller = new NotificationController(mContext);
        NotificationController.AResponseListener responseListener = controller.createNewNotificationListener(response);
        // WithAuthenticationRequest adds the Auth-Token header only while a user is logged in.
        WithAuthenticationRequest jsObjRequest = new WithAuthenticationRequest
                (Request.Method.GET, uriBuilder.build().toString(), null, responseListener, responseListener);

        jsObjRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * Claims the award for this campaign on the backend.
     *
     * We save the campaignId also locally as claimed
     *
     * @param response a IDefaultListener that receives the NotificationModel (all of it as in the standard notifications)
     * @param campaignId the campaignId extracted from the notification payload
     */
    public void claimGeoAward(IDefaultListener<NotificationModel> response, String campaignId){

        // The campaign is marked as claimed locally before the POST is queued. It stays claimed
        // locally even if the request later fails.
        this.hasClaimedCampaign(mContext, campaignId);

        Uri.Builder uriBuilder = createBuilder("geofence", campaignId, "claim");

        NotificationController controller = new NotificationController(mContext);
        NotificationController.AResponseListener responseListener = controller.createNewNotificationListener(response);
        WithAuthenticationRequest jsObjRequest = new WithAuthenticationRequest
                (Request.Method.POST, uriBuilder.build().toString(), null, responseListener, responseListener);

        jsObjRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * LOYALTY_URL is used as a format string and LOYALTY_VERSION fills its placeholder. Each
     * argument becomes one encoded path segment, so ("geofence", "42", "claim") appends
     * /geofence/42/claim.
     */
    protected Uri.Builder createBuilder(String... paths){
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(),
                        Config.getInstance(mContext).LOYALTY_VERSION()))
                .buildUpon();
        for(String path : paths){
            uriBuilder.appendPath(path);
        }
        return uriBuilder;
    }

    public interface ActiveListener {
        /**
         * On Active check failed
         * @param errorString an error string for display
         */
        void onFailed(String errorString);

        /**
         * On Active check succeeded
         * @param isActive true if the whole geofence is active, i. e. turned on for this app
         */
        void onCompleted(boolean isActive);
    }

    /**
     * onFailed is reached only through Volley errors. A response with a non-200 status or
     * malformed JSON is reported as onCompleted(false) instead.
     */
    protected class ActiveResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private ActiveListener listener;

        public ActiveResponseListener(ActiveListener listener){
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            listener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // getInt throws JSONException when "status" is missing or not a number. That case
                // lands in the catch below.
                if(response.getInt("status") == 200){
                    JSONObject result = response.getJSONObject("result");
                    // A missing "isActive" reads as false.
                    listener.onCompleted(result.optBoolean("isActive"));
                }else{
                    listener.onCompleted(false);
                }
            } catch (JSONException e) {
                listener.onCompleted(false);
            }
        }
    }

    /**
     * Request that sends the auth token of the logged in user in its headers.
     */
    protected class WithAuthenticationRequest extends CustomJsonObjectRequest {

        public WithAuthenticationRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> params = new HashMap<>();
            // When no user is logged in, an empty header map is returned and the request is sent
            // without a token.
            if (Account.isLoggedIn(mContext)) {
                params.put("Auth-Token", Account.getAuthToken(mContext));
            }
            return params;
        }
    }
}
