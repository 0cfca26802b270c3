/*
 * Client for an account service that sends its requests through a Volley queue: login, password
 * reset, account creation and deletion, delete reasons, username and password changes,
 * hash-function lookup and an active-account check. Login runs as a chain: loginUser saves the
 * credentials, getHashFunction asks for hash ids and a delay, HashResponseListener hashes the
 * password and schedules mDelayedResponder, which calls getDirectAuthToken, and
 * TokenResponseListener hands the token to storeAuthToken. Each public request method saves its
 * callback in a field that the matching inner listener reads when the response arrives, so a
 * second call of the same kind replaces the callback for both pending requests. The auth token
 * lives in a static cache backed by SharedPreferences, and every request carries TAG so stop() can
 * cancel them together.
 */
package com.evvorix.lastdlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.Validate;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SXAuth {
    /**
     * Serves both as the log tag and as the Volley request tag that stop() cancels by.
     */
    private static final String TAG              = "SXAuth";
    /**
     * SharedPreferences file holding the single "authtoken" key that the static token helpers
     * read, write and remove.
     */
    private static final String PREFS_NAME       = "SXAuthPrefs";
    /**
     * Static, so every instance and the static helpers share one cached token; null means not
     * loaded yet or logged out, and the helpers fill it lazily from preferences.
     */
    private static       String mAuthToken       = null;
    protected            Context mContext        = null;
    /**
     * Second step of login, run by mDelayHandler after the server-given delay; it reads the hashes
     * that HashResponseListener stored just before scheduling it, and reports resource or encoding
     * failures through mResponse as UnknownError.
     */
    protected Runnable mDelayedResponder = new Runnable() {
        @Override
        public void run() {
            try {
                getDirectAuthToken(mHashedPassword, mHashedLegacyPassword);
            } catch (Resources.NotFoundException | UnsupportedEncodingException e) {
                mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
            }
        }
    };
    /**
     * Created only when a hash response arrives, so it stays null until the first login reaches
     * that point; stop() checks for that.
     */
    private Handler              mDelayHandler;
    //Login
    private String               mUsername, mPassword, mHashedPassword, mHashedLegacyPassword;
    /**
     * Each callback field is set by its public method and read later by the matching inner
     * listener, so it must be set before the request is queued.
     */
    protected SXAuthResponse               mResponse               = null;
    protected SXAuthPasswordResetResponse  mPasswordResetResponse  = null;
    protected SXAuthCreateAccountResponse  mCreateAccountResponse  = null;
    protected SXAuthDeleteAccountResponse  mDeleteAccountResponse  = null;
    protected SXAuthDeleteReasonsResponse  mDeleteReasonsResponse  = null;
    protected SXAuthUpdateUserResponse     mUpdateUserResponse     = null;
    protected SXAuthUpdatePasswordResponse mUpdatePasswordResponse = null;
    protected SXAuthHashFunctionResponse   mHashFunctionResponse   = null;

    /**
     * The context is used for configuration, the request queue, preferences and error
     * localization.
     */
    public SXAuth(Context parentContext) {
        mContext = parentContext;
    }

    /**
     * Removes a login step still waiting on the handler, then cancels all queued requests tagged
     * TAG; Volley does not deliver responses for cancelled requests, so no callback fires for
     * them.
     */
    public void stop() {
        if (mDelayHandler != null) {
            mDelayHandler.removeCallbacks(mDelayedResponder);
        }
        RequestManager.getRequestQueue(mContext).cancelAll(TAG);
    }

    /**
     * Login user with username and password
     *
     * @param username
     * @param password
     * @param response
     */
    public void loginUser(String username, String password, SXAuthResponse response) {
        // Lowercased with the default locale so the hash lookup, the token request and hash
        // function 2 all see the same form; a null username throws here.
        mUsername = username.toLowerCase();
        mPassword = password;
        mResponse = response;
        try {
            // Only starts the chain; success or failure arrives later on mResponse from the
            // response listeners.
            getHashFunction();
        } catch (Resources.NotFoundException e) {
            Log.d(TAG, "NotFoundException " + e.getMessage());
            mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "UnsupportedEncodingException " + e.getMessage());
            mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
        }
    }

    /**
     * Reset the password
     *
     * @param email
     * @param response
     */
    public void resetPassword(String email, SXAuthPasswordResetResponse response) {
        // The lowercased copy is only used for validation; the email exactly as passed is what
        // goes into the userName query parameter.
        mUsername = email.toLowerCase();
        mPasswordResetResponse = response;
        // Empty or invalid input fails immediately through the callback and queues no request.
        if (mUsername.isEmpty() || !Validate.isEmail(mUsername)) {
            mPasswordResetResponse.onFailed(ErrorLocalization.localize(mContext, "NoValidEmail"));
            return;
        }
        // The configured auth URL is used as a format pattern with the API version substituted,
        // then extended to auth/password/reset/sendmail with the email as query parameter.
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).SIX_AUTH_URL(), Config.getInstance(mContext).API_VERSION())).buildUpon();
        uriBuilder.appendPath("auth");
        uriBuilder.appendPath("password");
        uriBuilder.appendPath("reset");
        uriBuilder.appendPath("sendmail");
        uriBuilder.appendQueryParameter("userName", email);
        PasswordResetResponseListener responseListener = new PasswordResetResponseListener();
        // GET with no body; the response is parsed as a JSON object and handed to
        // PasswordResetResponseListener.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, uriBuilder.toString(), null, responseListener, responseListener);
        jsObjRequest.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * Register a new account with an email and a password
     *
     * @param person   The data to register
     * @param listener The callback for the register request
     */
    public void createAccount(PersonModel person, Credentials credentials, SXAuthCreateAccountResponse listener) {
        // Builds two JSON documents, person and credentials, and posts them as form fields; the
        // outcome arrives on CreateAccountResponseListener.
        mCreateAccountResponse = listener;

        // Construct person JSON Object
        final JSONObject personObject = new JSONObject();
        try {
            // putOpt skips a null value, so an empty first name or infix is left out instead of
            // sent as ""; both fields must be non-null.
            personObject.putOpt("firstName", person.firstName.length() == 0 ? null : person.firstName);
            personObject.putOpt("infix", person.infix.length() == 0 ? null : person.infix);
            personObject.putOpt("lastName", person.lastName);

            // Convert dateOfBirth
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (person.dateOfBirth != null) {
                String dateString = sdf.format(person.dateOfBirth);
                personObject.putOpt("dateOfBirth", dateString);
            }

            // Gender 2 leaves the field out, 0 sends "male" and any other value sends "female".
            if (person.gender != 2) {
                personObject.putOpt("gender", person.gender == 0 ? "male" : "female");
            }

            JSONObject emailAddressObject = new JSONObject();
            // One home email entry, lowercased and marked neither preferred nor verified; the
            // email must be non-null.
            emailAddressObject.putOpt("email", person.email.toLowerCase());
            emailAddressObject.put("type", "home");
            emailAddressObject.put("preferred", false);
            emailAddressObject.put("verified", false);
            JSONArray emailAddresses = new JSONArray();
            emailAddresses.put(emailAddressObject);
            personObject.putOpt("emailAddresses", emailAddresses);

            JSONObject addressObject = new JSONObject();
            // org.json drops a key whose value is null, so an empty street or a house number of 0
            // leaves that key out.
            addressObject.put("street", person.street == null || person.street.length() == 0 ? null : person.street);
            addressObject.put("houseNumber", person.houseNumber == 0 ? null : person.houseNumber);
            addressObject.putOpt("houseNumberAddition", person.houseNumberAddition == null ? null : person.houseNumberAddition);
            addressObject.putOpt("postalCode", person.postalCode == null ? null : person.postalCode);
            addressObject.putOpt("city", person.city == null || person.city.length() == 0 ? null : person.city);
            addressObject.putOpt("countryISO", "NL");
            addressObject.putOpt("type", "home");
            addressObject.putOpt("overruledAddress", person.overruledAddress);
            JSONArray addresses = new JSONArray();
            // countryISO and type are always set and overruledAddress is set when non-null, so the
            // threshold of 3 only lets the address through when it carries more fields; for
            // example countryISO, type, overruledAddress and city give 4 and the address is sent.
            if (addressObject.length() > 3) {
                addresses.put(addressObject);
            }
            // The addresses key is always present, holding either one address or an empty array.
            personObject.putOpt("addresses", addresses);

            // Phone numbers
            if (person.phoneNumber != null && person.phoneNumber.length() > 0) {
                JSONObject phoneNumberObject = new JSONObject();
                phoneNumberObject.putOpt("number", person.phoneNumber);
                phoneNumberObject.putOpt("type", "home");
                JSONArray phoneNumbers = new JSONArray();
                phoneNumbers.put(phoneNumberObject);
                personObject.putOpt("phoneNumbers", phoneNumbers);
            }

            //Custom data
            if (person.misc != null) {
                JSONObject miscObject = new JSONObject();
                Iterator<Map.Entry<String, Map<String, Object>>> iter = person.misc.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Map<String, Object>> pairs = iter.next();
                    String key = pairs.getKey();
                    Object o = pairs.getValue();
                    @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;

                    JSONObject data = new JSONObject();
                    try {
                        Iterator<Map.Entry<String, Object>> iter2 = m.entrySet().iterator();
                        while (iter2.hasNext()) {
                            Map.Entry<String, Object> pairs2 = iter2.next();
                            // A value that org.json cannot hold throws JSONException, which aborts
                            // the whole account creation through onFailed before any request is
                            // made.
                            data.put(pairs2.getKey(), pairs2.getValue());
                        }
                        miscObject.put(key, data);
                    } catch (JSONException e1) {
                        mCreateAccountResponse.onFailed(ErrorLocalization.localize(mContext, ""));
                        return;
                    }
                }
                personObject.putOpt("misc", miscObject);
            }


        } catch (JSONException e) {
            Log.e(TAG, "Failed to create account JSON Object");
            mCreateAccountResponse.onFailed(ErrorLocalization.localize(mContext, ""));
            return;
        }

        // Construct credentials object
        final JSONObject credentialsObject = new JSONObject();
        try {
            CredentialsPassword cp = new CredentialsPassword();
            // credentials.misc must hold a CredentialsPassword as its first element; only that
            // element is serialized, as a one-item misc array.
            cp = ((CredentialsPassword) credentials.misc.get(0));
            JSONArray misc = new JSONArray();

            JSONObject credentialsPasswordObject = new JSONObject();
            credentialsPasswordObject.putOpt("username", cp.username);
            credentialsPasswordObject.putOpt("passwordHash", cp.passwordHash);
            credentialsPasswordObject.putOpt("hashFunctionId", cp.hashFunctionId);
            misc.put(credentialsPasswordObject);

            // The credentials document carries the credentials type and that one-item misc array.
            credentialsObject.putOpt("type", credentials.type);
            credentialsObject.putOpt("misc", misc);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to create credentials JSON Object");
            mCreateAccountResponse.onFailed(ErrorLocalization.localize(mContext, ""));
            return;
        }

        //Make request
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder.appendPath("user");
        CreateAccountResponseListener responseListener = new CreateAccountResponseListener();
        StringRequest postRequest = new StringRequest(Request.Method.POST, uriBuilder.toString(), responseListener, responseListener) {
            // Volley form-encodes these params as the POST body, so person and credentials travel
            // as JSON text in two form fields.
            protected Map<String, String> getParams()
                    throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("person", personObject.toString());
                params.put("credentials", credentialsObject.toString());
                return params;
            }
        };
        postRequest.setTag(TAG);
        // A 20 second timeout with zero retries and backoff 1 means one attempt only, so a slow
        // server never receives the create request twice.
        int socketTimeout = 20000; // milliseconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);
        Log.d(TAG, "CreateAccountRequest");
        RequestManager.getRequestQueue(mContext).add(postRequest);
    }

    /**
     * Delete the current user's account
     *
     * @param listener
     * @param reason optional reason for deleting the account
     */
    public void deleteAccount(SXAuthDeleteAccountResponse listener, final DeleteAccountReason reason) {
        // DELETE on the user path; the outcome arrives on DeleteAccountResponseListener.
        mDeleteAccountResponse = listener;
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder.appendPath("user");
        // A reason is optional; when given, its id and description become query parameters.
        if (reason != null) {
            uriBuilder.appendQueryParameter("deleteReasonId", String.valueOf(reason.id));
            uriBuilder.appendQueryParameter("deleteReasonCustom", reason.description);
        }
        String urlString = uriBuilder.toString();
        DeleteAccountResponseListener responseListener = new DeleteAccountResponseListener();
        StringRequest deleteRequest = new StringRequest(Request.Method.DELETE, urlString, responseListener, responseListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", getAuthToken(mContext));
                }
                return params;
            }
        };
        deleteRequest.setTag(TAG);
        // Same single-attempt policy as account creation, so the delete is sent only once.
        int timeout = 20000; // milliseconds
        RetryPolicy policy = new DefaultRetryPolicy(timeout, 0, 1f);
        deleteRequest.setRetryPolicy(policy);
        RequestManager.getRequestQueue(mContext).add(deleteRequest);
    }

    /**
     * Retrieve the list of predefined reasons for deleting a user account
     *
     * @param listener
     */
    public void getDeleteReasons(SXAuthDeleteReasonsResponse listener) {
        // GET user/deletereason; the list is parsed in DeleteReasonsResponseListener.
        mDeleteReasonsResponse = listener;
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder.appendPath("user");
        uriBuilder.appendPath("deletereason");
        String urlString = uriBuilder.toString();
        DeleteReasonsResponseListener responseListener = new DeleteReasonsResponseListener();
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, urlString, null, responseListener, responseListener);
        jsObjRequest.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * We would like to update our username.
     *
     * @param listener
     * @param username the new username
     * @param hashedPassword hashed password of the current user
     */
    public void updateUsername(SXAuthUpdateUserResponse listener, final String username, final String hashedPassword) {
        // PUT user/username with the new name and the caller-supplied password hash as form
        // params; the password is not hashed here, so the caller must use hashPassword with the
        // right function id.
        mUpdateUserResponse = listener;
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder.appendPath("user");
        uriBuilder.appendPath("username");
        String urlString = uriBuilder.toString();
        UpdateUserResponseListener responseListener = new UpdateUserResponseListener();
        CustomStringRequest putRequest = new CustomStringRequest(Request.Method.PUT, urlString, responseListener, responseListener) {
            // Sent as the form-encoded request body.
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("newUserName", username);
                params.put("passwordHash", hashedPassword);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", getAuthToken(mContext));
                }
                return params;
            }
        };
        putRequest.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(putRequest);
    }

    /**
     * Update a current user's password.
     *
     * @param listener
     * @param oldPassword hashed old password
     * @param newPassword hashed new password
     */
    public void updatePassword(SXAuthUpdatePasswordResponse listener, final String oldPassword, final String newPassword) {
        // PUT user/password; both arguments must already be hashed, because they are sent as
        // given.
        mUpdatePasswordResponse = listener;
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder.appendPath("user");
        uriBuilder.appendPath("password");
        String urlString = uriBuilder.toString();
        UpdatePasswordResponseListener responseListener = new UpdatePasswordResponseListener();
        CustomStringRequest putRequest = new CustomStringRequest(Request.Method.PUT, urlString, responseListener, responseListener) {
            // Sent as the form-encoded request body.
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("oldPasswordHash", oldPassword);
                params.put("newPasswordHash", newPassword);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                if (Account.isLoggedIn(mContext)) {
                    params.put("Auth-Token", getAuthToken(mContext));
                }
                return params;
            }
        };
        putRequest.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(putRequest);
    }

    /**
     * Get the hash function id for a particular username
     *
     * @param listener
     * @param username The username for which the information is requested.
     */
    public void getHashFunctionId(SXAuthHashFunctionResponse listener, final String username) {
        // Public lookup through the loyalty URL, separate from the login chain's getHashFunction;
        // results arrive on HashFunctionResponseListener.
        mHashFunctionResponse = listener;
        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        uriBuilder.appendPath("user");
        uriBuilder.appendPath("gethashfunctionid");
        uriBuilder.appendQueryParameter("userName", username);
        String urlString = uriBuilder.toString();
        HashFunctionResponseListener responseListener = new HashFunctionResponseListener();
        CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, urlString, null, responseListener, responseListener);
        jsObjRequest.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * First step of login: builds the URL by string formatting, with the username form-encoded as
     * UTF-8 and the current time in seconds added as a bare query item so every request URL
     * differs and no cached answer is reused.
     */
    private void getHashFunction() throws Resources.NotFoundException, UnsupportedEncodingException {
        // Get hash function
        //We'll add a timestamp to make sure we won't get cached results
        long timestamp = System.currentTimeMillis() / 1000;
        // Locale.US keeps the %d timestamp in ASCII digits whatever the device locale.
        Uri uriString = Uri.parse(String.format(Locale.US, "%s/auth/password/login/hashfunctionid?userName=%s&%d", Config.getInstance(mContext).SIX_AUTH_URL(), URLEncoder.encode(mUsername, "UTF-8"), timestamp));
        String urlString = uriString.toString();
        HashResponseListener responseListener = new HashResponseListener();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlString, null, responseListener, responseListener);
        jsObjRequest.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * Second step of login, called from mDelayedResponder; the hashes come from hashPassword as
     * lowercase hex and are inserted without encoding.
     */
    private void getDirectAuthToken(String passwordHash, String legacyPasswordHash) throws Resources.NotFoundException, UnsupportedEncodingException {
        // Get authToken
        //We'll add a timestamp to make sure we won't get cached results
        long timestamp = System.currentTimeMillis() / 1000;
        Uri uriString;
        // The legacy hash is sent only when the hash response named a non-zero legacy function;
        // otherwise the shorter URL is used.
        if(legacyPasswordHash!=null) {
            uriString = Uri.parse(String.format(Locale.US, "%s/auth/password/login/directauthtoken?userName=%s&passwordHash=%s&legacyPasswordHash=%s&%d",
                    Config.getInstance(mContext).SIX_AUTH_URL(), URLEncoder.encode(mUsername, "UTF-8"), passwordHash, legacyPasswordHash, timestamp));
        }
        else {
            uriString = Uri.parse(String.format(Locale.US, "%s/auth/password/login/directauthtoken?userName=%s&passwordHash=%s&%d",
                Config.getInstance(mContext).SIX_AUTH_URL(), URLEncoder.encode(mUsername, "UTF-8"), passwordHash, timestamp));
        }

        String urlString = uriString.toString();
        // TokenResponseListener stores the token or reports the failure through mResponse.
        TokenResponseListener responseListener = new TokenResponseListener();
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, urlString, null, responseListener, responseListener);
        jsObjRequest.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(jsObjRequest);
    }

    /**
     * Stores the auth token in the shared preferences
     *
     * @param context   The current context.
     * @param authToken
     */
    public static void setAuthToken(Context context, String authToken) {
        // commit writes the preference synchronously; the static cache is not touched, so a
        // non-empty cached token is still returned by getAuthToken until logout clears it.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("authtoken", authToken);
        editor.commit();
    }

    /**
     * Caches and persists the token, drops the plain credentials, then reports success; runs under
     * the instance lock.
     */
    private synchronized void storeAuthToken(String authToken) {
        mAuthToken = authToken;
        setAuthToken(mContext, authToken);
        mUsername = null;
        mPassword = null;
        onLoginComplete();
    }

    /**
     * Hook that subclasses can override to act after login; the default only notifies the login
     * callback.
     */
    protected void onLoginComplete() {
        mResponse.onUserLoggedIn();
    }

    /**
     * Loads the cached token from preferences if needed; any non-null token, even an empty string,
     * counts as logged in.
     */
    public static synchronized boolean isLoggedIn(Context context) {
        if (mAuthToken == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs.contains("authtoken")) {
                mAuthToken = prefs.getString("authtoken", null);
            }
            if (mAuthToken == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears both the static cache and the stored preference, so the next isLoggedIn reads nothing
     * and returns false.
     */
    public static synchronized void logout(Context context) {
        mAuthToken = null;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("authtoken");
        editor.commit();
    }

    /**
     * Reloads from preferences when the cache is null or empty and returns "" when nothing is
     * stored, so callers never get null.
     */
    public static synchronized String getAuthToken(Context context) {
        if (mAuthToken == null || mAuthToken.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            mAuthToken = prefs.getString("authtoken", null);
            if (mAuthToken == null) {
                return "";
            }
        }
        return mAuthToken;

    }

    /**
     * Function 1 hashes the password followed by the constant; function 2 hashes the constant,
     * then the username, then the password; any other id returns null.
     */
    public String hashPassword(String password, String username, int hashFunctionId) {
        String ret = null;
        switch (hashFunctionId) {
            case 1:
                ret = SHA256Password(password + "vendor.example");
                break;
            case 2:
                ret = SHA256Password("vendor.example" + username + password);
                break;
        }
        return ret;
    }

    /**
     * Calculates a hash string for given input string
     *
     * @param password
     * @return
     */
    private String SHA256Password(String password) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            digest.update(password.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return bytesToHexString(digest.digest());
    }

    /**
     * Masking with 0xFF turns the signed byte into 0 to 255, and single digits get a leading zero:
     * byte -1 gives "ff" and byte 10 gives "0a".
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }

        return sb.toString();
    }

    /**
     * GET auth/account/<username>/isactive under the auth URL; appendPath encodes the username as
     * one path segment.
     */
    public void isActive(String username, final IsActiveListener listener) {

        Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).SIX_AUTH_URL())).buildUpon();
        uriBuilder.appendPath("auth");
        uriBuilder.appendPath("account");
        uriBuilder.appendPath(username);
        uriBuilder.appendPath("isactive");
        String url = uriBuilder.toString();
        IsActiveResponseListener responseListener = new IsActiveResponseListener(listener);
        CustomStringRequest request = new CustomStringRequest(Request.Method.GET, url, responseListener, responseListener);
        request.setTag(TAG);
        RequestManager.getRequestQueue(mContext).add(request);

    }

    public interface IsActiveListener {
        void isActive(boolean isActive);
    }

    /**
     * Maps every outcome to a boolean, so false means inactive or unknown, including network and
     * parse errors.
     */
    protected class IsActiveResponseListener implements Response.Listener<String>, Response.ErrorListener {
        private IsActiveListener mListener;

        public IsActiveResponseListener(IsActiveListener listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mListener.isActive(false);
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject responseObject = new JSONObject(response);
                // The status field in the response body decides success; only status 200 with a
                // result.isActive value can yield true.
                if (responseObject.getInt("status") == 200) {
                    final JSONObject result = responseObject.getJSONObject("result");
                    mListener.isActive(result.getBoolean("isActive"));
                } else {
                    mListener.isActive(false);
                }
            } catch (JSONException e) {
                mListener.isActive(false);
            }
        }
    }

    /**
     * Login outcome callback; onUserLoggedIn comes from onLoginComplete after the token is stored.
     */
    public interface SXAuthResponse {
        public void onLoginFailed(String message);

        public void onUserLoggedIn();
    }

    public interface SXAuthPasswordResetResponse {
        public void onFailed(String message);

        public void onCompleted(String message);
    }

    public interface SXAuthCreateAccountResponse {
        public void onSuccessComplete(PersonModel m);

        public void onErrorComplete(PersonModel errors);

        public void onFailed(String error);
    }

    public interface SXAuthDeleteAccountResponse {
        public void onCompleted();

        public void onFailed(String message);
    }

    public interface SXAuthDeleteReasonsResponse {
        public void onCompleted(ArrayList<DeleteAccountReason> reasons);

        public void onFailed(String message);
    }

    public interface SXAuthUpdateUserResponse {
        public void onCompleted();

        public void onFailed(String message);
    }

    public interface SXAuthUpdatePasswordResponse {
        public void onCompleted();

        public void onFailed(String message);
    }

    /**
     * onCompleted receives -1 for either value the server leaves out.
     */
    public interface SXAuthHashFunctionResponse {
        public void onFailed(String message);

        public void onCompleted(int hashId, int delay);
    }

    protected class HashFunctionResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // The Volley error is turned into a message key by Utils.parseVolleyError and then
            // localized.
            mHashFunctionResponse.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // A non-200 status in the body is reported as the "Invalid Credentials" key rather
                // than the server's message.
                if (response.getInt("status") == 200) {
                    final JSONObject result = response.getJSONObject("result");
                    final int hashFunctionId = result.optInt("hashFunctionId", -1);
                    final int delay = result.optInt("delay", -1);
                    mHashFunctionResponse.onCompleted(hashFunctionId, delay);
                } else {
                    mHashFunctionResponse.onFailed(ErrorLocalization.localize(mContext, "Invalid Credentials"));
                }
            } catch (JSONException | Resources.NotFoundException e) {
                mHashFunctionResponse.onFailed(ErrorLocalization.localize(mContext, "UnknownError"));
            }
        }
    }

    protected class UpdatePasswordResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mUpdatePasswordResponse.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject responseObject = new JSONObject(response);
                // The result object is fetched but not used, yet its absence still throws, so a
                // 200 without a result is reported as ConnectionError.
                if (responseObject.getInt("status") == 200) {
                    final JSONObject result = responseObject.getJSONObject("result");
                    //INFO: We don't need result for this
                    mUpdatePasswordResponse.onCompleted();
                } else {
                    // The server's message is passed to localize as the key.
                    mUpdatePasswordResponse.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
                }
            } catch (JSONException e) {
                mUpdatePasswordResponse.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    protected class UpdateUserResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mUpdateUserResponse.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject responseObject = new JSONObject(response);
                // As with the password update, a missing result object on status 200 ends in
                // ConnectionError.
                if (responseObject.getInt("status") == 200) {
                    final JSONObject result = responseObject.getJSONObject("result");
                    //INFO: We don't need result for this
                    mUpdateUserResponse.onCompleted();
                } else {
                    mUpdateUserResponse.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
                }
            } catch (JSONException e) {
                mUpdateUserResponse.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

    protected class DeleteReasonsResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mDeleteReasonsResponse.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.getInt("status") == 200) {
                    final JSONObject result = response.getJSONObject("result");
                    // Reasons keep server order; a missing id becomes -1 and a missing description
                    // becomes "".
                    JSONArray reasonArray = result.getJSONArray("reason");
                    ArrayList<DeleteAccountReason> deleteReasonList = new ArrayList<>();
                    for (int i = 0; i < reasonArray.length(); i++) {
                        JSONObject reasonObject = reasonArray.getJSONObject(i);
                        DeleteAccountReason reason = new DeleteAccountReason();
                        reason.id = reasonObject.optInt("id", -1);
                        reason.description = reasonObject.optString("description");
                        deleteReasonList.add(reason);
                    }
                    mDeleteReasonsResponse.onCompleted(deleteReasonList);
                } else {
                    mDeleteReasonsResponse.onFailed(ErrorLocalization.localize(mContext, "Invalid Credentials"));
                }
            } catch (JSONException | Resources.NotFoundException e) {
                mDeleteReasonsResponse.onFailed(ErrorLocalization.localize(mContext, "UnknownError"));
            }
        }
    }

    protected class DeleteAccountResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mDeleteAccountResponse.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject responseObject = new JSONObject(response);
                // Only the status field is checked; the rest of the body is ignored.
                if (responseObject.getInt("status") == 200) {
                    mDeleteAccountResponse.onCompleted();
                } else {
                    mDeleteAccountResponse.onFailed(ErrorLocalization.localize(mContext, ""));
                }
            } catch (JSONException e) {
                mDeleteAccountResponse.onFailed(ErrorLocalization.localize(mContext, ""));
                Log.d(TAG, "JSONException " + e.getMessage());
            }
        }
    }

    protected class CreateAccountResponseListener implements Response.Listener<String>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mCreateAccountResponse.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONObject responseObject = new JSONObject(response);
                // result.person is required on status 200, while personErrors is optional: its
                // absence is swallowed and leads to the success path.
                if (responseObject.getInt("status") == 200) {
                    final JSONObject result = responseObject.getJSONObject("result");
                    final JSONObject personObject = result.getJSONObject("person");
                    JSONObject errorsObject = null;
                    try {
                        errorsObject = result.getJSONObject("personErrors");
                    } catch (JSONException e) {
                    }
                    // When personErrors is present, it is parsed as a PersonModel and reported via
                    // onErrorComplete instead of success.
                    if (errorsObject != null) {
                        PersonModel personErrors = PersonController.parsePersonResult(errorsObject);
                        mCreateAccountResponse.onErrorComplete(personErrors);
                    } else {
                        PersonModel person = PersonController.parsePersonResult(personObject);
                        mCreateAccountResponse.onSuccessComplete(person);
                    }

                } else {
                    mCreateAccountResponse.onFailed(ErrorLocalization.localize(mContext, ""));
                }
            } catch (JSONException e) {
                mCreateAccountResponse.onFailed(ErrorLocalization.localize(mContext, ""));
                Log.d(TAG, "JSONException " + e.getMessage());
            }
        }
    }

    protected class PasswordResetResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mPasswordResetResponse.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.getInt("status") == 200) {
                    // optString gives "" when the server sends no message.
                    final String message = response.optString("message");
                    mPasswordResetResponse.onCompleted(message);
                } else {
                    // The localized fallback covers a missing message, and the explicit empty
                    // check covers a message sent as "".
                    String message = response.optString("message", ErrorLocalization.localize(mContext, "UnknownError"));
                    if (message.equals("")) {
                        message = ErrorLocalization.localize(mContext, "UnknownError");
                    }
                    mPasswordResetResponse.onFailed(message);
                }
            } catch (JSONException e) {
                mPasswordResetResponse.onFailed(ErrorLocalization.localize(mContext, "UnknownError"));
                Log.d(TAG, "JSONException " + e.getMessage());
            }
        }
    }

    protected class TokenResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            mResponse.onLoginFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // On success the token goes to storeAuthToken, which finishes login through
                // onLoginComplete.
                if (response.getInt("status") == 200) {
                    final JSONObject result = response.getJSONObject("result");
                    final String authToken = result.getString("authToken");
                    storeAuthToken(authToken);
                } else {
                    mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "Invalid Credentials"));
                }
            } catch (JSONException e) {
                mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
                Log.d(TAG, "JSONException " + e.getMessage());
            }
        }
    }

    protected class HashResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.d(TAG, "HashResponseListener :: onErrorResponse");
            mResponse.onLoginFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, volleyError)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response.getInt("status") == 200) {
                    final JSONObject result = response.getJSONObject("result");

                    // All three ints are required; a missing one throws and the login fails as
                    // UnknownError.
                    final int delay = result.getInt("delay");
                    final int hashID = result.getInt("hashFunctionId");
                    final int legacyHashID = result.getInt("legacyHashFunctionId");

                    // Hashes with the lowercased username saved in loginUser, which matters for
                    // function 2.
                    mHashedPassword = hashPassword(mPassword, mUsername, hashID);
                    // A legacy id of 0 means no legacy hash, so getDirectAuthToken picks the
                    // shorter URL.
                    if(legacyHashID != 0){
                        mHashedLegacyPassword = hashPassword(mPassword,mUsername, legacyHashID);
                    }else{
                        mHashedLegacyPassword = null;
                    }

                    // The Handler binds to the looper of the thread that delivers Volley
                    // responses; the delay is in milliseconds plus a 50 ms margin, so a delay of
                    // 1000 runs the token request after 1050 ms.
                    mDelayHandler = new Handler();
                    mDelayHandler.postDelayed(mDelayedResponder, delay + 50);
                } else {
                    mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "Invalid Credentials"));
                }
            } catch (JSONException | Resources.NotFoundException e) {
                mResponse.onLoginFailed(ErrorLocalization.localize(mContext, "UnknownError"));
            }
        }

    }

}
