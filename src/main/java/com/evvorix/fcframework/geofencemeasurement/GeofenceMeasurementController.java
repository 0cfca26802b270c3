/*
 * Sends in-store measurement events to the backend's nearstore/measure endpoint through the shared
 * Volley request queue. instoreMeasurement turns a GeofenceMeasurementModel into three form
 * parameters (event, a JSON-encoded meta map and a timestamp), adds an auth header when the
 * account is logged in, and reports the outcome through an InstoreMeasurementListener wrapped in
 * InstoreMeasurementResponseListener. Each request is tagged with the controller instance, so
 * stop() cancels every pending request this instance started and no others.
 */
package com.evvorix.fcframework.geofencemeasurement;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.fcframework.Config;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceMeasurementController
{
    private static final String TAG = GeofenceMeasurementController.class.getSimpleName();

    private Context mContext;

    public GeofenceMeasurementController(Context context)
    {
        mContext = context;
    }


    public void stop()
    {
         // Matches by tag, so only requests queued by this controller instance are cancelled;
         // Volley delivers no response or error callback for a cancelled request.
         RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    public void instoreMeasurement(final GeofenceMeasurementModel measurement, final InstoreMeasurementListener listener)
    {
        // FC_URL is used as a format string whose placeholder is filled with FC_VERSION; the two
        // path segments follow, so a format ending in %s with version 2 yields
        // .../2/nearstore/measure.
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).FC_URL(), Config.getInstance(mContext).FC_VERSION())).buildUpon();
        uriBuilder.appendPath("nearstore");
        uriBuilder.appendPath("measure");

        // Copied into final locals because the anonymous request reads them later, when Volley
        // calls getParams after this method has returned.
        final String event = measurement.event;
        final long timestamp = measurement.timestamp;

        final JSONObject metaObject = new JSONObject();
        // The raw iterator is cast entry by entry to String pairs; meta must not be null, or
        // entrySet throws a NullPointerException.
        Iterator it = measurement.meta.entrySet().iterator();
        while (it.hasNext()) 
        {
            Map.Entry<String, String> pairs = (Map.Entry)it.next();
            String key = pairs.getKey();
            String value = pairs.getValue();
            try 
            {
                // A null key makes put throw JSONException, and a null value removes the key
                // instead of storing it.
                metaObject.put(key, value);
            }
            catch (JSONException e) 
            {
                    // failure while JSON obj-ifying meta object
                listener.onFailed(ErrorLocalization.localize(mContext, ""));
                // Returning here means nothing is queued; the listener has already received
                // onFailed synchronously, on the caller's thread.
                return;
            }
        }

        String url = uriBuilder.build().toString();
        InstoreMeasurementResponseListener responseListener = new InstoreMeasurementResponseListener(listener);
        CustomStringRequest postRequest = new CustomStringRequest(
                Request.Method.POST,
                url,
                responseListener,
                responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                // Anonymous users' measurements are still sent, just without the Auth-Token
                // header.
                if (Account.isLoggedIn(mContext))
                {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("event", event);
                // The whole meta map travels as one JSON string parameter, e.g.
                // {"newsItemId":"42"}, and the timestamp as its decimal string.
                params.put("meta", metaObject.toString());
                params.put("timestamp", String.valueOf(timestamp));
                
                return params;
            }
        };

        // This tag is what stop() uses to cancel the request.
        postRequest.setTag(GeofenceMeasurementController.this);
        RequestManager.getRequestQueue(mContext).add(postRequest);
    }

    protected class InstoreMeasurementResponseListener 
            implements Response.Listener<String>, Response.ErrorListener
    {
        private InstoreMeasurementListener listener = null;

        public InstoreMeasurementResponseListener(InstoreMeasurementListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
            // Transport and HTTP-level failures are turned into a message by
            // Utils.parseVolleyError and then localized.
            listener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response)
        {
            try
            {
                JSONObject responseObject = new JSONObject(response);

                // Success is judged by the status field inside the body, not the HTTP code; a body
                // status of 400, for example, reports the body's message through onFailed.
                if (responseObject.getInt("status") == HttpURLConnection.HTTP_OK)
                {
                    // The value is discarded, but getJSONObject throws when "result" is missing or
                    // is not an object, so such a status-200 body ends in the catch and is
                    // reported as failed.
                    responseObject.getJSONObject("result");
                    listener.onCompleted();
                }
                else
                {
                    listener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
                }
            }
            catch (JSONException e)
            {
                // Any body that is not JSON, or lacks status or message, is reported with the
                // "ConnectionError" key.
                listener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * For each call, at most one method runs: onFailed synchronously when meta cannot be encoded,
     * otherwise one of the two from Volley's callbacks, unless stop() cancelled the request first.
     */
    public interface InstoreMeasurementListener
    {
        void onCompleted();
        void onFailed(String errorString);
    }
}
