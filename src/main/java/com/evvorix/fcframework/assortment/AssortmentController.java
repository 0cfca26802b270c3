package com.evvorix.fcframework.assortment;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.fcframework.Config;
import com.evvorix.fcframework.assortment.model.AssortmentBrandModel;
import com.evvorix.fcframework.assortment.model.AssortmentCategoryModel;
import com.evvorix.fcframework.assortment.model.AssortmentFlavorModel;
import com.evvorix.fcframework.assortment.model.AssortmentList;
import com.evvorix.fcframework.assortment.model.AssortmentPackageModel;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads brands and assortment from the assortment API through Volley. Every request is tagged with
 * this instance, so stop cancels them together.
 */
public class AssortmentController {
    private static final String TAG=AssortmentController.class.getSimpleName();

    protected String mPath="assortment";

    /**
     * assortmentListerner interface
     **/
    public interface IAssortmentListener {
        public void onCompleted(AssortmentList models);
        public void onFailed(String errorString);
    }

    /**
     * get List of All brands from server
     * @param callback listener for the onResponse method
     * @param mContext the context of the activity or application
     */
    public void getBrands(IAssortmentListener callback, Context mContext) {

        // Yields the versioned base URL followed by /brand.
        String url = createUri(mContext,"brand");

        BrandsResponseWorker helper = new BrandsResponseWorker(callback, mContext);
        CustomStringRequest getRequest = new CustomStringRequest(
                Request.Method.GET,
                url,
                helper,         // Response.Listener
                helper);        // Response.ErrorListener

        getRequest.setTag(this);

        RequestManager.getRequestQueue(mContext).add(getRequest);
    }



    /**
     * get all assortment from the previous selected brand
     * @param callback listener for the onResponse method
     * @param mContext the context of the activity or application
     */
    public void getAssortment(IAssortmentListener callback, Context mContext) {

        // Yields the versioned base URL followed by the mPath segment.
        String url = createUri(mContext,mPath);

        AssortmentResponseHelper helper = new AssortmentResponseHelper(callback, mContext);
        CustomStringRequest getRequest = new CustomStringRequest(
                Request.Method.GET,
                url,
                helper,         // Response.Listener
                helper);        // Response.ErrorListener

        getRequest.setTag(this);

        RequestManager.getRequestQueue(mContext).add(getRequest);
    }

