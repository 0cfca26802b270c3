/*
 * Fetches one Dyk item by id from the loyalty service with Volley, then hands a parsed model or a
 * localized error string to a GetDykListener. getDyk builds the request, GetDykResponseListener
 * turns the reply into a callback, and parseDykItem maps the JSON onto a DykModel. Each request is
 * tagged with the controller instance, so stop cancels only this controller's pending requests.
 */
package com.evvorix.loyaltyapp.dyk;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DykController {
    protected static final String TAG = DykController.class.getSimpleName();
    protected Context mContext;

    public DykController(Context context) {
        this.mContext = context;
    }

    public void stop() {
        // Matches the tag set in getDyk, so requests from other controllers on the shared queue
        // stay queued.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    public void getDyk(GetDykListener listener, String id){
        String unprocessedUrl = Config.getInstance(mContext).LOYALTY_URL();
        // The configured URL is a format template that takes the service version; for example, a
        // template holding one %s with version 3 gets a 3 in that place.
        String urlWithVersionNumber = String.format(unprocessedUrl, Config.getInstance(mContext).LOYALTY_VERSION());
        Uri.Builder uriBuilder = Uri.parse(urlWithVersionNumber).buildUpon();
        // The path segments give base/dyk/{id}. appendPath encodes the id, so a slash inside it
        // stays within one segment.
        uriBuilder.appendPath("dyk");
        uriBuilder.appendPath(id);
        String url = uriBuilder.toString();

        GetDykResponseListener responseListener = new GetDykResponseListener(listener);
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET,
                url, null, responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // Logged-out callers send the request with no headers at all; the token is read
                // again on each call of getHeaders.
                if (Account.isLoggedIn(mContext)) {
                    String token = SXAuth.getAuthToken(mContext);
                    headers.put("Auth-Token", token);
                }
                return headers;
            }
        };
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /* -------------------------------------------------------
     * Response listeners ------------------------------------
     */
    interface GetDykListener {
        void onFailed(String errorString);

        void onSuccess(DykModel dyk);
    }


    /**
     * One object serves as both the success listener and the error listener for a single request.
     */
    protected class GetDykResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        private GetDykListener mListener;

        public GetDykResponseListener(GetDykListener listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            String errorString = Utils.parseVolleyError(mContext, error);
            mListener.onFailed(ErrorLocalization.localize(mContext, errorString));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // Only status 200 counts as success. Any other status, or a missing result or dyk
                // object, ends in the same localized generic message.
                int status = response.getInt("status");
                if (status == 200) {
                    JSONObject resultObject = response.getJSONObject("result");
                    JSONObject dykItem = resultObject.getJSONObject("dyk");
                    DykModel dyk = parseDykItem(dykItem);
                    // onSuccess can receive null, because parseDykItem returns null when the item
                    // has no id.
                    mListener.onSuccess(dyk);
                } else{
                    mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
                }
            } catch (JSONException error) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }
        }
    }

    /* -------------------------------------------------------
     * Model -------------------------------------------------
     */
    public static DykModel parseDykItem(JSONObject dykItem) throws JSONException {
        DykModel dyk = null;
        // An item without an id yields null. Other missing keys become empty strings through
        // optString, so an item with only an id gives a model with a blank title, description and
        // image URL.
        if (dykItem.has("id")) {
            dyk = new DykModel();
            dyk.id = dykItem.optString("id");
            dyk.title = dykItem.optString("title");
            dyk.description = dykItem.optString("description");
            dyk.imageUrl = dykItem.optString("imageUrl");
        }
        return dyk;
    }
}
