/*
 * Talks to the loyalty backend's saver book endpoints through Volley and keeps a small record of
 * stamp counts in shared preferences. Each request method builds its URL from the configured base
 * address and version, adds an Auth-Token header, and tags the request with this controller so
 * stop() can cancel it. useCode always adds the header; the other calls add it only when Account
 * reports a login. The reply goes to a matching inner listener class, which parses the JSON and
 * calls the caller's listener interface with either data or a localized error message. Parsing a
 * list of saver books also records each unexpired book's id and rewarded stamp count. The static
 * helpers compare that count with the last acknowledged one to derive new stamps, which
 * getNewStampsCount sums and resetNewStampsCount folds back into the acknowledged count.
 */
package com.evvorix.loyaltyapp.saverbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request an instance queues is tagged with that instance, so stop() on one controller
 * cancels only its own pending requests.
 */
public class SaverBookController {

    private static final String TAG = SaverBookController.class.getSimpleName();
    /**
     * Used for the request queue, configuration lookups, auth token lookups, error localization
     * and shared preferences.
     */
    protected Context mContext;

    /**
     * This preferences file holds the "saverbooks" id set, plus one "<id>_currentstamps" integer
     * and one "<id>_newstamps" integer per saver book.
     */
    private static final String PREFS_NAME = "SaverBook";

    public SaverBookController(Context context) {
        mContext = context;
    }

