/*
 * Sends the app's shop order requests through a shared Volley queue and hands the parsed results
 * back to caller-supplied listeners. Most public request methods first check the login, then store
 * their listener in a field, build a URL from the configured shop base and version, attach an
 * Auth-Token header, tag the request with this controller and queue it. A matching inner response
 * class later reads that stored field, unpacks the reply envelope of an integer status, a result
 * object and a message, and calls one of onCompleted or onFailed. parseOrder and
 * parseOrderDeliveryAddress turn reply JSON into model objects, and stop cancels everything tagged
 * with this instance.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance holds one listener slot per kind of request, so calling the same method again before
 * its reply arrives replaces the listener that the earlier reply will be delivered to.
 */
public class OrderController {

    private static final String TAG = "OrderController";
    /**
     * Used for config lookup, the login and token checks, the request queue, error localization
     * and the preferences file read by checkPendingOrders.
     */
    protected Context mContext;


    /**
     * Each listener field holds the listener of the latest call of its method and is read only
     * when the reply arrives, not when the request is built.
     */
    protected CreateListener mCreateListener;
    protected GetPendingOrdersListener mPendingOrderListener;
    protected GetOverviewListener mGetOrderOverviewListener;
    protected CancelOrderListener mCancelOrderListener;
    protected OrderAddressHistoryListener mOrderAddressHistoryListener;
    protected LookUpAddressListener mLookupAddressListener;
    /**
     * Set by checkPendingOrders and read from inside the anonymous pending-orders listener that it
     * creates.
     */
    protected CheckPendingOrdersListener mCheckPendingOrdersListener;
    
    public OrderController(Context context) {
        this.mContext = context;
    }

    /**
     * Every request built here is tagged with this instance, so cancelAll(this) drops all of them
     * still queued or in flight; Volley delivers no response for a cancelled request, so none of
     * the stored listeners is called for it.
     */
    public void stop() {
        RequestManager.getRequestQueue(this.mContext).cancelAll(this);
    }


    public interface CreateListener {
        void onCompleted(String orderId);

        void onFailed(String error);
    }

    /**
     * Ten seconds; with the retry policy set in createNewOrder the single retry waits twice as
     * long, because Volley adds the timeout multiplied by the backoff of 1.0 to itself, giving
     * 20000 ms.
     */
    public static final int CREATE_ORDER_TIMEOUT_MS = 10 * 1000;

