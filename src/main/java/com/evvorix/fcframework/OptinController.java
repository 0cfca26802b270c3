/*
 * Fetches an opt-in text and a list of brand opt-ins from the backend, and sends a person's choice
 * for one brand opt-in, using Volley requests on the queue that RequestManager supplies for the
 * context. Each public request method builds its URL from base patterns in Config, wraps the
 * caller's listener in an inner class that serves as both success and error listener, tags the
 * request with this controller and queues it. The wrappers treat a JSON body whose status field is
 * 200 as success and send any other status to the failure callback with the localized message.
 * When the JSON cannot be read, the failure callback gets the localized "ConnectionError" key.
 * stop() cancels every request still queued under this controller's tag.
 */
package com.evvorix.fcframework;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OptinController {

    private static final String TAG = "OptinController";

    /**
     * Used for Config lookups, the request queue, error localization and, from the inner classes,
     * the login check and auth token.
     */
    protected Context mContext;

    public OptinController(Context context){
        this.mContext = context;
    }

    /**
     * Every request made here is tagged with this instance, so cancelAll(this) removes only this
     * controller's requests and leaves other callers' requests alone.
     */
    public void stop(){
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    public void getOptin(OptinControllerListener listener){
        // Each response goes to the listener passed with its own getOptin call.
        // LOYALTY_URL is a format pattern that takes the version. The path ends up as
        // <base>/optin/<OPTIN>/text.
        Uri.Builder uriBuilder_i = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder_i.appendPath("optin");
        uriBuilder_i.appendPath(Config.getInstance(mContext).OPTIN());
        uriBuilder_i.appendPath("text");

        String url = uriBuilder_i.build().toString();

        // One wrapper object serves as both the success and the error listener, so both outcomes
        // reach the same caller listener.
        OptinResponseListener listener_i = new OptinResponseListener(listener);
        JsonObjectRequest request_i = new JsonObjectRequest(Request.Method.GET, url, null, listener_i, listener_i);

        // Without the tag, stop() could not cancel this request.
        request_i.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request_i);
    }

    /**
     * Sends a GET to <FC base>/person/optin; the result reaches the caller as a list of
     * NewsletterOptinModel, one per key of the result object.
     */
    public void getBrandOptins(OptinBrandsListener listener) {

        Uri.Builder uriBuilder_i = Uri.parse(String.format(Config.getInstance(mContext).FC_URL(), Config.getInstance(mContext).FC_VERSION())).buildUpon();
        uriBuilder_i.appendPath("person");
        uriBuilder_i.appendPath("optin");

        String url = uriBuilder_i.build().toString();

        BrandOptinResponseListener listener_i = new BrandOptinResponseListener(listener);
        JsonObjectRequest request_i = new JsonObjectRequest(Request.Method.GET, url, null, listener_i, listener_i);

        request_i.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request_i);
    }

    /**
     * Sends a PUT to <FC base>/person/<personID>/optin/prefered. For example, optin "news" with
     * value true sends the fields optin=news and status=true.
     */
    public void setBrandOptin(String optin, boolean value, String personID, SetBrandOptinListener listener) {

        Uri.Builder uriBuilder_i = Uri.parse(String.format(Config.getInstance(mContext).FC_URL(), Config.getInstance(mContext).FC_VERSION())).buildUpon();
        uriBuilder_i.appendPath("person");
        uriBuilder_i.appendPath(personID);
        uriBuilder_i.appendPath("optin");
        uriBuilder_i.appendPath("prefered");

        String url = uriBuilder_i.build().toString();

        SetBrandOptinResponseListener listener_i = new SetBrandOptinResponseListener(listener);
        CustomStringRequest request_i = new CustomStringRequest(Request.Method.PUT, url, listener_i, listener_i){

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("optin", optin);
                params.put("status", String.valueOf(value));

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                if(Account.isLoggedIn(OptinController.this.mContext)) {
                    headers.put("Auth-Token", SXAuth.getAuthToken(OptinController.this.mContext));
                }

                return headers;
            }
        };

        request_i.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request_i);
    }


    /**
     * Receives the reply as plain text and parses it here, so malformed text takes the
     * JSONException path.
     */
    protected class SetBrandOptinResponseListener implements Response.Listener<String>, Response.ErrorListener{

        private SetBrandOptinListener listener;

        SetBrandOptinResponseListener(SetBrandOptinListener listener) {
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            listener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject body_i = new JSONObject(response);
                // The status checked is the one inside the JSON body, not the HTTP code:
                // {"status":200} calls onCompleted, and {"status":400,"message":"X"} calls
                // onFailed with "X" localized. A non-200 body without a message makes getString
                // throw, which leads to "ConnectionError".
                if(body_i.getInt("status") == HttpURLConnection.HTTP_OK){
                    listener.onCompleted();
                }else{
                    listener.onFailed(ErrorLocalization.localize(mContext, body_i.getString("message")));
                }
            } catch (JSONException e) {
                listener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Turns the result object of the brand opt-in reply into models for OptinBrandsListener.
     */
    protected class BrandOptinResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener{

        private OptinBrandsListener listener;

        BrandOptinResponseListener(OptinBrandsListener listener) {
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            listener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(JSONObject body_i) {
            try {
                if(body_i.getInt("status") == HttpURLConnection.HTTP_OK){
                    // Each key of result becomes an opt-in id, and its string value becomes the
                    // name. For example, {"a":"Alpha"} gives one model with optin "a" and name
                    // "Alpha". An empty result gives an empty list, which still counts as success.
                    JSONObject result_i = body_i.getJSONObject("result");

                    ArrayList<NewsletterOptinModel> response_i = new ArrayList<>();
                    Iterator<String> iterator = result_i.keys();
                    while (iterator.hasNext()){
                        String key = iterator.next();
                        String name_i = result_i.getString(key);

                        NewsletterOptinModel optinDescription_i = new NewsletterOptinModel();

                        optinDescription_i.name = name_i;
                        optinDescription_i.optin = key;

                        response_i.add(optinDescription_i);
                    }

                    listener.onCompleted(response_i);
                }else{
                    // The message is logged first and then localized for the listener; if it is
                    // missing, the throw goes to the catch below.
                    Log.e(TAG, body_i.getString("message"));
                    listener.onFailed(ErrorLocalization.localize(mContext, body_i.getString("message")));
                }
            } catch (JSONException e) {
                listener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }


    /**
     * Gets the single opt-in text from the reply and passes it to OptinControllerListener.
     */
    protected class OptinResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener{

        private final OptinControllerListener mOptinControllerListener;

        OptinResponseListener(OptinControllerListener listener) {
            this.mOptinControllerListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mOptinControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(JSONObject body) {
            try {
                if(body.getInt("status") == HttpURLConnection.HTTP_OK){

                    JSONObject result_i = body.getJSONObject("result");
                    // A result without an "optin" field still counts as success and delivers an
                    // empty string.
                    String response_i = result_i.optString("optin", "");

                    mOptinControllerListener.onLoadingCompleted(response_i);
                }else{
                    Log.e(TAG, body.getString("message"));
                    mOptinControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, body.getString("message")));
                }
            } catch (JSONException e) {
                mOptinControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Callbacks for setBrandOptin; onFailed receives an error text that is already localized.
     */
    public interface SetBrandOptinListener {
        void onCompleted();

        void onFailed(String error);
    }

    /**
     * Callbacks for getBrandOptins.
     */
    public interface OptinBrandsListener {
        void onCompleted(ArrayList<NewsletterOptinModel> optins);

        void onFailed(String error);
    }

    /**
     * Callbacks for getOptin; onLoadingCompleted may receive an empty string.
     */
    public interface OptinControllerListener {
        void onLoadingCompleted(String optin);

        void onLoadingFailed(String error);
    }
}
