package com.evvorix.loyaltyapp.notifications;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.IDefaultListener;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's notifications, page by page, and single notifications through the shared
 * Volley queue. Every request is tagged with this controller so stop() cancels exactly its own
 * requests.
 */
public class NotificationController {
    private static final String TAG = NotificationController.class.getSimpleName();
    private Context mContext;

    public NotificationController(Context context) {
        mContext = context;
    }

    public void stop() {
        // Volley delivers no callbacks for cancelled requests, so a pending listener is not called
        // after this.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * GET <loyalty base>/notification, with "_last" only when a cursor from a previous page is
     * given. null or "" asks for the first page.
     */
    public void getNotifications(String last, GetNotificationsListener listener) {
        Uri.Builder uriBuilder = createBuilder("notification");
        if (!TextUtils.isEmpty(last)) {
            uriBuilder.appendQueryParameter("_last", last);
        }

        NotificationListResponseListener responseListener = new NotificationListResponseListener(listener);
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET,
                uriBuilder.build().toString(), null, responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // A logged-out user sends no Auth-Token at all.
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", Account.getAuthToken(mContext));
                }
                return params;
            }
        };
        jsObjRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * GET <loyalty base>/notification/<id>. The id is one encoded path segment.
     */
    public void getNotification(String notificationId, IDefaultListener<NotificationModel> listener) {
        Uri.Builder uriBuilder = createBuilder("notification", notificationId);

        AResponseListener responseListener = createNewNotificationListener(listener);
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET,
                uriBuilder.build().toString(), null, responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", Account.getAuthToken(mContext));
                }
                return params;
            }
        };
        jsObjRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * Returns a response listener for any call whose result holds one "notification" object, so
     * other controllers (geofence claims) can parse their answers the same way.
     */
    public AResponseListener createNewNotificationListener(IDefaultListener<NotificationModel> listener) {
        return new NotificationResponseListener(listener);
    }

    /**
     * LOYALTY_URL is a format string filled with LOYALTY_VERSION. Each argument becomes one encoded
     * path segment.
     */
    protected Uri.Builder createBuilder(String... paths) {
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(),
                Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        for (String path : paths) {
            uriBuilder.appendPath(path);
        }
        return uriBuilder;
    }

    /**
     * A listener for both the response and the error of a JSON request.
     */
    public abstract class AResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
    }

    protected class NotificationResponseListener extends AResponseListener {
        private IDefaultListener<NotificationModel> mListener;

        NotificationResponseListener(IDefaultListener<NotificationModel> listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // The body's own "status" must be 200. A missing "message" throws and ends up as
                // ConnectionError.
                if (response.getInt("status") == 200) {
                    JSONObject result = response.getJSONObject("result");
                    NotificationModel notification = NotificationParser.parseNotification(result.getJSONObject("notification"));
                    mListener.onCompleted(notification);
                } else {
                    Log.e(TAG, response.getString("message"));
                    mListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    protected class NotificationListResponseListener extends AResponseListener {
        private GetNotificationsListener mListener;

        NotificationListResponseListener(GetNotificationsListener listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.getInt("status") == 200) {
                    JSONObject result = response.getJSONObject("result");
                    ArrayList<NotificationModel> notifications = new ArrayList<>();
                    // A missing "notifications" array is an empty page.
                    JSONArray notificationArray = result.optJSONArray("notifications");
                    if (notificationArray != null) {
                        for (int i = 0; i < notificationArray.length(); i++) {
                            notifications.add(NotificationParser.parseNotification(notificationArray.getJSONObject(i)));
                        }
                    }

                    // The cursor is never null for the listener: a missing or JSON null "_last"
                    // becomes "", which means there is no further page.
                    String last = result.isNull("_last") ? "" : result.optString("_last", "");
                    mListener.onCompleted(notifications, last);
                } else {
                    Log.e(TAG, response.getString("message"));
                    mListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                // One malformed notification fails the whole page.
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    public static class NotificationParser {

        /**
         * Only "id" is required; the other fields fall back to "", 0 or an empty media list. A null
         * object (no "notification" in a result) throws JSONException as well.
         */
        public static NotificationModel parseNotification(JSONObject notificationObject) throws JSONException {
            if (notificationObject == null) {
                throw new JSONException("No notification");
            }
            String id = notificationObject.getString("id");
            String title = notificationObject.optString("title", "");
            String thumb = notificationObject.optString("thumb", "");
            String message = notificationObject.optString("message", "");
            String linkType = notificationObject.optString("internalLinkType", "");
            String linkValue = notificationObject.optString("internalLink", "");
            // The server sends seconds; the model holds milliseconds, e.g. 1500 becomes 1500000.
            Date date = new Date(notificationObject.optLong("timestamp", 0) * 1000);
            int type = notificationObject.optInt("type", NotificationModel.NONE);
            String detailTitle = notificationObject.optString("detailTitle", "");
            String detailMessage = notificationObject.optString("detailMessage", "");
            String detailLinkType = notificationObject.optString("detailInternalLinkType", "");
            String detailLinkValue = notificationObject.optString("detailInternalLink", "");
            int claims = notificationObject.optInt("claimsLeft", 0);
            ArrayList<String> mediaUrls = new ArrayList<>();
            JSONArray mediaUrl = notificationObject.optJSONArray("mediaUrl");
            if (mediaUrl != null) {
                for (int j = 0; j < mediaUrl.length(); j++) {
                    mediaUrls.add(mediaUrl.getString(j));
                }
            }
            return new NotificationModel(id, title, thumb, date, linkValue, linkType, message, type,
                    detailMessage, detailTitle, detailLinkType, detailLinkValue, mediaUrls, claims);
        }
    }

    /**
     * onCompleted(notifications, last) gets one page and the cursor for the next one; "" means
     * there is none. The one-argument onCompleted of IDefaultListener is not called.
     */
    public interface GetNotificationsListener extends IDefaultListener<ArrayList<NotificationModel>> {
        void onCompleted(@NonNull ArrayList<NotificationModel> notifications, @NonNull String last);
    }
}