    /**
     * Cancels every queued or in-flight request whose tag is this controller, which covers all six
     * request methods below. A cancelled request calls neither of its listener's callbacks.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(SaverBookController.this);
    }

    /**
     * Loads the saver book list, adding a barcode query parameter only when barcode is non-null.
     * The reply goes through SaverBooksResponseListener, which also records unexpired books in
     * preferences via parseSaverBookResult.
     */
    public void getSaverBooks(final SaverBookControllerListener listener,
                              String barcode) {
        // LOYALTY_URL is a format string filled in with LOYALTY_VERSION; appendPath then adds
        // encoded path segments after it.
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder.appendPath("saverbook");

        if (barcode != null) {
            uriBuilder.appendQueryParameter("barcode", barcode);
        }

        String url = uriBuilder.toString();

        SaverBooksResponseListener saverBooksResponseListener = new SaverBooksResponseListener(listener);

        // The body is null, so this is a plain GET. One listener object serves as both the success
        // callback and the error callback.
        CustomJsonObjectRequest getRequest = new CustomJsonObjectRequest(com.android.volley.Request.Method.GET, url, null, saverBooksResponseListener, saverBooksResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", Account.getAuthToken(mContext));
                }
                return params;
            }
        };

        getRequest.setTag(SaverBookController.this);
        RequestManager.getRequestQueue(SaverBookController.this.mContext).add(getRequest);

    }

    /**
     * Loads one saver book. The id is added as its own path segment, so reserved characters in it
     * are percent-encoded rather than starting new path segments or a query.
     */
    public void getSaverBook(final GetSaverBookControllerListener listener,
                             String saverbookId) {
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder.appendPath("saverbook");
        uriBuilder.appendPath(saverbookId);

        String url = uriBuilder.toString();

        SaverBookResponseListener saverBookResponseListener = new SaverBookResponseListener(listener);

        CustomJsonObjectRequest getRequest = new CustomJsonObjectRequest(com.android.volley.Request.Method.GET, url, null, saverBookResponseListener, saverBookResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", Account.getAuthToken(mContext));
                }
                return params;
            }
        };

        getRequest.setTag(SaverBookController.this);
        RequestManager.getRequestQueue(SaverBookController.this.mContext).add(getRequest);

    }

    /**
     * A controller keeps only one listener for completed lists. Each getCompletedSaversBook call
     * replaces it, and every pending completed-list response reports to whichever listener was
     * stored last.
     */
    private SaverBookCompletedControllerListener mSaverBookCompletedControllerListener;

    /**
     * Requests saverbook/completed, adding _last as a query parameter only when it is non-null.
     * The listener later receives the reply's _last value (or null), which a caller can pass into
     * its next call.
     */
    public void getCompletedSaversBook(final SaverBookCompletedControllerListener listener,
                                       String _last) {
        mSaverBookCompletedControllerListener = listener;


        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder.appendPath("saverbook");
        uriBuilder.appendPath("completed");

        if (_last != null) {
            uriBuilder.appendQueryParameter("_last", _last);
        }

        String url = uriBuilder.toString();

        SaverBookCompletedResponseListener saverBookCompletedResponseListener = new SaverBookCompletedResponseListener();

        CustomJsonObjectRequest getRequest = new CustomJsonObjectRequest(com.android.volley.Request.Method.GET, url, null, saverBookCompletedResponseListener, saverBookCompletedResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return params;
            }
        };

        getRequest.setTag(SaverBookController.this);
        RequestManager.getRequestQueue(SaverBookController.this.mContext).add(getRequest);

    }

    /**
     * Sends a DELETE to saverbook/<id>. The listener learns only success or an error message; the
     * reply body is not passed on.
     */
    public void deleteSaverBook(final DeleteListener listener, String id) {
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder.appendPath("saverbook");
        uriBuilder.appendPath(id);

        DeleteResponseListener deleteResponseListener = new DeleteResponseListener(listener);

        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.DELETE, uriBuilder.toString(), null, deleteResponseListener, deleteResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return params;
            }
        };

        request.setTag(SaverBookController.this);
        RequestManager.getRequestQueue(SaverBookController.this.mContext).add(request);

    }

    /**
     * POSTs with no body to saverbook/<id>/reward. The reward type and id from the reply go to the
     * listener.
     */
    public void reward(final RewardListener listener, String id) {
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder.appendPath("saverbook");
        uriBuilder.appendPath(id);
        uriBuilder.appendPath("reward");

        RewardResponseListener rewardResponseListener = new RewardResponseListener(listener);

        CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.POST, uriBuilder.toString(), null, rewardResponseListener, rewardResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return params;
            }
        };

        request.setTag(SaverBookController.this);
        RequestManager.getRequestQueue(SaverBookController.this.mContext).add(request);

    }

    /**
     * PUTs the code as a form field to saverbook/<id>/uppcdeposit. This is the only call that
     * sends the Auth-Token header without checking Account.isLoggedIn. Its reply is read as a
     * string and parsed to JSON in UseCodeResponseListener.
     */
    public void useCode(String id, final String code, final UseCodeListener listener) {
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder.appendPath("saverbook");
        uriBuilder.appendPath(id);
        uriBuilder.appendPath("uppcdeposit");

        UseCodeResponseListener useCodeResponseListener = new UseCodeResponseListener(listener);

        CustomStringRequest request = new CustomStringRequest(CustomStringRequest.Method.PUT, uriBuilder.toString(), useCodeResponseListener, useCodeResponseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> params = new HashMap<>();
                params.put("code", code);
                return params;
            }
        };
        request.setTag(SaverBookController.this);
        RequestManager.getRequestQueue(SaverBookController.this.mContext).add(request);
    }

    /**
     * A status other than 200 is reported with the server's message. Any missing field throws
     * JSONException, which is reported as the localized ConnectionError text.
     */
    protected class SaverBooksResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        private SaverBookControllerListener mSaverBookControllerListener;

        public SaverBooksResponseListener(final SaverBookControllerListener listener) {
            mSaverBookControllerListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mSaverBookControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.getInt("status") == 200) {
                    // A result without a saverbook array yields an empty list rather than a
                    // failure. A missing result object throws and is reported as ConnectionError.
                    JSONArray saverBookArray = response.getJSONObject("result").optJSONArray("saverbook");
                    ArrayList<SaverBookModel> saverBookList = new ArrayList<>();
                    if (saverBookArray != null) {
                        // parseSaverBookResult writes to preferences as it goes, so loading the
                        // list also updates the stored new-stamp counts.
                        saverBookList.addAll(parseSaverBookResult(saverBookArray));
                    }
                    mSaverBookControllerListener.onLoadingCompleted(saverBookList);
                } else {
                    // If message is absent, getString throws here and the catch reports
                    // ConnectionError instead.
                    Log.e(TAG, response.getString("message"));
                    mSaverBookControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mSaverBookControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }

        }
    }

    /**
     * Holds no listener of its own; it reads the controller's shared field, so replies go to the
     * listener from the most recent getCompletedSaversBook call.
     */
    protected class SaverBookCompletedResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mSaverBookCompletedControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.getInt("status") == 200) {
                    JSONObject result = response.getJSONObject("result");
                    JSONArray saverBookArray = result.optJSONArray("saverbook");
                    // This path also goes through parseSaverBookResult, so completed books that
                    // have not expired are recorded in preferences as well.
                    ArrayList<SaverBookModel> saverBookList = saverBookArray != null ? parseSaverBookResult(saverBookArray) : new ArrayList<SaverBookModel>();
                    String _last = result.optString("_last", null);
                    // isNull is true both for an absent key and for JSON null, so isEmpty only
                    // runs on a real string. For example, a missing key, {"_last":null} and
                    // {"_last":""} all give the listener null.
                    if (result.isNull("_last") || _last.isEmpty()) _last = null;

                    mSaverBookCompletedControllerListener.onLoadingCompleted(saverBookList, _last);
                } else {
                    Log.e(TAG, response.getString("message"));
                    mSaverBookCompletedControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mSaverBookCompletedControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }

        }
    }

    /**
     * Requires result.saverbook to be an object. Unlike the list paths, this one calls
     * parseSaverBookItem directly, so the book is not recorded in preferences.
     */
    protected class SaverBookResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        private GetSaverBookControllerListener mSaverBookControllerListener;

        public SaverBookResponseListener(final GetSaverBookControllerListener listener) {
            mSaverBookControllerListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mSaverBookControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.getInt("status") == 200) {
                    JSONObject saverBookObject = response.getJSONObject("result").getJSONObject("saverbook");
                    SaverBookModel saverBook = parseSaverBookItem(saverBookObject);
                    mSaverBookControllerListener.onLoadingCompleted(saverBook);
                } else {
                    Log.e(TAG, response.getString("message"));
                    mSaverBookControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mSaverBookControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }

        }
    }

    /**
     * Receives the raw string body, so a reply that is not JSON lands in the catch and is reported
     * with the fixed localized error text.
     */
    public class UseCodeResponseListener implements Response.Listener<String>, Response.ErrorListener {

        private UseCodeListener mListener;

        public UseCodeResponseListener(final UseCodeListener listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String stringResponse) {
            try {
                JSONObject response = new JSONObject(stringResponse);
                // onSuccess is called for any 200 reply, even when UPPCResult.success is false.
                // The message, success and misc fields are required. Inside misc, message falls
                // back to null and nrStampsRewarded falls back to 0 when absent.
                if (response.getInt("status") == 200) {
                    JSONObject uppcResult = response.getJSONObject("result").getJSONObject("UPPCResult");
                    String message = uppcResult.getString("message");
                    JSONObject misc = uppcResult.getJSONObject("misc");
                    boolean success = uppcResult.getBoolean("success");
                    String extraMessage = misc.optString("message", null);
                    int nrStampsRewarded = misc.optInt("nrStampsRewarded", 0);

                    mListener.onSuccess(success, message, extraMessage, nrStampsRewarded);
                } else {
                    // A non-200 status ignores any message from the server and reports the fixed
                    // text.
                    mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
                }
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }

        }
    }

    /**
     * Both type and id must be present as strings under result.reward; if either is missing, the
     * fixed error text is reported.
     */
    public class RewardResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        private RewardListener mListener;

        public RewardResponseListener(final RewardListener listener) {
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
                    JSONObject reward = response.getJSONObject("result").getJSONObject("reward");
                    String rewardType = reward.getString("type");
                    String rewardId = reward.getString("id");

                    mListener.onSuccess(rewardType, rewardId);
                } else {
                    mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
                }
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }

        }
    }

    /**
     * Success depends only on status 200; the rest of the reply body is ignored.
     */
    public class DeleteResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        private DeleteListener mListener;

        public DeleteResponseListener(final DeleteListener listener) {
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
                    mListener.onSuccess();
                } else {
                    mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
                }
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }

        }
    }

    /**
     * Parses the elements in order and stops with JSONException at the first element that is not
     * an object. A book whose expiration is later than now, or that has no parsed expiration, is
     * also registered in preferences with its rewardedStamps. Expired books are returned but not
     * recorded.
     */
    protected ArrayList<SaverBookModel> parseSaverBookResult(JSONArray saverBookArray) throws JSONException {
        ArrayList<SaverBookModel> saverBookList = new ArrayList<>();

        for (int i = 0; i < saverBookArray.length(); i++) {
            JSONObject saverBookObject = saverBookArray.getJSONObject(i);
            SaverBookModel saverBook = parseSaverBookItem(saverBookObject);
            saverBookList.add(saverBook);
            if (saverBook.expiration == null || saverBook.expiration.after(new Date())) {
                addSaverBook(mContext, saverBook.id, saverBook.rewardedStamps);
            }
        }

        return saverBookList;
    }

    /**
     * Static, so a single object can be parsed without a controller. Absent text fields become
     * empty strings through optString. stampsNeeded and rewardedStamps fall back to -1 when absent
     * or not numeric.
     */
    public static SaverBookModel parseSaverBookItem(JSONObject saverBookObject) throws JSONException {
        SaverBookModel saverBook = new SaverBookModel();
        saverBook.id = saverBookObject.optString("id");
        saverBook.title = saverBookObject.optString("title");
        saverBook.description = saverBookObject.optString("description");
        saverBook.stampImageUrl = saverBookObject.optString("stampImageUrl");
        saverBook.finalStampImageUrl = saverBookObject.optString("finalStampImageUrl");

        // Dates use the device's default locale and time zone with a year-month-day plus 24-hour
        // time pattern. Text in any other shape throws ParseException, and that date field is not
        // set.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        String expirationString = saverBookObject.optString("expiration", null);
        // An absent or empty expiration is skipped, and a parse failure is ignored without
        // logging.
        if (expirationString != null && !expirationString.isEmpty()) {
            try {
                saverBook.expiration = sdf.parse(expirationString);
            } catch (ParseException e) {
            }
        }

        String claimExpirationString = saverBookObject.optString("claimExpirationDate", null);
        if (claimExpirationString != null && !claimExpirationString.isEmpty()) {
            try {
                saverBook.claimExpiration = sdf.parse(claimExpirationString);
            } catch (ParseException e) {
            }
        }

        saverBook.stampsNeeded = saverBookObject.optInt("stampsNeeded", -1);
        saverBook.rewardedStamps = saverBookObject.optInt("rewardedStamps", -1);
        saverBook.thumbImageUrl = saverBookObject.optString("thumbImageUrl");
        saverBook.imageUrl = saverBookObject.optString("imageUrl");
        String completedDateString = saverBookObject.optString("completedDate", null);
        // Unlike the two dates above, an empty completedDate is still passed to the parser; the
        // resulting ParseException is only logged.
        if (completedDateString != null) {
            try {
                saverBook.completedDate = sdf.parse(completedDateString);
            } catch (ParseException e) {
                Log.d(TAG, e.toString());
            }
        }
        return saverBook;
    }

    /**
     * Removes only the id set; the per-id _currentstamps and _newstamps integers stay stored.
     * Because getNewStampsCount walks the id set, those leftover counts are not summed again until
     * addSaverBook registers the id anew.
     */
    public static void clearSaverBook(Context context) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = settings.edit();

        editor.remove("saverbooks");

        // commit writes synchronously and returns only after the change has been stored.
        editor.commit();

    }

    /**
     * Merges id into the stored set, where the HashSet drops duplicates, then compares count with
     * the acknowledged count. Example: with a stored current count of 3, a count of 5 stores 2 new
     * stamps, while a count of 3 or lower leaves the new-stamp value unchanged. A count of -1 from
     * a missing field never exceeds the default of 0.
     */
    protected static void addSaverBook(Context context, String id, int count) {
        Set<String> set = new HashSet<>();
        ArrayList<String> list = getSaverBooks(context);
        if (list == null) {
            list = new ArrayList<String>();
        }
        list.add(id);
        set.addAll(list);

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = settings.edit();

        editor.putStringSet("saverbooks", set);

        // Stamps beyond the last seen count are stored as new stamps
        int currentCount = getCurrentStampCount(context, id);
        if (currentCount < count) {
            int newStamps = count - currentCount;
            // The new-stamp value is replaced, not added to. With current 3, a count of 5 and then
            // a count of 6 before any reset store 2 and then 3. This write commits through its own
            // editor before the set is committed below.
            setNewStampCount(context, id, newStamps);
        }
        editor.commit();
    }

    @NonNull
    protected static ArrayList<String> getSaverBooks(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Set<String> set = settings.getStringSet("saverbooks", null);

        if (set == null) {
            set = new HashSet<>();
        }

        return new ArrayList<>(set);
    }

    /**
     * The "<id>_currentstamps" key holds the stamp count already acknowledged; resetNewStampsCount
     * advances it.
     */
    protected static void setCurrentStampCount(Context context, String id, int count) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        String name = String.format("%s_currentstamps", id);
        editor.putInt(name, count);
        editor.commit();
    }

    /**
     * Returns 0 for an id that has never been acknowledged.
     */
    protected static int getCurrentStampCount(Context context, String id) {
        int currentCount = 0;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = String.format("%s_currentstamps", id);
        currentCount = settings.getInt(name, 0);

        return currentCount;
    }

    /**
     * The "<id>_newstamps" key holds the stamps seen beyond the acknowledged count.
     */
    protected static void setNewStampCount(Context context, String id, int count) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = settings.edit();
        String name = String.format("%s_newstamps", id);
        editor.putInt(name, count);
        editor.commit();
    }

    /**
     * Returns 0 when no new stamps are stored for the id or the key has been removed.
     */
    protected static int getNewStampCount(Context context, String id) {
        int currentCount = 0;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String name = String.format("%s_newstamps", id);
        currentCount = settings.getInt(name, 0);

        return currentCount;
    }

    /**
     * Sums the new stamps of every id in the stored set. For example, books with 2 and 1 new
     * stamps give 3, and an empty set gives 0.
     */
    public static int getNewStampsCount(Context context) {
        int newStamps = 0;
        ArrayList<String> saverBooks = getSaverBooks(context);

        for (String id : saverBooks) {
            newStamps += getNewStampCount(context, id);
        }
        return newStamps;
    }

    /**
     * Folds each positive new-stamp value into the acknowledged count. For example, current 3 plus
     * new 2 becomes current 5 and the new key is removed, so a later addSaverBook with count 5
     * stores no new stamps.
     */
    public static void resetNewStampsCount(Context context) {
        ArrayList<String> saverBookIdList = getSaverBooks(context);
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Editor editor = settings.edit();

        for (String saverBookId : saverBookIdList) {
            int newCount = getNewStampCount(context, saverBookId);
            if (newCount > 0) {
                int currentCount = getCurrentStampCount(context, saverBookId) + newCount;

                String newName = String.format("%s_newstamps", saverBookId);
                // This removal is held on this method's editor and written only by the final
                // commit, whereas setCurrentStampCount commits through its own editor inside the
                // loop.
                editor.remove(newName);

                setCurrentStampCount(context, saverBookId, currentCount);
            }
        }

        editor.commit();
    }

    /**
     * Callback for getSaverBooks. The list is empty, never null, when the reply has no saverbook
     * array.
     */
    public interface SaverBookControllerListener {

        void onLoadingCompleted(ArrayList<SaverBookModel> saverBooks);

        void onLoadingFailed(String localizedMessage);

    }

    public interface GetSaverBookControllerListener {

        void onLoadingCompleted(SaverBookModel saverBooks);

        void onLoadingFailed(String localizedMessage);

    }

    /**
     * Callback for getCompletedSaversBook. _last is null when the reply's value was absent, JSON
     * null or an empty string.
     */
    public interface SaverBookCompletedControllerListener {

        void onLoadingCompleted(ArrayList<SaverBookModel> saverBooks, String _last);

        void onLoadingFailed(String localizedMessage);

    }

    public interface DeleteListener {
        void onSuccess();

        void onFailed(String message);
    }

    public interface RewardListener {
        void onSuccess(String rewardType, String rewardId);

        void onFailed(String message);
    }

    /**
     * success mirrors UPPCResult.success and can be false even though onSuccess is called.
     * extraMessage may be null, and nrStampsRewarded is 0 when the server omits it.
     */
    public interface UseCodeListener {
        void onSuccess(boolean success, String message, String extraMessage, int nrStampsRewarded);

        void onFailed(String message);
    }
}
