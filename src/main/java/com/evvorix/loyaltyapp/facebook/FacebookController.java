/*
 * Links a Facebook login to the app's account server through Volley requests. connect registers a
 * LoginManager callback, clears any earlier Facebook session and starts the login; on success it
 * fetches the user's Graph profile for token_for_business and passes everything to getAuthToken.
 * getAuthToken saves the access token, Facebook id and business token in the "Facebook"
 * SharedPreferences file before posting them, and addConnect and checkConnect later read those
 * saved values instead of taking arguments, so one of the first two must have run before them.
 * Every request is tagged with the controller instance so stop can cancel them together, and inner
 * listener classes turn HTTP results and status codes into calls on the caller's interfaces.
 */
package com.evvorix.loyaltyapp.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evvorix.lastdlib.Config;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookController {
    /**
     * Preference file shared by every store/get helper and by removePreferences; the three key
     * constants below are the only entries this class writes there.
     */
    private static final String PREFS_NAME = "Facebook";
    private static final String PREFS_FB_ID = "facebookId";
    private static final String PREFS_AUTHTOKEN = "authToken";
    private static final String PREFS_TOKEN_FOR_BUSINESS = "tokenForBusiness";

    public static final String TAG = FacebookController.class.getSimpleName();

    /**
     * onNoLoginFound hands back the Graph profile JSON that connect fetched, which may be null if
     * the Graph call returned no object.
     */
    public interface OnFacebookConnect {
        void onCompleted();
        void onFailed(String errorString);

        void onNoLoginFound(JSONObject object);
    }

    public interface OnGetAuthToken {
        void onCompleted();
        void onFailed(String errorString);
        void onNoLoginFound();
    }

    public interface OnAddConnect {
        void onCompleted();
        void onFailed(String errorString);
    }

    public interface OnDeleteConnect {
       void onCompleted();
       void onFailed(String errorString);
    }

    public interface OnCheckConnect {
        void onCompleted();
        void onFailed();
    }

    private Context mContext;

    public FacebookController(Context context) {
        mContext = context;
    }

    /**
     * Every request this instance queues is tagged with this, so one cancelAll drops all of them;
     * Volley does not deliver responses for cancelled requests, so no listener is called for
     * those.
     */
    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    /**
     * Saves the three Facebook values before sending, so addConnect can reuse them later even if
     * this request fails; a null tokenForBusiness is still stored, and putString with null removes
     * that key.
     */
    public void getAuthToken(final String accessToken, final String facebookId, final String tokenForBusiness, OnGetAuthToken listener) {
        // Builds <SIX_AUTH_URL>/auth/facebook/authtoken; appendPath encodes each segment
        // separately.
        final Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SIX_AUTH_URL())).buildUpon();
        builder.appendPath("auth");
        builder.appendPath("facebook");
        builder.appendPath("authtoken");

        storeFBAuthToken(mContext, accessToken);
        storeFBId(mContext, facebookId);
        storeFBTokenForBusiness(mContext, tokenForBusiness);
        GetAuthTokenResponseListener responseListener = new GetAuthTokenResponseListener(listener);
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, builder.build().toString(), responseListener, responseListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("accessToken", accessToken);
                params.put("facebookId", facebookId);
                // The business token is optional and left out of the form body when null.
                if (tokenForBusiness != null) {
                    params.put("tokenForBusiness", tokenForBusiness);
                }
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The app session token header is added only when the account is already logged
                // in; otherwise the request goes without headers.
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return params;
            }
        };
        // Tagging with the controller ties this request to stop().
        stringRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(stringRequest);
    }

    /**
     * Takes no Facebook data: getParams reads the values getAuthToken last saved, at the moment
     * Volley builds the request body.
     */
    public void addConnect(final OnAddConnect listener) {
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SIX_AUTH_URL())).buildUpon();
        builder.appendPath("auth");
        builder.appendPath("facebook");
        builder.appendPath("connect");

        AddConnectResponseListener responseListener = new AddConnectResponseListener(listener);
        StringRequest stringRequest = new StringRequest(StringRequest.Method.POST, builder.build().toString(), responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                }
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("accessToken", getFBAuthToken(mContext));
                params.put("facebookId", getFBId(mContext));
                // Sent only when a business token was saved; a null saved earlier removed the key,
                // so this reads null and the field is skipped.
                if (getFBTokenForBusiness(mContext) != null) {
                    params.put("tokenForBusiness", getFBTokenForBusiness(mContext));
                }
                return params;
            }
        };
        stringRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(stringRequest);
    }

    /**
     * Sends DELETE to the same connect path as addConnect, with no body; the saved Facebook values
     * are left in preferences.
     */
    public void deleteConnect(final OnDeleteConnect listener) {
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SIX_AUTH_URL())).buildUpon();
        builder.appendPath("auth");
        builder.appendPath("facebook");
        builder.appendPath("connect");

        DeleteConnectResponseListener responseListener = new DeleteConnectResponseListener(listener);
        StringRequest stringRequest = new StringRequest(StringRequest.Method.DELETE, builder.build().toString(), responseListener, responseListener) {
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
     * Unlike the other requests this GET carries no Auth-Token header; the empty anonymous
     * subclass adds no behaviour.
     */
    public void checkConnect(OnCheckConnect listener){
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).SIX_AUTH_URL())).buildUpon();
        builder.appendPath("auth");
        builder.appendPath("facebook");
        builder.appendPath("check");
        // Uses the Facebook id saved by the last getAuthToken call.
        builder.appendQueryParameter("facebookId", getFBId(mContext));

        CheckConnectResponseListener responseListener = new CheckConnectResponseListener(listener);
        StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, builder.build().toString(), responseListener, responseListener){};
        stringRequest.setTag(this);
        RequestManager.getRequestQueue(mContext).add(stringRequest);
    }

    /**
     * Registers on the shared LoginManager singleton with the caller's CallbackManager; the caller
     * must forward its activity results to that CallbackManager, as the Facebook SDK requires, or
     * none of these callbacks fire.
     */
    public void connect(Fragment fragment, CallbackManager callbackManager, final OnFacebookConnect listener) {
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {
                    final AccessToken accessToken = loginResult.getAccessToken();
                    // The login result alone lacks the business token, so a Graph "me" request is
                    // chained before contacting the server.
                    final GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(final JSONObject object, GraphResponse response) {
                                    // token_for_business is present only if the fields resource
                                    // requests it; it stays null when the Graph call failed
                                    // (object null) or the field is absent.
                                    String tokenForBusiness = null;
                                    if(object != null && object.has("token_for_business"))
                                        tokenForBusiness = object.optString("token_for_business", null);

                                    // Token and user id come from the login result, not the
                                    // profile, so they are available even if the Graph object is
                                    // null.
                                    FacebookController.this.getAuthToken(accessToken.getToken(), accessToken.getUserId(), tokenForBusiness, new OnGetAuthToken() {
                                        @Override
                                        public void onCompleted() {
                                            listener.onCompleted();
                                        }
                                        @Override
                                        public void onFailed(String errorString) {
                                            listener.onFailed(errorString);
                                        }

                                        @Override
                                        public void onNoLoginFound() {
                                            // A 404 from the server means no account is linked
                                            // yet; the profile object is passed on so the caller
                                            // can use the Facebook data.
                                            listener.onNoLoginFound(object);
                                        }
                                    });
                                }
                            });
                    // The fields string from resources decides which profile fields the Graph
                    // request returns.
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", mContext.getResources().getString(R.string.facebook_app_fields));
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onError(FacebookException exception) {
                    // Only an authorization failure clears the saved values and SDK session; other
                    // errors leave them in place but still report failure.
                    if(exception instanceof FacebookAuthorizationException)
                        FacebookController.logout(mContext);
                    listener.onFailed(mContext.getResources().getString(R.string.la_login_facebook_exception));
                }

                // Cancelling the login calls no listener method, so the caller receives no
                // callback in that case.
                @Override
                public void onCancel() {

                }
            });

        // Logging out first removes saved values and the SDK token from an earlier session, so the
        // login dialog starts fresh.
        FacebookController.logout(mContext);
        // The permissions resource is wrapped as a one-element list, so the whole string is sent
        // as a single permission.
        LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList(mContext.getResources().getString(R.string.facebook_app_permissions)));
    }

    private static void storeFBAuthToken(Context context, String data) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_AUTHTOKEN, data);
        // commit writes synchronously, so the value is saved before getAuthToken queues its
        // request.
        editor.commit();
    }

    private static String getFBAuthToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_AUTHTOKEN, null);
    }

    private static void storeFBId(Context context, String fbId) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_FB_ID, fbId);
        editor.commit();
    }

    private static String getFBId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_FB_ID, null);
    }

    private static void storeFBTokenForBusiness(Context context, String fbTokenForBusiness) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREFS_TOKEN_FOR_BUSINESS, fbTokenForBusiness);
        editor.commit();
    }

    private static String getFBTokenForBusiness(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREFS_TOKEN_FOR_BUSINESS, null);
    }

    /**
     * Removes only the three Facebook keys, leaving anything else in the file untouched.
     */
    private static void removePreferences(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(PREFS_AUTHTOKEN);
        editor.remove(PREFS_FB_ID);
        editor.remove(PREFS_TOKEN_FOR_BUSINESS);
        editor.commit();
    }

    /**
     * Static so it can run without a controller instance; connect and the error path both use it.
     */
    public static void logout(Context context) {
        removePreferences(context);
        LoginManager.getInstance().logOut();
    }

    /**
     * Inner classes rather than static ones so they can reach mContext for localization and
     * SXAuth; each object serves as both success and error listener.
     */
    protected class GetAuthTokenResponseListener implements Response.Listener<String>, Response.ErrorListener {
        private OnGetAuthToken mListener;
        public GetAuthTokenResponseListener(OnGetAuthToken listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Only an HTTP 404 maps to onNoLoginFound; any other status, or an error with no
            // network response such as a timeout, goes to onFailed with localized text.
            if(error.networkResponse != null && error.networkResponse.statusCode == 404){
                mListener.onNoLoginFound();
            }
            else
                mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }
        @Override
        public void onResponse(String response) {
            // Expects {"result":{"authToken":...}}; a missing "result" or a non-JSON body throws
            // and reports failure, while a missing authToken makes optString return "", which is
            // stored and reported as success.
            String authToken = null;
            try {
                JSONObject jsonObject = new JSONObject(response);
                jsonObject = jsonObject.getJSONObject("result");
                authToken = jsonObject.optString("authToken");
                SXAuth.setAuthToken(mContext, authToken);
                mListener.onCompleted();
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }
        }
    }

    protected class AddConnectResponseListener implements Response.Listener<String>, Response.ErrorListener {
        private OnAddConnect mListener;
        public AddConnectResponseListener(final OnAddConnect listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A 409 logs the app account out before reporting; failure is reported for every error
            // status.
            if(error.networkResponse != null && error.networkResponse.statusCode == 409) {
                Account.logout(mContext);
            }
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }
        @Override
        public void onResponse(String response) {
            try {
                // Only checks that the response is valid JSON
                new JSONObject(response);
                // Any JSON object body counts as success; its contents are ignored.
                mListener.onCompleted();
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }
        }
    }

    protected class DeleteConnectResponseListener implements Response.Listener<String>, Response.ErrorListener {
        private OnDeleteConnect mListener;
        public DeleteConnectResponseListener(final OnDeleteConnect listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // All errors, whatever the status, become onFailed with localized text.
            mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }
        @Override
        public void onResponse(String response) {
            try {
                // As with adding, a parsable JSON object body is the only success condition.
                new JSONObject(response);
                mListener.onCompleted();
            } catch (JSONException e) {
                mListener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
            }
        }
    }

    protected class CheckConnectResponseListener implements Response.Listener<String>, Response.ErrorListener {
        private OnCheckConnect mListener;
        public CheckConnectResponseListener(final OnCheckConnect listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // onFailed takes no message here, so network errors and unparsable bodies look the
            // same to the caller.
            mListener.onFailed();
        }
        @Override
        public void onResponse(String response) {
            try {
                new JSONObject(response);
                mListener.onCompleted();
            } catch (JSONException e) {
                mListener.onFailed();
            }
        }
    }
}
