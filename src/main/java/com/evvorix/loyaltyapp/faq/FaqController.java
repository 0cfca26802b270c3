/*
 * Fetches FAQ nodes over HTTP with Volley, turns the JSON into FaqModel trees and hands them to
 * one listener. Both load methods build a URL from Config's SHOP_URL format string and
 * SHOP_VERSION, append either faq/root or faq/<id>, and queue a GET tagged with this controller. A
 * single FaqResponseListener receives both success and error for each request. It checks the
 * body's status field, parses result.faq recursively, and then calls onLoadingCompleted, or
 * onLoadingFailed with a localized message. mContext is overwritten by each load call and read by
 * the callbacks, so a load must run before any callback.
 */
package com.evvorix.loyaltyapp.faq;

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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqController {
    private static final String TAG = "FaqController";

    public interface FaqControllerListener {
        public void onNoConnection();
        public void onLoadingFailed(String errorString);
        public void onLoadingCompleted(ArrayList<FaqModel> faqList);
    }

    /**
     * Fixed at construction; every outcome of every request is reported here.
     */
    private FaqControllerListener mFaqControllerListener;

    /**
     * Holds the context of the most recent load; the response callbacks use it for error
     * localization.
     */
    protected Context mContext;

    public FaqController(FaqControllerListener faqControllerListener) {
        mFaqControllerListener = faqControllerListener;
    }

    public void loadFaqRootChilds(Context context) {
        mContext = context;

        // SHOP_URL is used as a format string with SHOP_VERSION as its argument; the two path
        // segments then make the URL end in /faq/root.
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("faq");
        builder.appendPath("root");

        String urlString = builder.build().toString();

        FaqResponseListener faqResponseListener = new FaqResponseListener();
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest
                (Request.Method.GET, urlString, null,
                        faqResponseListener, faqResponseListener);
        // Tagging with the controller itself lets stop cancel exactly this controller's requests
        // through cancelAll(tag).
        jsObjRequest.setTag(this);
        RequestManager.getRequestQueue(context).add(jsObjRequest);
    }

    public void loadFaqNodeChilds(Context context, String faqId) {
        mContext = context;

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("faq");
        // appendPath encodes faqId as a single path segment, so the request goes to /faq/<faqId>.
        builder.appendPath(faqId);

        String urlString = builder.build().toString();

        FaqResponseListener faqResponseListener = new FaqResponseListener();
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest
                (Request.Method.GET, urlString, null,
                        faqResponseListener, faqResponseListener);
        jsObjRequest.setTag(this);
        RequestManager.getRequestQueue(context).add(jsObjRequest);
    }

    public void stop(Context context) {
        // Volley does not deliver responses for cancelled requests, so neither listener method
        // fires after this for any pending load.
        RequestManager.getRequestQueue(context).cancelAll(this);
    }

    /**
     * id, question and answer are required, and getString throws JSONException if any is missing.
     * childs is optional: it stays null when the key is absent or not an array, and becomes a list
     * (possibly empty) when an array is present. Callers use null to mean leaf. For example,
     * {"id":"a",...,"childs":[{"id":"b",...}]} gives node a with one child b whose childs is null.
     * Recursion follows the nesting depth of the JSON.
     */
    protected FaqModel parseFaqNode(JSONObject faqObject) throws JSONException {
        FaqModel faqModel = new FaqModel();
        faqModel.id = faqObject.getString("id");
        faqModel.question = faqObject.getString("question");
        faqModel.answer = faqObject.getString("answer");

        JSONArray faqChildObjectList = faqObject.optJSONArray("childs");
        ArrayList<FaqModel> faqChildModelList = new ArrayList<FaqModel>();
        if(faqChildObjectList != null) {
            for(int i=0; i<faqChildObjectList.length(); i++) {
                JSONObject faqChildObject = faqChildObjectList.getJSONObject(i);
                faqChildModelList.add(parseFaqNode(faqChildObject));
            }
            faqModel.childs = faqChildModelList;
        }

        return faqModel;
    }

    /**
     * Expects result to hold a "faq" array and keeps its order; an empty array yields an empty
     * list.
     */
    protected ArrayList<FaqModel> parseResult(JSONObject result) throws JSONException {
        JSONArray faqObjectList = result.getJSONArray("faq");
        ArrayList<FaqModel> faqModelList = new ArrayList<FaqModel>();
        for(int i=0; i<faqObjectList.length(); i++) {
            JSONObject faqNode = faqObjectList.getJSONObject(i);
            FaqModel faqModel = parseFaqNode(faqNode);
            faqModelList.add(faqModel);
        }
        return faqModelList;
    }

    protected class FaqResponseListener implements Response.Listener<JSONObject>,
            Response.ErrorListener
    {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Network and HTTP failures are first turned into a message key by
            // Utils.parseVolleyError, then localized.
            mFaqControllerListener.onLoadingFailed(ErrorLocalization.localize(
                    mContext,
                    Utils.parseVolleyError(mContext, error)
                )
            );
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // This checks the status field inside the JSON body, separate from the HTTP
                // status. Any value other than 200 reports the body's "message" text instead.
                if(response.getInt("status") == 200) {
                    JSONObject result = response.getJSONObject("result");
                    ArrayList<FaqModel> faqList = parseResult(result);
                    mFaqControllerListener.onLoadingCompleted(faqList);
                } else {
                    Log.e(TAG, response.getString("message"));
                    mFaqControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext,
                            response.getString("message")));
                }
            } catch (JSONException e) {
                mFaqControllerListener.onLoadingFailed(ErrorLocalization.localize(
                    mContext,
                    "ConnectionError"
                )
                );
            }
        }
    }
}
