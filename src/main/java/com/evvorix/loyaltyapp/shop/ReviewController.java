/*
 * Talks to the shop's review service: it fetches the reviews of a resource, posts a new review and
 * posts a rating, each as an asynchronous Volley request that carries the account's auth token.
 * Each public method stores its caller's listener in a field, builds the URL from the configured
 * shop address and queues a request tagged with this controller. A matching inner response
 * listener reads the JSON status, turns the body into ReviewModel or ReviewRating objects (reviews
 * through the recursive parseReview) and calls onCompleted or onFailed with a localized message.
 * stop() cancels the requests this instance still has queued.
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
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewController {

    /**
     * Receives the outcome of getReviews: the parsed list, which may be empty, or a localized
     * error text; each request ends in one of the two unless stop() cancels it first.
     */
    public interface GetReviewListener {
        public void onCompleted(ArrayList<ReviewModel> reviewList);
        public void onFailed(String message);
    }

    public interface CreateReviewListener {
        public void onCompleted(ReviewModel review);
        public void onFailed(String message);
    }
    public interface CreateRatingListener {
        public void onCompleted(ReviewRating rating);
        public void onFailed(String message);
    }


    private static final String TAG = "ReviewController";
    /**
     * Used for the shop config, the auth token, the request queue and error localization, and held
     * for the controller's lifetime.
     */
    private Context mContext;

    /**
     * Each field holds the listener of the most recent call of its method, and the response
     * listeners read it only when an answer arrives, so a second call made before the first answer
     * sends both results to the newer listener.
     */
    private GetReviewListener           mGetReviewListener;
    private CreateReviewListener        mCreateReviewListener;
    private CreateRatingListener        mCreateRatingListener;

    public ReviewController(Context context) {
        mContext            =   context;
    }

    /**
     * Volley delivers nothing for cancelled requests, so after stop() no stored listener is called
     * for requests this instance had already queued.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }


    public void getReviews(String resource, String resourceId, GetReviewListener listener) {
        mGetReviewListener = listener;

        // <shop url>/review/[resource]/[id]
        Uri.Builder uriBuilder =   Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        // SHOP_URL is a format pattern into which SHOP_VERSION is inserted; each appendPath adds
        // one encoded segment, so resource "product" and id "42" give .../review/product/42, and a
        // slash inside an id is escaped rather than adding a level.
        uriBuilder.appendPath("review");
        uriBuilder.appendPath(resource);
        uriBuilder.appendPath(resourceId);
        final String url = uriBuilder.build().toString();

        GetReviewsResponseListener responseListener = new GetReviewsResponseListener();
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The token is read when Volley asks for the headers, not when getReviews runs.
                params.put("Auth-Token", Account.getAuthToken(mContext));
                return params;
            }
        };

        // The tag is this controller, so stop() cancels only the requests of this instance.
        jsObjRequest.setTag(this);

        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    protected class GetReviewsResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mGetReviewListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // status is a field of the JSON body, separate from the HTTP code; any value other
                // than 200 is a failure carrying the server's message, and if message is missing,
                // getString throws and the catch below reports ConnectionError instead.
                if (response.getInt("status") == 200) {
                    JSONArray reviewArray = response.getJSONObject("result").getJSONArray("review");

                    ArrayList<ReviewModel> reviewList = new ArrayList<ReviewModel>();

                    // A missing result or review key, or an array entry that is not an object,
                    // throws JSONException and fails the whole call, so a partial list is never
                    // delivered.
                    for (int i=0; i<reviewArray.length(); i++) {
                        JSONObject reviewObj = reviewArray.getJSONObject(i);
                        reviewList.add(parseReview(reviewObj));
                    }
                    mGetReviewListener.onCompleted(reviewList);
                }
                else {
                    Log.e(TAG, response.getString("message"));
                    mGetReviewListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            }
            catch (JSONException ex) {
                Log.e(TAG, "Failed to parse data " + ex.getMessage());
                mGetReviewListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    private ReviewModel parseReview(JSONObject reviewObj) {
        ReviewModel model = new ReviewModel();

        // The opt getters turn missing fields into empty strings instead of errors; the date is
        // multiplied to milliseconds, so 1500 becomes 1500000, and a missing date gives 0, the
        // epoch.
        model.id        =   reviewObj.optString("id");
        model.title     =   reviewObj.optString("title");
        model.content   =   reviewObj.optString("content");
        // "date" is given in seconds
        model.date      =   new Date(reviewObj.optLong("date", 0) * 1000);

        JSONObject personObj = reviewObj.optJSONObject("person");
        // An absent person object is replaced by an empty one, so person is always set and its
        // name and avatar come out as empty strings.
        if (personObj == null) personObj = new JSONObject();
        ReviewPerson person = new ReviewPerson();
        person.name     =   personObj.optString("name");
        person.avatar   =   personObj.optString("avatarUrl");

        model.person    =   person;

        JSONObject ratingObj    =   reviewObj.optJSONObject("review");

        // Children are parsed by calling parseReview again, so replies nested to any depth are
        // built the same way; without a childs array the list stays empty rather than null.
        JSONArray childArray    =   reviewObj.optJSONArray("childs");
        ArrayList<ReviewModel> childList = new ArrayList<ReviewModel>();

        if (childArray != null) {
            for (int i=0; i<childArray.length(); i++) {
                JSONObject childReviewObj   =   childArray.optJSONObject(i);
                childList.add(parseReview(childReviewObj));
            }
        }

        model.childs    =   childList;
        return model;
    }


    public void createReview(ReviewModel review, String resource, String resourceId, CreateReviewListener listener) {
        mCreateReviewListener = listener;

        // Title and content are wrapped in a JSON object whose text is later sent as the value of
        // a single form parameter.
        final JSONObject reviewObject= new JSONObject();
        try {
            reviewObject.put("title", review.title);
            reviewObject.put("content", review.content);

        } catch (JSONException e1) {
            // The listener is told at once and no request is queued.
            Log.e(TAG, "Failed to create review JSON Object");
            mCreateReviewListener.onFailed(ErrorLocalization.localize(mContext, ""));
            return;
        }
        Log.d(TAG, "review obj: " + reviewObject.toString());

        // <shop url>/review/[resource]/[id]
        Uri.Builder uriBuilder =   Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        uriBuilder.appendPath("review");
        uriBuilder.appendPath(resource);
        uriBuilder.appendPath(resourceId);

        final String url = uriBuilder.build().toString();

        CreateReviewResponseListener responseListener = new CreateReviewResponseListener();
        // A string request is used because the answer is read as text and parsed in onResponse;
        // the body comes from the form parameters in getParams.
        CustomStringRequest postRequest = new CustomStringRequest(Request.Method.POST, url,
                responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Auth-Token", Account.getAuthToken(mContext));
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // reviewObject is final so this anonymous request can capture it; the server
                // receives one parameter, review, whose value is JSON text holding the title and
                // content.
                params.put("review", reviewObject.toString());
                return  params;
            }
        };

        postRequest.setTag(this);

        RequestManager.getRequestQueue(mContext).add(postRequest);
    }

    protected class CreateReviewResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mCreateReviewListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject responseObject = new JSONObject(response);

                if (responseObject.getInt("status") == 200) {
                    // The created review comes back under result.review and goes through
                    // parseReview, so it gets the same defaults and child handling as fetched
                    // reviews.
                    JSONObject reviewObj    =   responseObject.getJSONObject("result").getJSONObject("review");
                    ReviewModel review = parseReview(reviewObj);

                    mCreateReviewListener.onCompleted(review);
                }
                else {
                    // A missing message makes getString throw, which ends in the ConnectionError
                    // branch below.
                    mCreateReviewListener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
                }
            }
            catch (JSONException ex) {
                mCreateReviewListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }


    /**
     * reviewId and percentage are final so getParams in the anonymous request can read them; the
     * rating is posted under the rating path with the same resource and id segments as reviews.
     */
    public void createRating(final String reviewId, final int percentage, String resource, String resourceId, CreateRatingListener listener) {

        mCreateRatingListener = listener;

        // <shop url>/rating/[resource]/[id]
        Uri.Builder uriBuilder =   Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
        uriBuilder.appendPath("rating");
        uriBuilder.appendPath(resource);
        uriBuilder.appendPath(resourceId);

        final String url = uriBuilder.build().toString();

        CreateRatingResponseListener responseListener = new CreateRatingResponseListener();
        CustomStringRequest postRequest = new CustomStringRequest(Request.Method.POST, url,
                responseListener, responseListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Auth-Token", Account.getAuthToken(mContext));
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("reviewId", reviewId);
                // Sent as decimal text, so a percentage of 75 goes out as "75".
                params.put("percentage", String.valueOf(percentage));
                return  params;
            }
        };

        postRequest.setTag(this);

        RequestManager.getRequestQueue(mContext).add(postRequest);
    }

    protected class CreateRatingResponseListener implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            mCreateRatingListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject responseObject = new JSONObject(response);

                if (responseObject.getInt("status") == 200) {
                    JSONObject ratingObj    =   responseObject.getJSONObject("result").getJSONObject("rating");

                    ReviewRating rating = new ReviewRating();
                    rating.id           =   ratingObj.optString("id");
                    // A missing or non-numeric percentage in the answer becomes 0, and a missing
                    // id an empty string.
                    rating.percentage   =   ratingObj.optInt("percentage",0);

                    mCreateRatingListener.onCompleted(rating);
                }
                else {
                    mCreateRatingListener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
                }
            }
            catch (JSONException ex) {
                // Unparseable text, a missing status, or a missing result.rating all end here and
                // are reported as ConnectionError.
                mCreateRatingListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

}
