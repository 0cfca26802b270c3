/*
 * Builds GET requests to the shop service for category product pages, single product details,
 * search pages and a product's order count, queues them on a shared Volley queue, and hands the
 * JSON replies to callback interfaces. Every request a controller sends carries the same random
 * tag, so stop() can cancel all of them at once. Replies go to inner listener classes that check a
 * "status" field for 200, unwrap "result" and parse products through parseResult, parseProduct,
 * parseBrand and parseObject. Transport, server and parse failures all reach the callback as a
 * localized message string.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for accessing shop for loading products
 * 
 */
public class ProductController {
    /* CONSTANTS */
    private static final String TAG = "ProductController";

    /* VARIABLES */
    protected Context mContext;
    /**
     * Random per instance and set on every request this controller queues, so cancelling by it in
     * stop() touches only this controller's requests.
     */
    protected String mRequestTag;

    /* PUBLIC METHODS */
    public ProductController(Context context) {
        super();

        mContext = context;
        mRequestTag = UUID.randomUUID().toString();
    }

    /**
     * Cancels every request queued with this controller's tag; Volley does not deliver responses
     * for cancelled requests, so callbacks for them stop arriving.
     */
    public void stop() {
        // Cancel all requests
        RequestManager.getRequestQueue(mContext).cancelAll(mRequestTag);
    }

    /**
     * Loads a list of {@link ProductModel} objects for the given category id
     * @param productControllerListener callback instance 
     * @param categoryId for this id the products will be loaded
     */
    public void loadProductList(
            ProductControllerListener productControllerListener,
            String categoryId) {
        // A null fromId means no fromId parameter is sent, which requests the first page.
        loadProductList(productControllerListener, categoryId, null);
    }
    
