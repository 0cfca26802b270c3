/*
 * Fetches one partner's details from the shop API with Volley and reports either the parsed
 * PartnerModel or a localized error text to a listener. loadPartnerDetail stores the listener,
 * builds the URL and queues a GET request tagged with this controller, so stop cancels every
 * request this instance started. The static parse methods turn a partner JSON object into a model:
 * one fills the detail fields, the other only the ID and name.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PartnerController {

    private static final String TAG = "ProductController";

    protected Context mContext;
    protected LoadPartnerControllerListener mLoadPartnerControllerListener;

    public PartnerController(Context context) {
        mContext = context;
    }

    /**
     * The base URL comes from formatting SHOP_URL with SHOP_VERSION; the path then gains "partner"
     * and the ID, so ID "42" ends in /partner/42. Each call replaces the listener field, so a
     * request that is still pending reports to the newest listener.
     */
    public void loadPartnerDetail(LoadPartnerControllerListener listener, String PartnerId) {
        mLoadPartnerControllerListener = listener;
        String loadProductUrl = String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION());
        Uri.Builder uriBuilder = Uri.parse(loadProductUrl).buildUpon();
        uriBuilder.appendPath("partner");
        uriBuilder.appendPath(PartnerId);

        String url = uriBuilder.build().toString();
        PartnerDetailResponseListener responseListener = new PartnerDetailResponseListener();
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener);
        jsObjRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * id and name are required, and getString throws JSONException when either is missing;
     * description and terms fall back to an empty string.
     */
    public static PartnerModel parsePartnerDetail(JSONObject partnerObject) throws JSONException {
        PartnerModel partner = new PartnerModel();

        partner.id = partnerObject.getString("id");
        partner.name = partnerObject.getString("name");
        partner.description = partnerObject.optString("description", "");
        partner.terms = partnerObject.optString("terms", "");

        return partner;
    }

    public static PartnerModel parserPartner(JSONObject partnerObject) throws JSONException {
        PartnerModel partner = new PartnerModel();

        partner.id = partnerObject.getString("id");
        partner.name = partnerObject.getString("name");

        return partner;
    }

    public interface LoadPartnerControllerListener {
        void onNoConnection();
        void onLoadingFailed(String errorString);
        void onLoadingCompleted(PartnerModel partnerModel);
    }

    /**
     * One object serves as both the success listener and the error listener of the request.
     */
    protected class PartnerDetailResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mLoadPartnerControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // An HTTP success alone is not enough: the body's status must be 200. Otherwise
                // its message is logged and localized as the error.
                if (response.getInt("status") == 200) {
                    JSONObject result = response.getJSONObject("result");
                    JSONObject partnerObject = result.getJSONObject("partner");
                    PartnerModel partner = PartnerController.parsePartnerDetail(partnerObject);
                    mLoadPartnerControllerListener.onLoadingCompleted(partner);
                } else {
                    Log.e(TAG, response.getString("message"));
                    mLoadPartnerControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                // Any missing or mistyped field, including a missing message, is reported as the
                // localized "ConnectionError" text.
                mLoadPartnerControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }

        }
    }
}
