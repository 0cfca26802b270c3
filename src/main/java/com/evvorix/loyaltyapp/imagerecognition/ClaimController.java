/*
 * Sends claim and reward requests to the loyalty API for recognized image targets and turns the
 * replies into a ClaimModel or a notification. claim POSTs to
 * <base>/imagerecognition/<campaignId>/claim with recognitionTargetId as a form parameter. reward
 * POSTs to <base>/imagerecognition/<notificationId>/reward. Both attach an Auth-Token header only
 * when the account is logged in. Each call creates its own response listener that wraps the
 * caller's callback, so overlapping calls do not share state; on success, parseClaim reads
 * resultType and hands off to one of four helpers that fill the model's kind-specific payload.
 * Requests are tagged with this controller, so stop cancels them all.
 */
package com.evvorix.loyaltyapp.imagerecognition;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.IDefaultListener;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.notifications.NotificationController;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClaimController  {

    private static final String TAG = ClaimController.class.getSimpleName();
    /**
     * The first path segment of both endpoints.
     */
    private final String URL_FUNCTION = "imagerecognition";
    private Context mContext;

    public ClaimController(Context context) {
        mContext = context;
    }

    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * campaignId and recognitionTargetId are final because the anonymous request subclass reads
     * them later, when Volley builds the body. appendPath percent-encodes each segment.
     */
    public void claim(ClaimListener listener, final String campaignId, final String recognitionTargetId) {

        Uri.Builder ub = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        ub.appendPath(URL_FUNCTION);
        ub.appendPath(campaignId);
        ub.appendPath("claim");

        ClaimResponseListener response = new ClaimResponseListener(listener);

        CustomStringRequest request = new CustomStringRequest(Request.Method.POST, ub.build().toString(), response, response) {
            // Volley calls getParams when it builds a POST body and form-encodes the map, so
            // recognitionTargetId travels in the body, not in the URL.
            @Override
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {

                Map<String, String> params = new HashMap<>();

                params.put("recognitionTargetId", recognitionTargetId);

                return params;
            }

            // Without a login, no header is added and the request goes out anonymously; a 401
            // reply is then reported through onRequireLogin.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", Account.getAuthToken(mContext));
                }

                return params;
            }
        };

        request.setTag(this);

        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * Sends no body parameters; the notification id is carried only as a path segment.
     */
    public void reward(IDefaultListener listener, final String notificationId) {

        Uri.Builder ub = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        ub.appendPath(URL_FUNCTION);
        ub.appendPath(notificationId);
        ub.appendPath("reward");

        RewardResponseListener response = new RewardResponseListener(listener);

        CustomStringRequest request = new CustomStringRequest(Request.Method.POST, ub.build().toString(), response, response) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", Account.getAuthToken(mContext));
                }

                return params;
            }
        };

        request.setTag(this);

        RequestManager.getRequestQueue(mContext).add(request);

    }

    /**
     * An unknown resultType throws JSONException, which the response listener reports as "Fatal
     * Error". subject and message are read after the payload and are also required.
     */
    private static ClaimModel parseClaim(JSONObject claimObject) throws JSONException {

        ClaimModel result = new ClaimModel();

        final String resultType = claimObject.getString("resultType");

        switch (resultType) {
            case "openInternalLink":
                parseOpenInternalLink(result, claimObject);
                break;

            case "showVideoMessage":
                parseShowVideoMessage(result, claimObject);
                break;

            case "earnPoints":
                parseEarnPoints(result, claimObject);
                break;

            case "earnVoucher":
                parseEarnVoucher(result, claimObject);
                break;

            default:
                throw new JSONException(String.format("Invalid resultType %s", claimObject.getString("resultType")));
        }

        result.setSubject(claimObject.getString("subject"));
        result.setMessage(claimObject.getString("message"));

        return result;
    }

    private static void parseOpenInternalLink(ClaimModel result, JSONObject claimObject) throws JSONException {

        result.resultType = ClaimModel.ClaimType.TYPE_OPEN_INTERNAL_LINK;

        // misc is read with getString and parsed again. Because org.json turns a nested object
        // into its JSON text, this works whether misc is sent as a string or as an object.
        final JSONObject misc = new JSONObject(claimObject.getString("misc")); // Create jsonObject from object string

        final String internalLinkType = misc.getString("internalLinkType");
        final String internalLink = misc.getString("internalLink");

        result.setInternalLinkMisc(internalLinkType, internalLink);

    }

    private static void parseShowVideoMessage(ClaimModel result, JSONObject claimObject) throws JSONException {

        result.resultType = ClaimModel.ClaimType.TYPE_SHOW_VIDEO_MESSAGE;

        final String jsonInString = claimObject.getString("misc");

        // Gson matches JSON keys to field names, so a "notificationId" key fills
        // NotificationMiscType.notificationId.
        result.setNotificationMisc(new Gson().fromJson(jsonInString, ClaimModel.NotificationMiscType.class));

    }

    private static void parseEarnPoints(ClaimModel result, JSONObject claimObject) throws JSONException {

        result.resultType = ClaimModel.ClaimType.TYPE_EARN_POINTS;

        final JSONObject misc = new JSONObject(claimObject.getString("misc")); // Create jsonObject from object string

        // successful is required. amount falls back to 0 when it is absent or not numeric; for
        // example, {"successful":false} gives amount 0.
        final Boolean successful = misc.getBoolean("successful");
        final int amount = misc.optInt("amount", 0);

        result.setEarnPointsMisc(successful, amount);

    }

    private static void parseEarnVoucher(ClaimModel result, JSONObject claimObject) throws JSONException {

        result.resultType = ClaimModel.ClaimType.TYPE_EARN_VOUCHER;

        final String jsonInString = claimObject.getString("misc");

        result.setNotificationMisc(new Gson().fromJson(jsonInString, ClaimModel.NotificationMiscType.class));

    }

    /**
     * For each claim reply that is not cancelled, exactly one of these four callbacks runs.
     */
    interface ClaimListener {

        void onCompleted(ClaimModel claim);
        void onRequireLogin();
        void onFailed(String error);
        void onClaimedBefore(String message);

    }

    private class ClaimResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private ClaimListener listener;

        ClaimResponseListener(ClaimListener listener) {
            this.listener = listener;
        }

        /**
         * An error with a response maps its status: 401 calls onRequireLogin, 409 calls
         * onClaimedBefore with the localized server message, and 404 or any other status calls
         * onFailed. An error with no response calls onFailed.
         */
        @Override
        public void onErrorResponse(VolleyError error) {

            if (error.networkResponse != null) {

                switch (error.networkResponse.statusCode) {

                    case 401:
                        listener.onRequireLogin();
                        break;

                    case 404:
                        listener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
                        break;

                    case 409:
                        listener.onClaimedBefore(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
                        break;

                    default:
                        listener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
                }

            } else {
                listener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
            }

        }

        @Override
        public void onResponse(String response) {

            ClaimModel claimModel = null;

            try {

                JSONObject obj = new JSONObject(response);

                // Only a status of 200 in the body leads to parsing. Otherwise the server's
                // "message" is localized and passed to onFailed.
                final int status = obj.getInt("status");

                if (status == 200) {

                    final JSONObject result = obj.getJSONObject("result");

                    claimModel = parseClaim(result);

                    listener.onCompleted(claimModel);

                } else {
                    listener.onFailed(ErrorLocalization.localize(mContext, obj.getString("message")));
                }

            } catch (JSONException err) {
                // This also catches a missing message key and any JSONException from parseClaim or
                // its helpers.
                listener.onFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
            }


        }

    }

    private class RewardResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private IDefaultListener listener;

        RewardResponseListener(IDefaultListener listener) {
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            listener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {

            JSONObject obj;

            try {

                obj = new JSONObject(response);
                final int status = obj.getInt("status");

                if (status == 200) {

                    final JSONObject result = obj.getJSONObject("result");

                    // optJSONObject returns null instead of throwing when "notification" is absent
                    // or is not an object, and that value is passed unchanged to
                    // parseNotification.
                    final JSONObject notification = result.optJSONObject("notification");
                    listener.onCompleted(NotificationController.NotificationParser.parseNotification(notification));

                } else {
                    listener.onFailed(ErrorLocalization.localize(mContext, obj.getString("message")));
                }

            } catch (JSONException e) {
                listener.onFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
            }

        }

    }

}