    public void loadProductList(
            ProductControllerListener productControllerListener,
            String categoryId, String fromId) {

        // The configured shop URL is a format string that receives the shop version, and the path
        // and query are appended to it. For category "5" and fromId "abc" the result ends in
        // product?categories=5&limit=10&fromId=abc.
        Uri.Builder uriBuilder = Uri.parse(String.format(
                Config.getInstance(mContext).SHOP_URL(), 
                Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        uriBuilder.appendPath("product");
        uriBuilder.appendQueryParameter("categories", categoryId);
        // Page size is fixed at 10; the next page is fetched by passing the nextId from the
        // previous reply back in as fromId.
        uriBuilder.appendQueryParameter("limit", "10");
        if (fromId != null) {
            uriBuilder.appendQueryParameter("fromId", fromId);
        }
        String url = uriBuilder.build().toString();
        
        // One object handles both success and error; false makes parsing read the "products" array
        // and skip the detail-only fields.
        ProductResponseListener responseListener = new ProductResponseListener(
                productControllerListener, 
                false /* loadProductDetails */);
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.GET,
                url, null,
                responseListener,
                responseListener);
        // Tagging lets stop() cancel this request.
        jsObjRequest.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * Loads the {@link ProductModel} for a specific product id
     * @param productControllerListener callback object
     * @param productId the product id
     */
    public void loadProductDetail(
            ProductControllerListener productControllerListener,
            String productId) {

        // The id becomes its own path segment (product/<id>), and Uri.Builder encodes it.
        Uri.Builder uriBuilder = Uri.parse(String.format(
                Config.getInstance(mContext).SHOP_URL(), 
                Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        uriBuilder.appendPath("product");
        uriBuilder.appendPath(productId);
        String url = uriBuilder.build().toString();
        
        // True makes parsing read the "product" array and also fill partner, description and other
        // detail fields. The single product still arrives as a list through onLoadingCompleted.
        ProductResponseListener responseListener = new ProductResponseListener(
                productControllerListener, 
                true /* loadProductDetails */);
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.GET,
                url, null,
                responseListener,
                responseListener);
        jsObjRequest.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * Loads the products for a search query
     * @param searchControllerListener callback object
     * @param query all matching products will loaded
     * @param fromId next page products will be loaded
     */
    public void searchQuery(
            SearchControllerListener searchControllerListener,
            String query, String fromId) {

        // Search uses the path product/search with the same limit-and-fromId paging as the
        // category list.
        Uri.Builder uriBuilder = Uri.parse(String.format(
                Config.getInstance(mContext).SHOP_URL(), 
                Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        uriBuilder.appendPath("product");
        uriBuilder.appendPath("search");
        uriBuilder.appendQueryParameter("query", query);
        uriBuilder.appendQueryParameter("limit", "10");
        if (fromId != null) {
            uriBuilder.appendQueryParameter("fromId", fromId);
        }
        String url = uriBuilder.build().toString();
        
        // Search replies are always parsed in list mode and reported through
        // SearchControllerListener instead of ProductControllerListener.
        SearchResponseListener responseListener = new SearchResponseListener(
                searchControllerListener);
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
                Request.Method.GET,
                url, null,
                responseListener,
                responseListener);
        jsObjRequest.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * This method is getting the order count of a product from the backend.  
     * @param orderCountListener: the callback listener to get a result of this
     *                            operation.
     * @param productId: the product id which is the order count should be read.
     */
    public void getOrderCount(
            final OrderCountListener orderCountListener,
            final String productId) {

        // Builds the path product/<id>/ordercount.
        Uri.Builder uriBuilder = Uri.parse(String.format(
                Config.getInstance(mContext).SHOP_URL(), 
                Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        uriBuilder.appendPath("product");
        uriBuilder.appendPath(productId);
        uriBuilder.appendPath("ordercount");
        String url = uriBuilder.build().toString();

        OrderCountResponseListener responseHandler = new OrderCountResponseListener(orderCountListener);

        // Anonymous subclass so that this request, and none of the others here, sends the
        // account's auth token.
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(
                Request.Method.GET,
                url, null,
                responseHandler,
                responseHandler) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The map is built fresh without calling the superclass, so Auth-Token is the only
                // header this override supplies.
                Map<String, String> params = new HashMap<String, String>();
                params.put("Auth-Token",  
                           Account.getAuthToken(mContext));
                return params;
            }
        };

        request.setTag(mRequestTag);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /* PROTECTED METHODS */
    protected ArrayList<ProductModel> parseResult(JSONObject result,
            boolean loadProductDetails) throws JSONException {
        
        // The detail reply is expected to hold an array under "product" and the list reply one
        // under "products". A missing key throws, and the listeners report that as
        // "ConnectionError". An empty array gives an empty list.
        JSONArray productObjectList = result.getJSONArray(loadProductDetails ? "product" : "products");
        ArrayList<ProductModel> productModelList = new ArrayList<ProductModel>();
        for (int i = 0; i < productObjectList.length(); i++) {
            JSONObject productObject = productObjectList.getJSONObject(i);

            // A single malformed entry throws and aborts the whole list.
            ProductModel product = parseProduct(productObject, loadProductDetails);
            productModelList.add(product);
        }
        return productModelList;
    }

    /**
     * Parse JSON response and creates ProductModel object
     * @param productObject
     * @param loadProductDetails
     * @return ProductModel object
     * @throws JSONException
     */
    public static ProductModel parseProduct(JSONObject productObject,
            boolean loadProductDetails) throws JSONException {
        ProductModel product = new ProductModel();
        product.id = productObject.optString("id");
        // Name is required: getString throws when it is missing and the whole parse fails, while
        // id falls back to an empty string.
        product.name = productObject.getString("name");
        product.shortName = productObject.optString("shortName", ""); 
        // A missing or empty shortName falls back to the full name.
        if (product.shortName.length() == 0) {
            product.shortName = product.name;
        }
        
        product.shortDescription = productObject.optString("shortDescription", "");
        
        product.images = new ArrayList<String>();
        // Without an "images" array the list stays empty rather than null.
        JSONArray imageList = productObject.optJSONArray("images");
        if (imageList != null) {
            for (int j = 0; j < imageList.length(); j++) {
                product.images.add(imageList.getString(j));
            }
        }
        
        // The label object is flattened into textLabels; keys of nested objects are merged into
        // the same map.
        JSONObject labelList = productObject.optJSONObject("label");
        product.textLabels = new HashMap<String, String>();
        if (labelList != null) {
            parseObject(labelList, product.textLabels);
        }

        // "available" may arrive as a boolean or as another value. When getBoolean fails, the text
        // is compared with "1": 1 or "1" gives true, while "0" or a missing field gives false.
        try {
            product.available = productObject.getBoolean("available");
        } catch (JSONException e) {
            product.available = productObject.optString("available", "0")
                    .equals("1");
        }

        // These five price fields are required: getInt throws when one is missing or not numeric,
        // which fails the product.
        product.msrp = productObject.getInt("msrp");
        product.minPriceEuro = productObject.getInt("minPriceEuro");
        product.maxPriceEuro = productObject.getInt("maxPriceEuro");
        product.minPricePoints = productObject.getInt("minPricePoints");
        product.maxPricePoints = productObject.getInt("maxPricePoints");
        // Stock is -1 when the field is absent, and the value goes through setStock instead of
        // being assigned directly.
        product.setStock(productObject.optInt("stock", -1));
        // Variant count and max orders default to 0 when absent.
        product.variantCount = productObject.optInt("variantCount", 0);
        product.maxOrders = productObject.optInt("maxOrders", 0);

        // Without a "brand" object the brand field is left unset.
        JSONObject brandObject = productObject.optJSONObject("brand");
        if (brandObject != null) {
            product.brand = parseBrand(brandObject);
        }

        // Each spec entry becomes its own flattened map, in array order; an entry that is not an
        // object throws.
        product.specs = new ArrayList<HashMap<String, String>>();
        JSONArray specsArray = productObject.optJSONArray("specs");
        if (specsArray != null) {
            for (int j=0; j<specsArray.length(); j++) {
                JSONObject specObject = specsArray.getJSONObject(j);
                HashMap<String, String> specMap = new HashMap<String, String>();
                if (specObject != null) {
                    parseObject(specObject, specMap);
                }
                product.specs.add(specMap);
            }
        }

        // Detail-only fields; in list mode these stay at the ProductModel defaults.
        if (loadProductDetails) {
            JSONObject partnerObject = productObject.optJSONObject("partner");
            if (partnerObject != null) {
                // Partner parsing is delegated to PartnerController.
                product.partner = PartnerController.parserPartner(partnerObject);
            }

            product.description = productObject.optString("description", "");
            product.artCode = productObject.optString("artCode", "");

            // In detail mode isVoucher is required. If it is not a boolean, the text is compared
            // with "1", and a missing field makes getString throw and fails the parse.
            try {
                product.isVoucher = productObject.getBoolean("isVoucher");
            } catch (JSONException e) {
                product.isVoucher = productObject.getString("isVoucher").equals("1");
            }

            // shareUrl is null when absent, externalPriceEuro defaults to 0 and maxQuantity to 1.
            product.shareUrl = productObject.optString("shareUrl", null);
            product.externalPriceEuro = productObject.optInt("externalPriceEuro", 0);
            product.maxQuantity = productObject.optInt("maxQuantity", 1);
        }

        return product;
    }

    /**
     * Missing brand fields become empty strings; only the opt getters are used.
     */
    public static BrandModel parseBrand(JSONObject brandObject)
        throws JSONException {

        BrandModel brand = new BrandModel();
        brand.id = brandObject.optString("id", "");
        brand.name = brandObject.optString("name", "");
        brand.description = brandObject.optString("description", "");

        return brand;
    }

    /**
     * Flattens a JSON object into out and returns the same map. Nested objects are recursed and
     * their leaves land under their own keys, so the parent key is lost and later duplicates
     * overwrite earlier ones. For example, {"a":"x","b":{"c":"y"}} gives {a=x, c=y}.
     */
    public static Map<String, String> parseObject(JSONObject json, Map<String, String> out)
            throws JSONException {
        @SuppressWarnings("unchecked")
        final Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            final String key = keys.next();
            String val = null;

            // Tries the value as an object first; any other value throws here and is stored as its
            // string form, so numbers, booleans and arrays become text.
            try {
                final JSONObject value = json.getJSONObject(key);
                parseObject(value, out);
            } catch (Exception e) {
                val = json.getString(key);
            }

            // val stays null when the value was an object, so no entry is written for the parent
            // key.
            if (val != null) {
                out.put(key, val);
            }
        }
        return out;
    }

    /* INNER CLASSES */
    /**
     * This class is handling the responses from the service for the order count operation.
     * After parsing the result it will deliver this back to its callback object.
     */
    protected class OrderCountResponseListener
            implements Response.Listener<JSONObject>,
                       Response.ErrorListener {

        private OrderCountListener mListener;

        public OrderCountResponseListener(OrderCountListener listener) {
            super();
            mListener = listener;
        }

        /* PUBLIC METHODS */
        //region Response.ErrorListener Methods
        @Override
        public void onErrorResponse(VolleyError error) {
            // Transport errors are turned into an error key by Utils.parseVolleyError and then
            // localized.
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // Success is decided by the "status" field in the JSON body. A missing status
                // throws and is reported as "ConnectionError".
                if (response.getInt("status") == 200) {
                    JSONObject result = response.getJSONObject("result");
                    // A result without "ordercount" reports 0.
                    int orderCount = result.optInt("ordercount", 0);
                    mListener.onCompleted(orderCount);

                } else {
                    // The server's message is localized. If "message" is missing, getString throws
                    // and the catch below reports "ConnectionError" instead.
                    mListener.onFailed(ErrorLocalization.localize(mContext,
                            response.getString("message")));
                }
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
        //endregion

    }

    /**
     * For each completed, non-cancelled order-count request, one of these is called.
     */
    public interface OrderCountListener {
        public void onCompleted(int orderCount);
        public void onFailed(String message);
    }


    protected class SearchResponseListener implements Response.Listener<JSONObject>,
    Response.ErrorListener {

        private SearchControllerListener mListener;

        public SearchResponseListener(
                SearchControllerListener searchControllerListener) {
            super();
            mListener = searchControllerListener;
        }

        /* PUBLIC METHODS */
        //region Response.ErrorListener Methods
        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }


        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.getInt("status") == 200) {
                    JSONObject result = response.getJSONObject("result");
                    ArrayList<ProductModel> productList = parseResult(result, false /* loadProductDetails */);
                    // nextId is an empty string when the result has none; passing it back as
                    // fromId requests the following page.
                    String nextId = result.optString("nextId");
                    mListener.onCompleted(productList, nextId);
                } else {
                    // The raw server message is logged before it is localized for the callback.
                    Log.e(TAG, response.getString("message"));
                    mListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }

            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
        //endregion

    }

    protected class ProductResponseListener implements Response.Listener<JSONObject>,
            Response.ErrorListener {

        private ProductControllerListener mListener;
        /**
         * Fixed per request; it selects the JSON array key and whether detail fields are parsed.
         */
        private boolean mLoadProductDetails;

        public ProductResponseListener(
                ProductControllerListener productControllerListener, 
                boolean loadProductDetails) {
            super();
            mListener = productControllerListener;
            mLoadProductDetails = loadProductDetails;
        }

        /* PUBLIC METHODS */
        //region Response.ErrorListener Methods

        @Override
        public void onErrorResponse(VolleyError error) {
            // Network failures go to onLoadingFailed with a localized message.
            mListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }


        @Override
        public void onResponse(JSONObject response) {
            try {
                // Same status-200 check and failure mapping as the other listeners, with the parse
                // mode taken from the flag.
                if (response.getInt("status") == 200) {
                    JSONObject result = response.getJSONObject("result");
                    ArrayList<ProductModel> productList = parseResult(result, mLoadProductDetails);
                    String nextId = result.optString("nextId");
                    mListener.onLoadingCompleted(productList, nextId);
                } else {
                    Log.e(ProductController.TAG, response.getString("message"));
                    mListener.onLoadingFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }

            } catch (JSONException e) {
                mListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
        //endregion

    }

    /* INTERFACES */
    public interface ProductControllerListener {
        /**
         * nextId carries the paging cursor, or an empty string when the reply has none.
         */
        public void onLoadingCompleted(ArrayList<ProductModel> productList,
                String nextId);
        public void onLoadingFailed(String message);
        public void onNoConnection();
    }

    /**
     * Callback for searchQuery results and failures.
     */
    public interface SearchControllerListener {
        public void onCompleted(ArrayList<ProductModel> productList,
                String nextId);
        public void onFailed(String message);
    }
}