    /**
     * Posts the cart ids and delivery address as form parameters to the order endpoint and reports
     * the new order id. cartId, shoppingCartPartnerId and _validateOnly are read later, when
     * Volley builds the body, and deliveryAddress itself must not be null.
     */
    public void createNewOrder(final String cartId, final String shoppingCartPartnerId, final OrderDeliveryAddressModel deliveryAddress, final Boolean _validateOnly, CreateListener createOrderListener) {
        // When logged out the listener is told at once and is not stored, so nothing is queued.
        if (!Account.isLoggedIn(this.mContext)) {
            createOrderListener.onFailed(ErrorLocalization.localize(this.mContext, "SessionExpired"));
            return;
        }
        this.mCreateListener = createOrderListener;

        // SHOP_URL is used as a format string that takes SHOP_VERSION; every request method in
        // this class builds its base URL this way before appending its own path.
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(this.mContext).SHOP_URL(), Config.getInstance(this.mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("order");
        String url = builder.build().toString();

        final JSONObject deliveryAddressObject = new JSONObject();
        // putOpt leaves a key out when its value is null, so each ternary that maps an empty
        // string to null drops that field from the JSON instead of sending an empty value.
        try {
            deliveryAddressObject.putOpt("title", (deliveryAddress.title == null || deliveryAddress.title.length() == 0 ? null : deliveryAddress.title));
            // Unlike title and infix, firstName has no null check, so it must be non-null before
            // this call.
            deliveryAddressObject.putOpt("firstName", (deliveryAddress.firstName.length() == 0 ? null : deliveryAddress.firstName));
            deliveryAddressObject.putOpt("infix", (deliveryAddress.infix == null || deliveryAddress.infix.length() == 0 ? null : deliveryAddress.infix));
            deliveryAddressObject.putOpt("lastName", deliveryAddress.lastName);

            // A null or empty street skips the address fields, since parseOrderDeliveryAddress
            // produces "" rather than null for a missing street.
            if(deliveryAddress.street != null && deliveryAddress.street.length() > 0) {
                // If the street is available, add the address, if not, only add e-mail
                deliveryAddressObject.put("street", deliveryAddress.street);
                // houseNumber goes in with put rather than putOpt; an address parsed from a reply
                // that had no houseNumber carries 0 and is sent as 0.
                deliveryAddressObject.put("houseNumber", deliveryAddress.houseNumber);

                deliveryAddressObject.putOpt("houseNumberAddition",  (deliveryAddress.houseNumberAddition == null || deliveryAddress.houseNumberAddition.length() == 0 ? null : deliveryAddress.houseNumberAddition));
                deliveryAddressObject.putOpt("postalCode", deliveryAddress.postalCode);
                deliveryAddressObject.putOpt("city", deliveryAddress.city);
                deliveryAddressObject.putOpt("state", (deliveryAddress.state == null ? null : deliveryAddress.state));
                // Only null is replaced here: a null country falls back to NL and a null phone
                // number to the fixed digit string shown, while an empty string is sent as it is.
                deliveryAddressObject.putOpt("countryISO", (deliveryAddress.countryISO == null ? "NL" : deliveryAddress.countryISO));
                deliveryAddressObject.putOpt("phoneNumber", (deliveryAddress.phoneNumber == null ? "0000000000" : deliveryAddress.phoneNumber));
                deliveryAddressObject.putOpt("overRuledAddress", deliveryAddress.overRuledAddress);
            } else {
                // Without a street only the email is added, alongside the name fields set above.
                deliveryAddressObject.putOpt("email", deliveryAddress.email);
            }
        } catch (JSONException e) {
            // A JSONException here aborts the call: the failure goes to the listener passed in and
            // no request is queued.
            Log.e(TAG,"Failed to create deliveryAddress JSON Object");
            createOrderListener.onFailed(ErrorLocalization.localize(this.mContext, ""));
            return;
        }


        // A fresh response object per call, but it reports through mCreateListener, the field set
        // above, not through a captured reference to the argument.
        final CreateResponseListener createOrdersResponseListener = new CreateResponseListener();
        CustomStringRequest postRequest = new CustomStringRequest(Request.Method.POST, url, createOrdersResponseListener, createOrdersResponseListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sent as form fields, with the whole delivery address serialized as one JSON
                // string inside the deliveryAddress field.
                Map<String, String> params = new HashMap<String, String>();
                params.put("deliveryAddress", deliveryAddressObject.toString());
                params.put("shoppingCartId", cartId);
                params.put("shoppingCartPartnerId", shoppingCartPartnerId);
                // Boolean.TRUE gives "true" and Boolean.FALSE gives "false"; a null value would
                // throw a NullPointerException when unboxed here, while Volley builds the body.
                params.put("_validateOnly", (_validateOnly ? "true" : "false"));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The token is fetched when Volley asks for the headers, not when the request
                // object is created.
                params.put("Auth-Token", SXAuth.getAuthToken(OrderController.this.mContext));
                return params;
            }
        };

        //Set tag and policy
        postRequest.setTag(this);
        // Allows one retry on top of the first attempt, each governed by the timeout described at
        // CREATE_ORDER_TIMEOUT_MS.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(CREATE_ORDER_TIMEOUT_MS, 1, 1.0f));
        //Add to request queue
        RequestManager.getRequestQueue(this.mContext).getCache().invalidate(postRequest.getCacheKey(), true);
        // The invalidate call above marks any cached entry under this request's key as fully
        // expired before the request is queued.
        RequestManager.getRequestQueue(this.mContext).add(postRequest);
    }


