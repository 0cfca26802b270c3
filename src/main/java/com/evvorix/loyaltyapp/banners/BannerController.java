/*
 * Fetches banners from the loyalty service and turns the JSON answer into BannerModel objects.
 * getBanners builds the URL and queues a Volley GET tagged with this controller, and stop cancels
 * every request that carries that tag. The answer reaches a BannerResponseListener. It checks the
 * status field in the body, parses the banner array through parseBannerList, parseBannerItem and
 * parseMiscObject, and reports either the list or a localized error message to the caller's
 * BannerControllerListener.
 */
package com.evvorix.loyaltyapp.banners;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerController {

    private static final String TAG = "BannersController";

    private Context mContext;

    public BannerController(Context context){
        mContext = context;
    }

    /**
     * Volley does not deliver responses for cancelled requests, so no pending banner request will
     * call its listener after this. Requests are matched by the tag set in getBanners, which is
     * this controller instance.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    public void getBanners(BannerControllerListener mListener) {
        getBanners(mListener, null);
    };

    public void getBanners(BannerControllerListener mListener, String name) {

        // The configured loyalty URL is a format string that is filled with the configured
        // version. Then "banner" is appended as a path segment, and name, when it is not null, is
        // added as the name query parameter.
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        builder.appendPath("banner");
        if (name != null) {
            builder.appendQueryParameter("name", name);
        }
        String url = builder.toString();
        BannerResponseListener listener = new BannerResponseListener(mListener);
        CustomStringRequest getRequest = new CustomStringRequest(Request.Method.GET, url, listener, listener) {
            // Volley asks for headers when it sends the request, so login state is checked at send
            // time. A logged-out user sends no Auth-Token header at all.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return params;
            }
        };
        getRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(getRequest);
    }

    protected ArrayList<BannerModel> parseBannerList(JSONArray bannerList) throws JSONException{

        ArrayList<BannerModel> list = new ArrayList<>();

        for(int i = 0; i < bannerList.length(); i++){
            JSONObject jsonBanner = bannerList.optJSONObject(i);
            BannerModel banner = parseBannerItem(jsonBanner);
            list.add(banner);
        }
        return list;
    }

    protected BannerModel parseBannerItem(JSONObject jsonBanner) throws JSONException{

        BannerModel banner = new BannerModel();

        // Only imageUrl is required, because getString throws a JSONException when it is missing.
        // The other fields fall back to defaults: "id_not_set" for the id and an empty string for
        // the rest.
        banner.id = jsonBanner.optString("id", "id_not_set");
        banner.imageUrl = jsonBanner.getString("imageUrl");
        banner.internalLinkType = jsonBanner.optString("internalLinkType", "");
        banner.internalLink = jsonBanner.optString("internalLink", "");
        banner.type = jsonBanner.optString("type");
        banner.misc = new HashMap<>();
        parseMiscObject(jsonBanner.optJSONObject("misc"), banner.misc);

        return banner;
    }

    /**
     * Copies each key of misc into the given map and returns that same map; a null misc object
     * leaves the map untouched. Nested objects are stored as their JSON text, so
     * {"color":"red","extra":{"a":1}} maps color to red and extra to {"a":1}.
     */
    public static Map<String, String> parseMiscObject(JSONObject miscObject, Map<String, String> misc) throws JSONException {
        if (miscObject != null ) {
            //map misc
            Iterator<String> i = miscObject.keys();
            while (i.hasNext()){
                String key = i.next();
                String val = null;
                // getJSONObject throws for any value that is not an object, which sends the key to
                // the getString fallback. A JSONException from that fallback is not caught here
                // and goes to the caller.
                try {
                    JSONObject valObj = miscObject.getJSONObject(key);
                    val = valObj.toString();
                } catch (Exception ex) {
                    val = miscObject.getString(key);
                }
                if (val != null) {
                    misc.put(key, val);
                }
            }

        }
        return misc;
    }


    protected class BannerResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private BannerControllerListener mBannerListener;

        public BannerResponseListener(BannerControllerListener listener) {
            mBannerListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mBannerListener.onFailed(ErrorLocalization.localize(mContext, com.evvorix.stdlib.Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(String response) {

            try {

                JSONObject json = new JSONObject(response);
                // Success is decided by the status field in the JSON body, not by the HTTP code.
                // Any value other than 200 is a failure, and its message field is logged and
                // localized.
                int status = json.getInt("status");
                if(status == 200){

                    JSONArray bannerListResult = json.getJSONObject("result").getJSONArray("banner");
                    ArrayList<BannerModel> bannerList = new ArrayList<>();
                    bannerList = parseBannerList(bannerListResult);
                    mBannerListener.onCompleted(bannerList);

                } else {
                    Log.e(TAG, json.getString("message"));
                    mBannerListener.onFailed(ErrorLocalization.localize(mContext, json.getString("message")));
                }

            } catch (JSONException jex) {
                // Any parse failure ends here, including a missing result or banner and a failed
                // status that has no message field. It is reported as the localized
                // ConnectionError message.
                mBannerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    public interface BannerControllerListener {

        /**
         * Called when getting banners was completed.
         *
         * @param banners - ArrayList of BannerModel items
         */
        void onCompleted(ArrayList<BannerModel> banners);

        /**
         * Called when getting banners was not completed
         *
         * @param errorMessage - the text of an error message
         */
        void onFailed(String errorMessage);

    }

}
