/*
 * Fetches privacy policy JSON with Volley and reports the outcome to a listener. loadPrivacyPolicy
 * builds the URL and tags the request with this controller, so stop can cancel this controller's
 * requests in the shared queue. The response handler checks the body's status, turns the first
 * news item into a PrivacyPolicyModel, and otherwise passes a localized error to the listener. The
 * context stored by loadPrivacyPolicy is what the callbacks use for localization.
 */
package com.evvorix.loyaltyapp.about;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyPolicyController {
    private static final String TAG = "PrivacyPolicyController";

    private PrivacyPolicyControllerListener mPrivacyPolicyControllerListener;
    protected Context mContext;

    public PrivacyPolicyController(
            PrivacyPolicyControllerListener privacyPolicyControllerListener) {
        mPrivacyPolicyControllerListener = privacyPolicyControllerListener;
    }

    public void loadPrivacyPolicy(Context context) {
        mContext = context;
        Log.d(TAG, Config.getInstance(context).API_URL());
        // API_URL is a format pattern that receives PRIVACY_POLICY_URL, and the "news" segment and
        // the news id segment are then appended as path segments.
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(context).API_URL(),
                Config.getInstance(context).PRIVACY_POLICY_URL())).buildUpon();
        builder.appendPath("news");
        builder.appendPath("YOUR_PRIVACY_POLICY_NEWS_ID");

        String url = builder.build().toString();

        PrivacyPolicyResponeListener privacyListener = new PrivacyPolicyResponeListener();

        // A GET with no body; one object serves as both the success and the error listener.
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.GET, url, null, privacyListener,
                privacyListener);
        // Tagging with this controller lets stop's cancelAll(this) remove only this controller's
        // requests.
        jsObjRequest.setTag(this);

        RequestQueue defaultQueue = RequestManager.getRequestQueue(context);
        defaultQueue.add(jsObjRequest);
    }

    /**
     * Volley delivers no callbacks for requests cancelled here.
     */
    public void stop(Context context) {
        RequestQueue defaultQueue = RequestManager.getRequestQueue(context);
        defaultQueue.cancelAll(this);
    }

    /**
     * A missing "news" or "message" key throws a JSONException, which onResponse reports as a
     * "ConnectionError" failure. For {"news":[{"message":"A"},{"message":"B"}]} the content is
     * "A", and an empty array gives "".
     */
    protected PrivacyPolicyModel parseResult(JSONObject news) throws JSONException {
        JSONArray jsonNewsArray = news.getJSONArray("news");
        PrivacyPolicyModel model = new PrivacyPolicyModel();
        // only the first news item is used as the privacy policy text
        if (jsonNewsArray.length() > 0)
            model.content = jsonNewsArray.getJSONObject(0).getString("message");
        else
            model.content = "";
        return model;
    }

    protected class PrivacyPolicyResponeListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // network or server error
            mPrivacyPolicyControllerListener.onLoadingFailed(
                    ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // This checks the status field in the JSON body, not the HTTP status. For any
                // other value the message is logged and reported to the listener as a failure.
                if (response.getInt("status") == 200) {

                    JSONObject result = response.getJSONObject("result");

                    PrivacyPolicyModel privacyPolicy = parseResult(result);

                    mPrivacyPolicyControllerListener.onLoadingCompleted(privacyPolicy);

                } else {
                    // The message field must be present, otherwise getString throws and the catch
                    // below reports a generic failure.
                    Log.e(TAG, response.getString("message"));
                    mPrivacyPolicyControllerListener.onLoadingFailed(
                            ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {

                // Any missing or wrongly typed field, such as status, result or news, ends up
                // here.
                mPrivacyPolicyControllerListener.onLoadingFailed(
                        ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    public interface PrivacyPolicyControllerListener {

        public void onLoadingCompleted(PrivacyPolicyModel privacyPolicy);

        public void onLoadingFailed(String error);

        public void onNoConnection();
    }
}
