/*
 * Talks to the loyalty server's coupon endpoints through a shared Volley queue, and keeps local
 * records of coupon ids in the "Coupons" preferences file. Each instance method builds a URL from
 * the configured base and version, adds an Auth-Token header when the user is logged in, tags the
 * request with this controller so stop() can cancel it, and hands the reply to its own inner
 * listener. Those listeners check the body's status field, build models through parseCoupon, and
 * report a result or a localized message to the caller's interface. Static helpers keep id sets
 * for seen, new, read and favourite coupons, and the favourite listeners replace the local
 * favourites with the list the server returns.
 */
package com.evvorix.loyaltyapp.coupons;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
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
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponController {

    /**
     * Log tag used by the response listeners when the server reports a failure or the JSON cannot
     * be parsed.
     */
    private static final String TAG = CouponController.class.getSimpleName();
    /**
     * Used to build URLs from Config, look up the login state and token, reach the request queue,
     * and localize error messages inside the inner listener classes.
     */
    private Context mContext;

    /**
     * Name of the private preferences file that holds the "coupons", "newCoupons", "readCoupons"
     * and "favorites" string sets.
     */
    private static final String PREFS_NAME = "Coupons";

    public CouponController(Context context) {
        mContext = context;
    }

    /**
     * Every request built here is tagged with this instance, so this cancels all of them that are
     * still pending; per Volley's contract, a cancelled request delivers neither a response nor an
     * error to its listener.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * Fetches one page of coupons of the given type; _limit and _after are sent only when
     * non-null, and _after is meant to carry the _last value a previous page returned. The
     * listener gets the parsed coupons and the next cursor, or a user-facing message.
     */
    public void getCoupons(CouponControllerListener listener, String type, Integer _limit, String _after) {

        // The configured loyalty URL is a format string, and the API version is substituted into
        // it before the path segments are appended.
        Uri.Builder buildRequest = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        buildRequest.appendPath("coupon");
        buildRequest.appendQueryParameter("type", type);
        if (_limit != null) {
            buildRequest.appendQueryParameter("_limit", _limit.toString());
        }
        if (_after != null) {
            buildRequest.appendQueryParameter("_after", _after);
        }

        String url = buildRequest.build().toString();

        GetCouponsResponseListener responseListener = new GetCouponsResponseListener(listener);
        // The anonymous subclass adds headers per request, so the login state is read when the
        // queue asks for the headers, not when this method is called.
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                // When the user is not logged in the map stays empty and the request goes out
                // without a token.
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", Account.getAuthToken(mContext));
                }

                return params;
            }
        };
        // Tagging with this controller is what lets stop() cancel the request.
        jsObjRequest.setTag(this);

        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * Loads a single coupon by id; the reply arrives in GetCouponResponseListener, which passes
     * one parsed CouponModel or a message to the listener.
     */
    public void getCoupon(String couponId, GetCouponListener listener)
    {
        Uri.Builder buildRequest = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        buildRequest.appendPath("coupon");
        // appendPath encodes the id, so characters such as a slash stay within this one segment.
        buildRequest.appendPath(couponId);
        String url = buildRequest.build().toString();

        GetCouponResponseListener responseListener = new GetCouponResponseListener(listener);
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", Account.getAuthToken(mContext));
                }
                return params;
            }
        };
        jsObjRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);

    }

    /**
     * Sends a PUT to coupon/{id}/use and reports the coupon returned by the server. The reply is
     * taken as a plain string and parsed in UseCouponResponseListener.
     */
    public void useCoupon(String couponId, UseCouponListener listener)
    {
        Uri.Builder buildRequest = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        buildRequest.appendPath("coupon");
        buildRequest.appendPath(couponId);
        buildRequest.appendPath("use");
        String url = buildRequest.toString();

        UseCouponResponseListener responseListener = new UseCouponResponseListener(listener);
        // A string request is used here, and the listener builds the JSONObject itself from the
        // body.
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.PUT, url, responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return params;
            }
        };
        stringRequest.setTag(this);

        RequestManager.getRequestQueue(mContext).add(stringRequest);
    }

    /**
     * Sends a DELETE for the coupon; success is reported with no data once the body's status is
     * 200.
     */
    public void deleteCoupon(String couponId, DeleteCouponListener listener)
    {
        Uri.Builder buildRequest = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        buildRequest.appendPath("coupon");
        buildRequest.appendPath(couponId);

        DeleteCouponResponseListener responseListener = new DeleteCouponResponseListener(listener);
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.DELETE, buildRequest.toString(), null, responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", Account.getAuthToken(mContext));
                }
                return params;
            }
        };
        jsObjRequest.setTag(this);

        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * Fetches the server's favourite list; on success the local "favorites" set is replaced with
     * the returned ids before the listener is called.
     */
    public void getFavouriteCoupons(GetFavouriteListener listener)
    {
        Uri.Builder buildRequest = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        buildRequest.appendPath("coupon");
        buildRequest.appendPath("favourite");

        GetFavouriteResponseListener responseListener = new GetFavouriteResponseListener(listener);
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, buildRequest.toString(), null, responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", Account.getAuthToken(mContext));
                }
                return params;
            }
        };
        jsObjRequest.setTag(this);

        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * PUTs coupon/favourite/{id}; the server's reply lists all favourites, and that list replaces
     * the local set.
     */
    public void addFavourite(AddFavouriteListener listener, String couponId)
    {
        Uri.Builder buildRequest = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        buildRequest.appendPath("coupon");
        buildRequest.appendPath("favourite");
        buildRequest.appendPath(couponId);

        AddFavouriteResponseListener responseListener = new AddFavouriteResponseListener(listener);
        CustomStringRequest request = new CustomStringRequest(Request.Method.PUT, buildRequest.toString(), responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return params;
            }
        };
        request.setTag(this);
        RequestManager.getRequestQueue(mContext).add(request);
    }

    /**
     * DELETEs coupon/favourite/{id}; like addFavourite, the favourites list in the reply
     * overwrites the local set.
     */
    public void removeFavourite(DeleteFavouriteListener listener, String couponId)
    {
        Uri.Builder buildRequest = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        buildRequest.appendPath("coupon");
        buildRequest.appendPath("favourite");
        buildRequest.appendPath(couponId);

        DeleteFavouriteResponseListener responseListener = new DeleteFavouriteResponseListener(listener);
        CustomStringRequest deleteRequest = new CustomStringRequest(Request.Method.DELETE, buildRequest.toString(), responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return params;
            }
        };
        deleteRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(deleteRequest);
    }

    /**
     * Builds a CouponModel from one coupon object, throwing JSONException on a null object, on a
     * missing required field or on an unknown codeVisibilityType, so any caller's catch turns a
     * bad coupon into a failure.
     */
    protected CouponModel parseCoupon(JSONObject couponObject) throws JSONException {
        if (couponObject == null)
        {
            throw new JSONException("invalid coupon object");
        }

        CouponModel coupon = new CouponModel();
        coupon.id = couponObject.optString("id");
        // name, description, state, codeType, image and thumb use getString and are required; id,
        // code, codeImage and batchId use optString and become empty strings when absent.
        coupon.name = couponObject.getString("name");
        coupon.description = couponObject.getString("description");
        coupon.state = couponObject.getString("state");
        coupon.codeType = couponObject.getString("codeType");
        coupon.code = couponObject.optString("code");
        coupon.image = couponObject.getString("image");
        coupon.thumb = couponObject.getString("thumb");
        coupon.codeImage = couponObject.optString("codeImage");
        // When codeRemainingTime is absent the model gets 100.
        coupon.codeRemainingTime = couponObject.optInt("codeRemainingTime", 100);
        // expirationDate is read as seconds and multiplied by 1000 for Date's milliseconds, so
        // 1700000000 becomes 1700000000000 ms; a missing value gives 0, the epoch.
        Long timestamp = couponObject.optLong("expirationDate", 0);
        Date expiration = new Date(timestamp*1000);
        coupon.expirationDate = expiration;
        // category and type fall back to null rather than an empty string.
        coupon.category = couponObject.optString("category", null);
        coupon.type = couponObject.optString("type", null);
        coupon.batchId = couponObject.optString("batchId");
        coupon.multiUsage = couponObject.optBoolean("multiUsage", false);

        // parse enum
        switch(couponObject.optString("codeVisibilityType", "direct"))
        {
            // A missing codeVisibilityType counts as "direct" and maps to 0, "swipe" maps to 1,
            // and any other value throws.
            case "direct": {
                coupon.codeVisibilityType = 0;
                break;
            }
            case "swipe": {
                coupon.codeVisibilityType = 1;
                break;
            }
            default:
            {
                throw new JSONException("unknown codeVisibilityType type");
            }
        }

        // -1 stands for a missing fromPrice or actualPrice.
        coupon.fromPrice = couponObject.optInt("fromPrice", -1);
        coupon.actualPrice = couponObject.optInt("actualPrice", -1);
        coupon.priceDescription = couponObject.optString("priceDescription", null);

        return coupon;
    }

    /**
     * Records a coupon id as new unless it is already in the seen "coupons" set. The new ids are
     * rewritten as a HashSet, so adding an id already marked new leaves one copy.
     */
    public static void addNewCoupon(Context context, String id) {
        Set<String> set = new HashSet<>();
        ArrayList<String> coupons = getCoupons(context);
        ArrayList<String> newCoupons = getNewCoupons(context);

        if (coupons == null) {
            coupons = new ArrayList<>();
        }

        // An id already in "coupons" was seen before, so it is never marked new again and the new
        // count does not grow.
        if (coupons.contains(id)) {
            // do nothing
            return;
        }
        if (newCoupons == null) {
            newCoupons = new ArrayList<>();
        }
        newCoupons.add(id);
        set.addAll(newCoupons);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putStringSet("newCoupons", set);
        editor.commit();
    }

    /**
     * getNewCoupons never returns null, so an empty or missing set gives 0.
     */
    public static int getNewCouponsCount(Context context)
    {
        ArrayList<String> coupons = getNewCoupons(context);
        return coupons.size();
    }

    /**
     * Moves every new id into the seen set and then clears the new set, so those ids count as seen
     * from then on and addNewCoupon will skip them.
     */
    public static void resetNewCouponCount(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        ArrayList<String> newCoupons = getNewCoupons(context);
        // The new ids are read and merged into "coupons" before the key is removed; reversing the
        // order would drop them without marking them seen.
        addCoupons(context, newCoupons);
        // This editor was created before addCoupons committed through its own editor, and it only
        // removes "newCoupons", so the "coupons" set written there is kept.
        editor.remove("newCoupons");
        editor.commit();
    }

    /**
     * Returns the stored new ids, or an empty list when the key is missing.
     */
    protected static ArrayList<String> getNewCoupons(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> iSet = prefs.getStringSet("newCoupons", null);
        if (iSet == null) {
            iSet = new HashSet<>();
        }
        // The ids are copied into a new list, so callers can change it without touching the set
        // returned by SharedPreferences.
        return new ArrayList<>(iSet);
    }

    /**
     * Returns the ids already marked seen, or an empty list when none are stored.
     */
    protected static ArrayList<String> getCoupons(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> iSet = prefs.getStringSet("coupons", null);
        if (iSet == null) {
            iSet = new HashSet<>();
        }
        return new ArrayList<>(iSet);
    }

    /**
     * Adds the given ids to the seen set; putting the merged list in a HashSet removes duplicates,
     * so adding [a, b] to a stored [b, c] stores {a, b, c}.
     */
    protected static void addCoupons(Context context, ArrayList<String> coupons)
    {
        Set<String> set = new HashSet<>();
        ArrayList<String> couponList = getCoupons(context);
        couponList.addAll(coupons);
        set.addAll(couponList);

        //Getting preferences and updating.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("coupons", set);
        editor.commit();
    }

    /**
     * True only when the id is in the "readCoupons" set; with nothing stored the answer is false.
     */
    public static boolean isCouponRead(Context context, String id) {
        Set<String> set = new HashSet<>();
        ArrayList<String> coupons = getReadCoupons(context);
        if (coupons.contains(id))
            return true;
        return false;
    }

    /**
     * Adds the id to "readCoupons" and commits; an id already present returns early and nothing is
     * written.
     */
    public static void setCouponRead(Context context, String id) {
        Set<String> set = new HashSet<>();
        ArrayList<String> coupons = getReadCoupons(context);

        if (coupons == null) {
            coupons = new ArrayList<>();
        }

        if (coupons.contains(id)) {
            // do nothing
            return;
        }
        coupons.add(id);
        set.addAll(coupons);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putStringSet("readCoupons", set);
        editor.commit();
    }

    /**
     * Returns the read ids, or an empty list when the key is missing.
     */
    protected static ArrayList<String> getReadCoupons(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> iSet = prefs.getStringSet("readCoupons", null);
        if (iSet == null) {
            iSet = new HashSet<>();
        }
        return new ArrayList<>(iSet);
    }

    /**
     * Never null: a missing "favorites" key yields an empty list.
     */
    @NonNull
    public static ArrayList<String> getFavorites(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> iSet = prefs.getStringSet("favorites", null);
        if (iSet == null) {
            iSet = new HashSet<>();
        }
        return new ArrayList<>(iSet);
    }

    /**
     * Replaces the local favourites with the given ids; an empty list leaves the set empty.
     */
    protected static void setFavorites(Context context, ArrayList<String> couponIdList)
    {
        // Clears first so ids missing from the new list are dropped; each id is then added and
        // committed one by one.
        removeAllFavorites(context);

        for (String couponId : couponIdList) {
            addToFavorites(context, couponId);
        }
    }

    /**
     * Adds one id and writes the set back; an id already present is stored once because the list
     * passes through a HashSet.
     */
    protected static void addToFavorites(Context context, String id) {
        Set<String> set = new HashSet<>();
        ArrayList<String> favorites = getFavorites(context);

        if (favorites == null) {
            favorites = new ArrayList<>();
        }

        favorites.add(id);
        set.addAll(favorites);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putStringSet("favorites", set);
        editor.commit();
    }

    /**
     * True only when the id is in the stored "favorites" set.
     */
    public static boolean isFavorite(Context context, String id)
    {
        final ArrayList<String> favorites = getFavorites(context);
        if (favorites != null && favorites.contains(id))
            return true;
        return false;
    }

    /**
     * Removes the id and writes the rest back; an id that is not present leaves the set unchanged.
     */
    public static void removeFromFavorites(Context context, String id) {
        Set<String> set = new HashSet<>();
        ArrayList<String> favorites = getFavorites(context);

        if (favorites == null) {
            favorites = new ArrayList<>();
        }

        favorites.remove(id);
        set.addAll(favorites);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putStringSet("favorites", set);
        editor.commit();
    }

    /**
     * Delegates to logout, whose only effect is removing the "favorites" key.
     */
    public static void removeAllFavorites(Context context)
    {
        logout(context);
    }

    /**
     * Removes only the favourites key; the seen, new and read id sets stay in the preferences
     * file.
     */
    public static void logout(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("favorites");
        editor.commit();
    }

    /**
     * Serves as both success and error callback for getCoupons, turning a page of coupon JSON into
     * models and the cursor for the next page.
     */
    protected class GetCouponsResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private CouponControllerListener mCouponControllerListener = null;

        public GetCouponsResponseListener(CouponControllerListener listener) {
            super();
            mCouponControllerListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Network and HTTP errors are turned into a message by Utils.parseVolleyError and
            // localized before reaching the caller.
            mCouponControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // Success is judged by the status field in the body, separately from the HTTP
                // status; any other value reports the body's message.
                if (response.getInt("status") == 200) {

                    JSONObject result = response.getJSONObject("result");
                    JSONArray couponsArray = result.optJSONArray("coupons");
                    ArrayList<CouponModel> coupons = new ArrayList<>();

                    if (couponsArray != null) {
                        for (int i = 0; i < couponsArray.length(); ++i ) {
                            JSONObject couponObject = couponsArray.getJSONObject(i);
                            CouponModel coupon = parseCoupon(couponObject);

                            coupons.add(coupon);

                            // Each listed coupon not yet seen is marked new. If a later coupon
                            // fails to parse, those already handled stay marked new even though
                            // the listener gets onFailed.
                            addNewCoupon(mContext, coupon.id);
                        }
                    }

                    // A missing key, a JSON null or an empty string all become null, so a null
                    // cursor means no further page. A missing key makes isNull true, and the check
                    // stops before isEmpty is called on null.
                    String _last = result.optString("_last", null);
                    if (result.isNull("_last") || _last.isEmpty()) {
                        _last = null;
                    }

                    mCouponControllerListener.onCompleted(coupons, _last);
                }
                else
                {
                    Log.e(TAG, response.getString("message"));
                    mCouponControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }

            } catch (JSONException error) {
                // A malformed body, a missing message or any coupon that parseCoupon rejects ends
                // here, and the caller gets the localized "ConnectionError" message.
                Log.e(TAG, "Failed to parse cart " + error.getMessage());
                mCouponControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }

        }

    }

    /**
     * Callback for getCoupons: onCompleted receives the coupons and the cursor for the next page,
     * or null when there is none; onFailed receives a localized message.
     */
    public interface CouponControllerListener {
        void onCompleted(ArrayList<CouponModel> coupons, String _last);

        void onFailed(String userMessage);
    }

    /**
     * Parses the reply to getCoupon; result.coupon must be present, or getJSONObject throws and
     * the caller gets the connection error message.
     */
    protected class GetCouponResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private GetCouponListener mListener = null;

        public GetCouponResponseListener(GetCouponListener listener) {
            super();
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.getInt("status") == 200) {
                    // Unlike the list listener, this one does not mark the coupon as new.
                    JSONObject couponObject = response.getJSONObject("result").getJSONObject("coupon");
                    CouponModel coupon = parseCoupon(couponObject);
                    mListener.onCompleted(coupon);
                }
                else
                {
                    Log.e(TAG, response.getString("message"));
                    mListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }

            } catch (JSONException error) {
                Log.e(TAG, "Failed to parse cart " + error.getMessage());
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }

    }

    public interface GetCouponListener {
        void onCompleted(CouponModel coupon);

        void onFailed(String userMessage);
    }

    /**
     * Parses the reply to useCoupon from the raw response string.
     */
    protected class UseCouponResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private UseCouponListener mListener = null;

        public UseCouponResponseListener(UseCouponListener listener) {
            super();
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                // A body that is not valid JSON throws here and is reported as "ConnectionError".
                JSONObject responseObject = new JSONObject(response);
                if (responseObject.getInt("status") == 200) {
                    JSONObject result = responseObject.getJSONObject("result");
                    // optJSONObject gives null when result has no coupon, and parseCoupon then
                    // throws, so the caller gets onFailed rather than a null coupon.
                    JSONObject couponObject = result.optJSONObject("coupon");
                    CouponModel coupon = parseCoupon(couponObject);
                    mListener.onCompleted(coupon);
                }
                else
                {
                    mListener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
                }
            } catch (JSONException error) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }

    }

    public interface UseCouponListener {
        void onCompleted(CouponModel coupon);

        void onFailed(String userMessage);
    }

    /**
     * Handles the DELETE reply; only the body's status is checked and nothing in result is read.
     */
    protected class DeleteCouponResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private DeleteCouponListener mListener = null;

        public DeleteCouponResponseListener(DeleteCouponListener listener) {
            super();
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.getInt("status") == 200) {
                    // The coupon is not removed from any local id set here.
                    mListener.onCompleted();
                }
                else
                {
                    Log.e(TAG, response.getString("message"));
                    mListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }

            } catch (JSONException error) {
                Log.e(TAG, "Failed to parse cart " + error.getMessage());
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }

        }

    }

    /**
     * Callback for deleteCoupon: onCompleted carries no data.
     */
    public interface DeleteCouponListener {
        void onCompleted();

        void onFailed(String userMessage);
    }

    /**
     * Reads the favourite ids from the server's list, stores them locally and passes them to the
     * caller.
     */
    protected class GetFavouriteResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private GetFavouriteListener mListener = null;

        public GetFavouriteResponseListener(GetFavouriteListener listener) {
            super();
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.getInt("status") == 200) {
                    JSONObject result = response.getJSONObject("result");
                    JSONArray couponsArray = result.optJSONArray("coupons");
                    ArrayList<String> couponIdList = new ArrayList<>();

                    if (couponsArray != null) {
                        for (int i = 0; i < couponsArray.length(); ++i ) {
                            JSONObject couponObject = couponsArray.getJSONObject(i);
                            String couponId = couponObject.getString("id");

                            couponIdList.add(couponId);
                        }
                    }

                    // Local favourites are replaced before the listener runs, so isFavorite
                    // already reflects the server's list inside onCompleted.
                    setFavorites(mContext, couponIdList);

                    mListener.onCompleted(couponIdList);
                }
                else
                {
                    Log.e(TAG, response.getString("message"));
                    mListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }

            } catch (JSONException error) {
                Log.e(TAG, "Failed to parse cart " + error.getMessage());
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }

        }

    }

    /**
     * Callback for getFavouriteCoupons with the favourite coupon ids from the server.
     */
    public interface GetFavouriteListener {
        void onCompleted(ArrayList<String> couponIdList);

        void onFailed(String userMessage);
    }

    /**
     * Reply handler for addFavourite; the body carries the full favourite list, and the local set
     * is replaced by it, not just added to.
     */
    protected class AddFavouriteResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private AddFavouriteListener mListener = null;

        public AddFavouriteResponseListener(AddFavouriteListener listener) {
            super();
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject responseObject = new JSONObject(response);

                if (responseObject.getInt("status") == 200) {
                    JSONObject result = responseObject.getJSONObject("result");
                    JSONArray couponsArray = result.optJSONArray("coupons");
                    ArrayList<String> couponIdList = new ArrayList<>();

                    if (couponsArray != null) {
                        for (int i = 0; i < couponsArray.length(); ++i ) {
                            JSONObject couponObject = couponsArray.getJSONObject(i);
                            String couponId = couponObject.getString("id");

                            couponIdList.add(couponId);
                        }
                    }

                    // A reply with no coupons array leaves the local favourites empty.
                    setFavorites(mContext, couponIdList);

                    mListener.onCompleted(couponIdList);
                }
                else
                {
                    mListener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
                }
            } catch (JSONException error) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }

    }

    /**
     * Callback for addFavourite, given the full favourite id list after the change.
     */
    public interface AddFavouriteListener {
        void onCompleted(ArrayList<String> couponIdList);

        void onFailed(String userMessage);
    }

    /**
     * Reply handler for removeFavourite; works the same as the add handler, taking the whole
     * returned list as the new local favourites.
     */
    protected class DeleteFavouriteResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private DeleteFavouriteListener mListener = null;

        public DeleteFavouriteResponseListener(DeleteFavouriteListener listener) {
            super();
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject responseObject = new JSONObject(response);
                if (responseObject.getInt("status") == 200) {
                    JSONObject result = responseObject.getJSONObject("result");
                    JSONArray couponsArray = result.optJSONArray("coupons");
                    ArrayList<String> couponIdList = new ArrayList<>();

                    if (couponsArray != null) {
                        for (int i = 0; i < couponsArray.length(); ++i ) {
                            JSONObject couponObject = couponsArray.getJSONObject(i);
                            String couponId = couponObject.getString("id");

                            couponIdList.add(couponId);
                        }
                    }

                    // Overwriting with the returned list means a reply with no coupons array
                    // clears every local favourite.
                    setFavorites(mContext, couponIdList);

                    mListener.onCompleted(couponIdList);
                }
                else
                {
                    mListener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
                }
            } catch (JSONException error) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }

    }

    /**
     * Callback for removeFavourite, given the favourite ids that remain after the removal.
     */
    public interface DeleteFavouriteListener {
        void onCompleted(ArrayList<String> couponIdList);

        void onFailed(String userMessage);
    }
}