    public interface GetPendingOrdersListener {
        void onCompleted(OrderModel orderModel);

        void onFailed(String error);
    }

    /**
     * GETs order/pending and reports the single pending order, or null when the reply holds none.
     * Unlike createNewOrder the listener is stored before the login check, though the logged-out
     * path calls it directly and returns.
     */
    public void getPendingOrders(GetPendingOrdersListener pendingOrdersListener) {
        this.mPendingOrderListener = pendingOrdersListener;
        if (!Account.isLoggedIn(this.mContext)) {
            mPendingOrderListener.onFailed(ErrorLocalization.localize(this.mContext, "SessionExpired"));
            return;
        }

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(this.mContext).SHOP_URL(), Config.getInstance(this.mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("order");
        builder.appendPath("pending");

        final PendingOrdersResponseListener pendingOrdersResponseListener = new PendingOrdersResponseListener();

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, builder.build().toString(), null, pendingOrdersResponseListener, pendingOrdersResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Auth-Token", SXAuth.getAuthToken(OrderController.this.mContext));
                return params;
            }
        };

        jsObjRequest.setTag(this);
        // Expiring the cache entry first makes this GET go to the network instead of being
        // answered from a cached earlier reply.
        RequestManager.getRequestQueue(this.mContext).getCache().invalidate(jsObjRequest.getCacheKey(), true);
        RequestManager.getRequestQueue(this.mContext).add(jsObjRequest);
    }

    public interface GetOverviewListener {
        void onCompleted(List<OrderModel> orderModels);

        void onFailed(String error);
    }

    /**
     * A null isVoucher sends no filter; true or false adds orderProduct:isVoucher with the value
     * "true" or "false" to the query.
     */
    public void getOrderOverview(GetOverviewListener getOrderOverviewListener, @Nullable Boolean isVoucher) {
        if (!Account.isLoggedIn(this.mContext)) {
            getOrderOverviewListener.onFailed(ErrorLocalization.localize(this.mContext, "SessionExpired"));
            return;
        }
        this.mGetOrderOverviewListener = getOrderOverviewListener;

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(this.mContext).SHOP_URL(), Config.getInstance(this.mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("order");
        if (isVoucher != null) {
            builder.appendQueryParameter("orderProduct:isVoucher", String.valueOf(isVoucher));
        }

        final GetOverviewResponseListener getOrderOverviewResponseListener = new GetOverviewResponseListener();

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, builder.build().toString(), null, getOrderOverviewResponseListener, getOrderOverviewResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Auth-Token", SXAuth.getAuthToken(OrderController.this.mContext));
                return params;
            }
        };

        jsObjRequest.setTag(this);
        // No cache invalidation here, unlike getPendingOrders, so Volley may answer this GET from
        // its cache when the reply headers allow it.
        RequestManager.getRequestQueue(this.mContext).add(jsObjRequest);
    }

    public interface CancelOrderListener {
        void onCompleted();

        void onFailed(String error);
    }

    public void cancelOrder(String orderId, CancelOrderListener cancelOrderListener) {
        if (!Account.isLoggedIn(this.mContext)) {
            cancelOrderListener.onFailed(ErrorLocalization.localize(this.mContext, "SessionExpired"));
            return;
        }
        this.mCancelOrderListener = cancelOrderListener;

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(this.mContext).SHOP_URL(), Config.getInstance(this.mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("order");
        // appendPath encodes orderId, so characters such as a slash stay inside one path segment
        // instead of adding segments.
        builder.appendPath(orderId);

        final CancelOrderResponseListener cancelOrderResponseListener = new CancelOrderResponseListener();

        // DELETE on order/{orderId}; a successful reply's body is not used.
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.DELETE, builder.build().toString(), null, cancelOrderResponseListener, cancelOrderResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Auth-Token", SXAuth.getAuthToken(OrderController.this.mContext));
                return params;
            }
        };

        jsObjRequest.setTag(this);
        RequestManager.getRequestQueue(this.mContext).add(jsObjRequest);
    }


    public interface OrderAddressHistoryListener {
        void onCompleted(ArrayList<OrderDeliveryAddressModel> deliveryAddressModel);

        void onFailed(String error);
    }

    public void orderHistory(OrderAddressHistoryListener orderAddressHistoryListener) {
        if (!Account.isLoggedIn(this.mContext)) {
            orderAddressHistoryListener.onFailed(ErrorLocalization.localize(this.mContext, "SessionExpired"));
            return;
        }
        this.mOrderAddressHistoryListener = orderAddressHistoryListener;

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(this.mContext).SHOP_URL(), Config.getInstance(this.mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("order");
        builder.appendPath("delivery");
        // GETs order/delivery?type=address and reports earlier delivery addresses as parsed by
        // OrderAddressHistoryResponseListener.
        builder.appendQueryParameter("type", "address");

        final OrderAddressHistoryResponseListener orderHistoryResponseListener = new OrderAddressHistoryResponseListener();

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, builder.build().toString(), null, orderHistoryResponseListener, orderHistoryResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Auth-Token", SXAuth.getAuthToken(OrderController.this.mContext));
                return params;
            }
        };

        jsObjRequest.setTag(this);
        RequestManager.getRequestQueue(this.mContext).add(jsObjRequest);
    }



    public interface LookUpAddressListener {
        void onCompleted(String streetName, String city);

        void onFailed(String error);
    }

    /**
     * Unlike the other request methods there is no login check here; the Auth-Token header is
     * still sent with whatever SXAuth returns.
     */
    public void lookupAddress(String zipCode, String houseNumber, LookUpAddressListener lookUpAddressListener) {
        this.mLookupAddressListener = lookUpAddressListener;

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(this.mContext).SHOP_URL(), Config.getInstance(this.mContext).SHOP_VERSION())).buildUpon();
        builder.appendPath("order");
        builder.appendPath("lookupaddressnl");
        // The builder query-encodes both raw strings, so a value with a space such as 12 AB is
        // sent as 12%20AB.
        builder.appendQueryParameter("postalCode", zipCode);
        builder.appendQueryParameter("houseNumber", houseNumber);

        final AddressLookupResponseListener addressLookupResponseListener = new AddressLookupResponseListener();

        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, builder.build().toString(), null, addressLookupResponseListener, addressLookupResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                return params;
            }
        };


        jsObjRequest.setTag(this);
        RequestManager.getRequestQueue(this.mContext).add(jsObjRequest);
    }


    /**
     * Builds an OrderModel from one order object. Missing id, state and voucherPDF become empty
     * strings and a missing products array leaves an empty list, but a missing deliveryAddress
     * object throws JSONException, which the calling response listener reports as ConnectionError.
     */
    protected OrderModel parseOrder(JSONObject jsonObject) throws JSONException {
        OrderModel orderModel = new OrderModel();
        orderModel.id = jsonObject.optString("id");
        orderModel.state = jsonObject.optString("state");
        orderModel.products = new ArrayList<>();

        JSONArray newArray = jsonObject.optJSONArray("products");
        if (newArray != null) {
            for (int i = 0; i < newArray.length(); i++) {
                // getJSONObject throws when an element is not an object, so one malformed product
                // fails the whole order.
                JSONObject productObject = newArray.getJSONObject(i);
                orderModel.products.add(ProductController.parseProduct(productObject, true));
            }
        }
        orderModel.voucherPDF = jsonObject.optString("voucherPDF");

        orderModel.deliveryAddress = parseOrderDeliveryAddress(jsonObject.getJSONObject("deliveryAddress"));
        // The server sends the date in seconds
        long unixTime = (long) jsonObject.optLong("date", 0) *1000;
        // A missing date yields 0 and so the epoch; for example 90 seconds becomes 90000 ms.
        orderModel.date = new Date(unixTime);

        return orderModel;
    }

    /**
     * Every string field uses optString, so each missing key gives an empty string rather than
     * null, and a missing houseNumber gives 0; overRuledAddress is not read here and stays as the
     * model sets it.
     */
    protected OrderDeliveryAddressModel parseOrderDeliveryAddress(JSONObject jsonObject) throws JSONException {
        OrderDeliveryAddressModel orderDeliveryAddressModel = new OrderDeliveryAddressModel();
        orderDeliveryAddressModel.title = jsonObject.optString("title");

        orderDeliveryAddressModel.firstName = jsonObject.optString("firstName");
        orderDeliveryAddressModel.infix = jsonObject.optString("infix");
        orderDeliveryAddressModel.lastName = jsonObject.optString("lastName");

        orderDeliveryAddressModel.street = jsonObject.optString("street");
        orderDeliveryAddressModel.houseNumber = jsonObject.optInt("houseNumber");
        orderDeliveryAddressModel.houseNumberAddition = jsonObject.optString("houseNumberAddition");

        orderDeliveryAddressModel.postalCode = jsonObject.optString("postalCode");
        orderDeliveryAddressModel.city = jsonObject.optString("city");
        orderDeliveryAddressModel.state = jsonObject.optString("state");
        orderDeliveryAddressModel.countryISO = jsonObject.optString("countryISO");

        orderDeliveryAddressModel.phoneNumber = jsonObject.optString("phoneNumber");
        orderDeliveryAddressModel.email = jsonObject.optString("email");

        return orderDeliveryAddressModel;
    }



    /**
     * Handles the create reply, which arrives as a raw string because createNewOrder uses a string
     * request. Success needs status 200 and result.order.id; a non-200 status reports the
     * localized server message, and any missing key or unparsable body reports ConnectionError.
     */
    protected class CreateResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Transport errors, including a timeout after the retry, are turned into text by
            // Utils.parseVolleyError and then localized.
            OrderController.this.mCreateListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, Utils.parseVolleyError(OrderController.this.mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            JSONObject replyJSON;
            try {
                replyJSON = new JSONObject(response);
                int status = replyJSON.getInt("status");
                if (status == 200) {
                    JSONObject replyResultJSON = replyJSON.getJSONObject("result");
                    JSONObject orderObject = replyResultJSON.getJSONObject("order");
                    String orderId = orderObject.getString("id");
                    OrderController.this.mCreateListener.onCompleted(orderId);
                } else {
                    // If a non-200 reply has no message, getString throws and the catch below
                    // reports ConnectionError instead.
                    OrderController.this.mCreateListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, replyJSON.getString("message")));
                }
            } catch (JSONException e) {
                OrderController.this.mCreateListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, "ConnectionError"));
            }
        }
    }


    /**
     * Here result.order is optional: a missing or non-object value ends as onCompleted(null),
     * which checkPendingOrders reads as no pending order.
     */
    protected class PendingOrdersResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mPendingOrderListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, Utils.parseVolleyError(OrderController.this.mContext, error)));
        }

        @Override
        public void onResponse(JSONObject replyJSON) {
            try {
                int status = replyJSON.getInt("status");
                if (status == 200) {
                    JSONObject replyResultJSON = replyJSON.getJSONObject("result");
                    JSONObject pendingOrderResult = replyResultJSON.optJSONObject("order");
                    OrderModel pendingOrder = null;
                    if (pendingOrderResult != null) {
                        // A pending order without a deliveryAddress object makes parseOrder throw,
                        // turning the whole reply into a ConnectionError failure.
                        pendingOrder = parseOrder(pendingOrderResult);
                    }
                    mPendingOrderListener.onCompleted(pendingOrder);
                } else {
                    mPendingOrderListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, replyJSON.getString("message")));
                }
            } catch (JSONException e) {
                mPendingOrderListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, "ConnectionError"));
            }
        }
    }

    /**
     * result.orders is required; an empty array yields an empty list, and any single order that
     * fails parseOrder fails the whole overview.
     */
    protected class GetOverviewResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mGetOrderOverviewListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, Utils.parseVolleyError(OrderController.this.mContext, error)));
        }

        @Override
        public void onResponse(JSONObject replyJSON) {
            try {
                int status = replyJSON.getInt("status");
                if (status == 200) {
                    JSONObject replyResultJSON = replyJSON.getJSONObject("result");
                    JSONArray ordersArray = replyResultJSON.getJSONArray("orders");
                    List<OrderModel> orderResult= new ArrayList<>();
                    for (int i = 0; i < ordersArray.length(); i++) {
                        orderResult.add(parseOrder(ordersArray.getJSONObject(i)));
                    }
                    mGetOrderOverviewListener.onCompleted(orderResult);
                } else {
                    mGetOrderOverviewListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, replyJSON.getString("message")));
                }
            } catch (JSONException e) {
                mGetOrderOverviewListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, "ConnectionError"));
            }

        }
    }

    /**
     * A 200 status alone counts as success; a reply without an integer status is reported as
     * ConnectionError.
     */
    protected class CancelOrderResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mCancelOrderListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, Utils.parseVolleyError(OrderController.this.mContext, error)));
        }

        @Override
        public void onResponse(JSONObject replyJSON) {
            try {
                int status = replyJSON.getInt("status");
                if (status == 200) {
                    // We can ignore the return
                    mCancelOrderListener.onCompleted();
                } else {
                    mCancelOrderListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, replyJSON.getString("message")));
                }
            } catch (JSONException e) {
                mCancelOrderListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, "ConnectionError"));
            }
        }
    }


    /**
     * Parses each address inline rather than through parseOrderDeliveryAddress and reads a
     * different set of keys: title, state and email are not read, while overRuledAddress is.
     */
    protected class OrderAddressHistoryResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mOrderAddressHistoryListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, Utils.parseVolleyError(OrderController.this.mContext, error)));
        }

        @Override
        public void onResponse(JSONObject replyJSON) {
            try {
                int status = replyJSON.getInt("status");
                if (status == 200) {
                    JSONObject replyResultJSON = replyJSON.getJSONObject("result");
                    JSONArray orderDeliveryAddressJsonArray = replyResultJSON.getJSONArray("deliveryAddress");
                    ArrayList<OrderDeliveryAddressModel> orderDeliveryAddresses = new ArrayList<>();
                    for(int i = 0; i < orderDeliveryAddressJsonArray.length(); i++) {
                        // The element is cast directly, so every array entry is expected to be a
                        // JSON object.
                        JSONObject orderDeliveryAddressRef = (JSONObject) orderDeliveryAddressJsonArray.get(i);

                        OrderDeliveryAddressModel orderDeliveryAddressModel = new OrderDeliveryAddressModel();
                        // lastName, street, postalCode, city and countryISO default to empty
                        // strings, and houseNumber to 0.
                        orderDeliveryAddressModel.lastName = orderDeliveryAddressRef.optString("lastName");
                        orderDeliveryAddressModel.street = orderDeliveryAddressRef.optString("street");
                        orderDeliveryAddressModel.houseNumber = orderDeliveryAddressRef.optInt("houseNumber", 0);
                        orderDeliveryAddressModel.postalCode = orderDeliveryAddressRef.optString("postalCode");
                        orderDeliveryAddressModel.city = orderDeliveryAddressRef.optString("city");
                        orderDeliveryAddressModel.countryISO = orderDeliveryAddressRef.optString("countryISO");

                        // These four fall back to null rather than an empty string; for infix,
                        // houseNumberAddition and phoneNumber that lines up with the null checks
                        // createNewOrder applies when the address is sent back.
                        orderDeliveryAddressModel.firstName = orderDeliveryAddressRef.optString("firstName", null);
                        orderDeliveryAddressModel.infix = orderDeliveryAddressRef.optString("infix", null);
                        orderDeliveryAddressModel.houseNumberAddition = orderDeliveryAddressRef.optString("houseNumberAddition", null);
                        orderDeliveryAddressModel.phoneNumber = orderDeliveryAddressRef.optString("phoneNumber", null);
                        // A missing overRuledAddress reads as false; createNewOrder passes the
                        // value on unchanged when the address has a street.
                        orderDeliveryAddressModel.overRuledAddress = orderDeliveryAddressRef.optBoolean("overRuledAddress", false);

                        orderDeliveryAddresses.add(orderDeliveryAddressModel);
                    }

                    mOrderAddressHistoryListener.onCompleted(orderDeliveryAddresses);
                } else {
                    mOrderAddressHistoryListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, replyJSON.getString("message")));
                }
            } catch (JSONException e) {
                mOrderAddressHistoryListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, "ConnectionError"));
            }
        }
    }

    /**
     * Returns street and city from result, each an empty string when missing; status and error
     * handling match the other listeners.
     */
    protected class AddressLookupResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mLookupAddressListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, Utils.parseVolleyError(OrderController.this.mContext, error)));
        }

        @Override
        public void onResponse(JSONObject replyJSON) {
            try {
                int status = replyJSON.getInt("status");
                if (status == 200) {
                    JSONObject replyResultJSON = replyJSON.getJSONObject("result");
                    String street = replyResultJSON.optString("street");
                    String city = replyResultJSON.optString("city");
                    mLookupAddressListener.onCompleted(street, city);
                } else {
                    mLookupAddressListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, replyJSON.getString("message")));
                }
            } catch (JSONException e) {
                mLookupAddressListener.onFailed(ErrorLocalization.localize(OrderController.this.mContext, "ConnectionError"));
            }
        }
    }


    public interface CheckPendingOrdersListener {
        void hasPendingOrder(OrderModel order);
    }

    /**
     * Asks the server for a pending order at most once per throttle window and calls
     * hasPendingOrder only when one exists; failures and the no-order case are silent apart from a
     * debug log.
     */
    public void checkPendingOrders(CheckPendingOrdersListener checkPendingOrdersListener) {
        this.mCheckPendingOrdersListener = checkPendingOrdersListener;
        final long currentTime = System.currentTimeMillis();
        // The throttle time lives in a private preferences file named after TAG, so it persists
        // across restarts and is shared by every instance.
        SharedPreferences prefs = this.mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The default of 0 means the first check on a device always queries the server.
        long savedTime = prefs.getLong("savedTime", 0);


        // Only ask the server again when the last check is long enough ago
        if (currentTime - savedTime >= 100 * 60) {
            // The window is 100 * 60 = 6000 ms, as both times are in milliseconds: a call 5000 ms
            // after the last query returns without a request, one 6000 ms after sends one. This
            // call also replaces mPendingOrderListener, so a still-pending getPendingOrders reply
            // is delivered to this anonymous listener instead.
            getPendingOrders(new GetPendingOrdersListener() {
                @Override
                public void onFailed(String error) {
                    // Also reached when logged out, since getPendingOrders then calls onFailed
                    // before returning.
                    Log.d(TAG, "No pending orders");
                }

                @Override
                public void onCompleted(OrderModel orderModel) {
                    if (orderModel != null) {
                        // mCheckPendingOrdersListener is read when the reply arrives, so a later
                        // checkPendingOrders call that passed the throttle redirects this result
                        // to its own listener.
                        mCheckPendingOrdersListener.hasPendingOrder(orderModel);
                    }
                }
            });
            // The timestamp is rewritten only when the server was queried.
            SharedPreferences.Editor editor = prefs.edit();
            // The time is saved right after queuing and before any reply, so a failed or
            // logged-out attempt still starts a new window.
            editor.putLong("savedTime", currentTime);
            editor.apply();
        }
    }
}