    /**
     * ASSORTMENT_URL is a format string that receives ASSORTMENT_VERSION. appendPath encodes each
     * argument as one segment, so a slash inside p is escaped rather than adding a level.
     */
    private String createUri(Context mContext, String... paths){
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).ASSORTMENT_URL(),Config.getInstance(mContext).ASSORTMENT_VERSION())).buildUpon();
        for(String p : paths) {
            uriBuilder.appendPath(p);
        }
        return uriBuilder.toString();
    }


    /**
     * cancel all pending requests of this controller
     * @param mContext the context of the activity or application
     */
    public void stop(Context mContext) {
        // Cancels only requests tagged with this instance. Volley does not deliver responses for
        // cancelled requests.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }


    /**
     * worker for every brand request from the server
     */
    private class BrandsResponseWorker implements Response.Listener<String>, Response.ErrorListener {
        private IAssortmentListener mDelegate = null;
        private Context mContext = null;

        BrandsResponseWorker(IAssortmentListener del, Context c) {
            mDelegate = del;
            mContext = c;
        }

        // this function will respond when error list
        @Override
        public void onErrorResponse(VolleyError error) {
            mDelegate.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        // after response the data that is coming back will be here
        @Override
        public void onResponse(String response) {
            try {
                JSONObject jObject = new JSONObject(response);
                // The payload's "status" field decides success. A body that is not JSON, or lacks
                // "status", throws and is reported as "ConnectionError".
                int statusCode = jObject.getInt("status");

                // if the status code is correct data from server will be parsed here
                if (statusCode == 200) {
                    JSONObject result = jObject.getJSONObject("result");
                    JsonBrandsParser parser = new JsonBrandsParser();
                    AssortmentList<AssortmentBrandModel> models = parser.parseJsonBrandList(result.getJSONArray("brands"));
                    mDelegate.onCompleted(models);
                }
                // something bad happend on server
                else {
                    // A missing "message" throws here too and ends in the "ConnectionError"
                    // branch.
                    Log.e(TAG, jObject.getString("message"));
                    mDelegate.onFailed(ErrorLocalization.localize(mContext, jObject.getString("message")));
                }
            } catch (JSONException e) {
                mDelegate.onFailed(ErrorLocalization.localize(mContext, "ConnectionError")); // nothing came back from the server or something else went wrong
            }
        }
    }
    /**
     * Parse JSON result into BrandModel objects
     */
    private class JsonBrandsParser {
        /**
         * Keeps the server's order.
         */
        public AssortmentList<AssortmentBrandModel> parseJsonBrandList(JSONArray brands) throws JSONException {
            AssortmentList<AssortmentBrandModel> models = new AssortmentList<>();
            for (int i = 0; i < brands.length(); i++) {
                // first call the method below and add it to the list of models
                models.add(parseJsonBrand(brands.getJSONObject(i)));
            }

            return models;
        }

        /**
         * read data from the JSON and parse them in a model
         * @param object the JSON
         * @return model with data from the JSON
         */
        public AssortmentBrandModel parseJsonBrand(JSONObject object) {
            // Brand fields are optional and default to empty strings, so one incomplete brand does
            // not fail the list. The constructor takes image before brand URL.
            String id = object.optString("id", "");
            String name = object.optString("name", "");
            String brand = object.optString("brandUrl", "");
            String image = object.optString("imageUrl", "");
            return new AssortmentBrandModel(id, name, image, brand);
        }
    }


    /**
     * worker for every assortment from one brand request from the server
     */
    private class AssortmentResponseHelper implements Response.Listener<String>, Response.ErrorListener {
        private IAssortmentListener mDelegate = null;
        private Context mContext = null;

        AssortmentResponseHelper(IAssortmentListener del, Context c) {
            mDelegate = del;
            mContext = c;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mDelegate.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject jObject = new JSONObject(response);
                int statusCode = jObject.getInt("status");
                // Same status handling as the brands response.
                if (statusCode == 200) {
                    JSONArray jArray = jObject.getJSONObject("result").getJSONArray("assortment");
                    AssortmentList list = readAssortmentJson(jArray);
                    mDelegate.onCompleted(list);
                }
                // report back all errors from server
                else {
                    Log.e(TAG, jObject.getString("message"));
                    mDelegate.onFailed(ErrorLocalization.localize(mContext, jObject.getString("message")));
                }
            } catch (JSONException e) {// if nothing came back from the server or something else went wrong
                mDelegate.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }

        /**
         * get Json array from server and convert the data in one AssortmentList
         * @param array json array to be converted
         * @return AssortmentList with AssortmentCategoryModel's
         * @throws JSONException
         */
        private AssortmentList readAssortmentJson(JSONArray array) throws JSONException {
            // id, name, imageUrl and flavors are required in every category. One missing field
            // fails the whole response as "ConnectionError".
            AssortmentList list = new AssortmentList<AssortmentCategoryModel>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String id = obj.getString("id");
                String name = obj.getString("name");
                String image = obj.getString("imageUrl");
                ArrayList<AssortmentFlavorModel> modList = readflavorJson(obj.getJSONArray("flavors"));
                AssortmentCategoryModel model = new AssortmentCategoryModel(id, name, image, modList);
                list.add(model);
            }
            return list;

        }

        /**
         * get flavor data from every category from the server
         * read all data from the json and add the data to the right model
         * @param array json array to be converted
         * @return list of AssortmentFlavorModel's
         * @throws JSONException
         */
        private ArrayList<AssortmentFlavorModel> readflavorJson(JSONArray array) throws JSONException {
            ArrayList<AssortmentFlavorModel> flavors = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String id = obj.getString("id");
                String name = obj.getString("name");
                String image = obj.getString("imageUrl");
                ArrayList<AssortmentPackageModel> packages;

                // Packages are optional per flavor; missing means an empty list, never null.
                JSONArray jsonPackages = obj.optJSONArray("packages");
                if (jsonPackages != null) {
                    packages = readPackagesJson(jsonPackages);
                } else {
                    packages = new ArrayList<AssortmentPackageModel>();
                }

                AssortmentFlavorModel model = new AssortmentFlavorModel(id, name, image, packages);
                flavors.add(model);
            }
            return flavors;
        }

        /**
         * read all data from the json and add the data to the right model
         * @param array json array to be converted
         * @return list of PackageModel's
         * @throws JSONException
         */
        private ArrayList<AssortmentPackageModel> readPackagesJson(JSONArray array) throws JSONException {
            ArrayList<AssortmentPackageModel> packageModels = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String id = obj.getString("id");
                String name = obj.getString("name");
                String image = obj.getString("imageUrl");
                // appieUrl is optional; optString returns an empty string when it is absent.
                String appieUrl = obj.optString("appieUrl");

                packageModels.add(new AssortmentPackageModel(id, name, image, appieUrl));
            }
            return packageModels;
        }

    }
}
