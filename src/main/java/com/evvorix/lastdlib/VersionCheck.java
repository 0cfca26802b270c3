/*
 * Asks the loyalty server whether the installed app version is current and reports the outcome
 * through a VersionCheckComplete callback. The constructor captures the package versionName.
 * checkVersion builds a GET URL from Config's loyalty URL pattern, expires any cached response and
 * queues a short, non-retrying request tagged with TAG. VersionResponseListener maps the reply to
 * one callback, recording in SharedPreferences which show-once messages were already shown, or
 * calls stdlib Utils.showMaintenance on HTTP 503. stop cancels pending requests by the same tag.
 */
package com.evvorix.lastdlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheck {

    public static final String TAG = "VersionCheck";
    /**
     * These values are compared case-insensitively with version.type, except RESPONSE_OK, which
     * uses case-sensitive equals.
     */
    public static final String RESPONSE_NO_CONNECTION = "NoConnection";
    public static final String RESPONSE_OK = "ok";
    public static final String RESPONSE_SHOW_ONCE = "showOnce";
    public static final String RESPONSE_SHOW_ALWAYS = "showAlways";
    public static final String RESPONSE_UPDATE_AVAILABLE = "updateAvailable";
    public static final String RESPONSE_UPDATE_MANDATORY = "updateMandatory";
    /**
     * Name of the SharedPreferences file that holds one boolean flag per show-once message id.
     */
    public static final String PREFS_NAME = "versionCheck";

    private Context mContext;
    private VersionCheckComplete mVersionCheck;
    private String mVersionName;

    public interface VersionCheckComplete {
        void onNoConnection();
        void onResponseOk();
        void onUpdateAvailable(String message);
        void onMandatoryUpdate(String message);
        void onShowMessage(String message);
    }

    public VersionCheck(Context context, VersionCheckComplete versionCheck) {
        this.mContext = context;
        this.mVersionCheck = versionCheck;

        try {
            // versionName becomes the last path segment of the request URL; if the package lookup
            // fails, "unknown_version" is sent instead.
            android.content.pm.PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            mVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mVersionName = "unknown_version";
        }
    }

    public void checkVersion() {
        // LOYALTY_URL is used as a String.format pattern that receives LOYALTY_VERSION. The code
        // then appends "/version/android_phone/" plus the versionName to the result.
        String baseUrl = String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION());
        String url = baseUrl + "/version/android_phone/" + mVersionName;
        VersionResponseListener responseListener = new VersionResponseListener();
        // A single listener object serves both the success path and the error path.
        JsonObjectRequest request = new RetryJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener);

        request.setTag(TAG);
        // Invalidating with fullExpire true marks any cached entry for this URL as fully expired,
        // so the answer comes from the server rather than from a stale cached copy.
        RequestManager.getRequestQueue(mContext).getCache().invalidate(request .getCacheKey(), true);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    private class VersionResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // getInt and getJSONObject throw JSONException when a key is missing or has the
                // wrong type, which ends in onNoConnection; optString never throws.
                int status = response.getInt("status");
                if (status == 200) {
                    JSONObject result = response.getJSONObject("result");

                    JSONObject version = result.getJSONObject("version");
                    // A version object without a type defaults to NoConnection, so it is reported
                    // through onNoConnection.
                    String type = version.optString("type", RESPONSE_NO_CONNECTION);

                    if (type.equalsIgnoreCase(RESPONSE_NO_CONNECTION)) {
                        mVersionCheck.onNoConnection();
                        return;

                    } else if (type.equalsIgnoreCase(RESPONSE_UPDATE_AVAILABLE)) {
                        String message = version.optString("message");
                        mVersionCheck.onUpdateAvailable(message);
                        return;

                    } else if (type.equalsIgnoreCase(RESPONSE_UPDATE_MANDATORY)) {
                        String message = version.optString("message");
                        mVersionCheck.onMandatoryUpdate(message);
                        return;

                    // Show message once
                    } else if (type.equalsIgnoreCase(RESPONSE_SHOW_ONCE)) {
                        String message = version.optString("message");

                        // The id comes from result, not from version; for example, id "42" gives
                        // the preference key "shown_message_once_42".
                        String id = result.optString("id");
                        String prefsIdToCheck = "shown_message_once" + "_" + id;

                        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                        boolean hasShownMessage = settings.getBoolean(prefsIdToCheck, false);
                        // Show
                        if (!hasShownMessage) {
                            // The callback fires first, then the flag is stored. commit writes
                            // synchronously, so the next check sees the flag even if the app exits
                            // right after.
                            mVersionCheck.onShowMessage(message);

                            SharedPreferences.Editor prefsEditor = settings.edit();
                            prefsEditor.putBoolean(prefsIdToCheck, true);
                            prefsEditor.commit();

                        // Don't show
                        } else {
                            mVersionCheck.onResponseOk();

                        }
                        return;

                    // Always show message
                    } else if (type.equalsIgnoreCase(RESPONSE_SHOW_ALWAYS)) {
                        mVersionCheck.onShowMessage(version.optString("message"));
                        return;

                    } else if (type.equals(RESPONSE_OK)) {
                        mVersionCheck.onResponseOk();
                        return;

                    } else {
                        // Unknown types, and "ok" written in another case because RESPONSE_OK uses
                        // equals, also end up as onResponseOk.
                        mVersionCheck.onResponseOk();
                        return;
                    }

                } else {
                    // A status other than 200 in the body shows the top-level message through
                    // onShowMessage, not the one inside version.
                    String message = response.optString("message");

                    mVersionCheck.onShowMessage(message);
                }

            } catch (JSONException ex) {
                mVersionCheck.onNoConnection();
                return;
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Only HTTP 503 goes to showMaintenance, and no VersionCheckComplete callback fires
            // then; timeouts, missing network and other statuses call onNoConnection.
            if (error.networkResponse != null && error.networkResponse.statusCode == 503) {
                com.evvorix.stdlib.Utils.showMaintenance(mContext);
            } else {
                mVersionCheck.onNoConnection();
            }
        }
    }

    /**
     * Cancels every request in the shared queue tagged "VersionCheck", including requests started
     * by other VersionCheck instances; cancelled requests deliver no callback.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(VersionCheck.TAG);
    }

    public class RetryJsonObjectRequest extends JsonObjectRequest {
        /**
         * With zero retries and a 2000 ms timeout, an unanswered request fails after about 2
         * seconds and reaches onErrorResponse, so the backoff multiplier never applies.
         */
        protected static final int MAX_RETRIES = 0;
        protected static final int TIMEOUT_MS = 2 * 1000;

        public RetryJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
            setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }
    }

}
