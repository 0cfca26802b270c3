/*
 * Builds authenticated Volley requests to the loyalty server's person/iban endpoint: getIban reads
 * the stored IBAN with a GET, and updateIban sends a new IBAN and account holder name with a PUT.
 * Each call stores its listener in a field, and the inner response class for that call reads the
 * field when the reply arrives, so the listener from the most recent call gets the result. Server
 * replies are sorted into separate callbacks such as login required, not set, invalid input, used
 * before and too fast. All requests are tagged with the controller instance so that stop() can
 * cancel them.
 */
package com.evvorix.loyaltyapp.person;

import android.content.Context;
import android.net.Uri;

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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IbanController {
    public static final String TAG = IbanController.class.getSimpleName();

    private Context mContext;
    private UpdateIbanInterface mUpdateIbanListener;
    private GetIbanInterface mGetIbanListener;

    public interface GetIbanInterface {
        void onCompleted(IbanModel iban);
        void onFailed(String message);
        void onRequireLogin();
        void onNotSet();
    }

    /**
     * The context is used to reach the request queue, Config, Account and ErrorLocalization for
     * every request.
     */
    public IbanController(Context context) {
        mContext = context;
    }

    public void stop()
    {
        // Cancels only requests whose tag is this controller instance, so requests from other
        // controllers on the same queue keep running.
        RequestManager.getRequestQueue(mContext).cancelAll(this);
    }

    public void getIban(GetIbanInterface listener) {
        mGetIbanListener = listener;

        // The base URL is the LOYALTY_URL template filled in with LOYALTY_VERSION through
        // String.format, and then the person and iban path segments are appended.
        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        builder.appendPath("person");
        builder.appendPath("iban");
        String url = builder.build().toString();

        // When the user is logged out, onRequireLogin is called at once and no request is queued.
        if (!Account.isLoggedIn(mContext)) {
            mGetIbanListener.onRequireLogin();
        } else {
            // The token is read once, at call time, and made final so the anonymous request class
            // can add it as the Auth-Token header.
            final String authToken = Account.getAuthToken(mContext);
            GetIbanResponse responseListener = new GetIbanResponse();

            // A GET with a null body; the same GetIbanResponse object is passed as both the
            // success listener and the error listener.
            CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Auth-Token", authToken);
                    return headers;
                }
            };

            request.setTag(this);
            RequestManager.getRequestQueue(mContext).add(request);
        }
    }

    /**
     * Follows the same order as getIban, but the login check comes before the URL is built, and
     * the reply comes back as a raw String rather than a parsed JSONObject.
     */
    public void updateIban(final String iban, final String name, UpdateIbanInterface listener) {

        mUpdateIbanListener = listener;

        if (!Account.isLoggedIn(mContext)) {
            mUpdateIbanListener.onRequireLogin();
        } else {

            Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
            builder.appendPath("person");
            builder.appendPath("iban");

            // The body object has the form {"iban": iban, "name": name}.
            final JSONObject ibanJsonObject = new JSONObject();
            try {
                ibanJsonObject.put("iban", iban);
                ibanJsonObject.put("name", name);
            } catch (JSONException e) {
                // Unlikely to happen
            }

            String url = builder.build().toString();
            final String authToken = Account.getAuthToken(mContext);
            UpdateIbanResponse responseListener = new UpdateIbanResponse();

            CustomStringRequest request = new CustomStringRequest(Request.Method.PUT, url, responseListener, responseListener) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // The whole JSON text is sent as the value of a single form parameter named
                    // "iban", for example iban={"iban":"<iban>","name":"<name>"}.
                    params.put("iban",ibanJsonObject.toString());
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Auth-Token", authToken);
                    return headers;
                }
            };

            request.setTag(this);
            RequestManager.getRequestQueue(mContext).add(request);
        }

    }

    /**
     * Both keys are required: getString throws JSONException when either is missing, and
     * UpdateIbanResponse reports that as "Fatal Error".
     */
    public static IbanModel parseIban(JSONObject ibanObject) throws JSONException {

        String iban = ibanObject.getString("iban");
        String name = ibanObject.getString("name");

        IbanModel ibanModel = new IbanModel(iban, name);
        return ibanModel;
    }


    protected class GetIbanResponse implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            // An HTTP 401 means the session is no longer valid. Any other error, including one
            // with no networkResponse such as a timeout, is passed to onFailed with a localized
            // message.
            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                mGetIbanListener.onRequireLogin();
            } else  {
                mGetIbanListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
            }
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                // The server puts its own status code in the body, so a reply with HTTP success
                // but a body status other than 200 still ends in onFailed with the server's
                // message.
                int status = response.getInt("status");

                if (status == 200) {

                    JSONObject result = response.getJSONObject("result");

                    IbanModel ibanModel = new IbanModel();

                    // A missing iban object or missing fields here mean no IBAN is stored yet, so
                    // onNotSet is called instead of onFailed. A missing "result" object, by
                    // contrast, reaches the outer catch and is reported as "Fatal Error".
                    try {
                        JSONObject ibanObj = result.getJSONObject("iban");
                        ibanModel.setIBAN(ibanObj.getString("iban"));
                        ibanModel.setName(ibanObj.getString("name"));
                    } catch (JSONException e) {
                        mGetIbanListener.onNotSet();
                        return;
                    }

                    mGetIbanListener.onCompleted(ibanModel);
                } else {
                    mGetIbanListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                mGetIbanListener.onFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
            }
        }
    }

    public interface UpdateIbanInterface {
        void onCompleted(IbanModel iban);

        void onFailed(String message);

        /**
         * The two flags say which of the submitted fields the server rejected; both can be true.
         */
        void onInvalidIban(boolean invalidName, boolean invalidIban);

        void onRequireLogin();

        void onIbanUpdatedTooFast();

        void onIbanUsedBefore();
    }

    protected class UpdateIbanResponse implements Response.Listener<String>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {

            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                mUpdateIbanListener.onRequireLogin();
            } else if (error.networkResponse != null && error.networkResponse.statusCode == 400 && Utils.parseVolleyError(mContext, error).equals("Invalid \"iban\" parameter")) {

                boolean invalidName = false;
                boolean invalidIban = false;

                try {
                    // The raw body is decoded as UTF-8 and then read as result.ibanErrors. A key
                    // that is present marks that field as invalid, so ibanErrors {"name": ...}
                    // gives onInvalidIban(true, false).
                    String errorString = new String(error.networkResponse.data, "utf-8");
                    JSONObject object = new JSONObject(errorString);

                    JSONObject ibanErrors = object.getJSONObject("result").getJSONObject("ibanErrors");
                    invalidName = ibanErrors.has("name");
                    invalidIban = ibanErrors.has("iban");
                } catch (JSONException | UnsupportedEncodingException e) {
                    // The early return stops onInvalidIban from being called with both flags still
                    // false after a parse failure.
                    mUpdateIbanListener.onFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
                    return;
                }

                mUpdateIbanListener.onInvalidIban(invalidName, invalidIban);
            } else if (error.networkResponse != null && error.networkResponse.statusCode == 409) {
                // An HTTP 409 is mapped to onIbanUsedBefore, and an HTTP 429 to
                // onIbanUpdatedTooFast.
                mUpdateIbanListener.onIbanUsedBefore();
            } else if (error.networkResponse != null && error.networkResponse.statusCode == 429) {
                mUpdateIbanListener.onIbanUpdatedTooFast();
            } else {
                mUpdateIbanListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
            }
        }

        @Override
        public void onResponse(String response) {
            try {
                // A CustomStringRequest returns the body unparsed, so it is turned into JSON here
                // before the status is checked.
                JSONObject obj = new JSONObject(response);
                int status = obj.getInt("status");

                if (status == 200) {
                    // The saved IBAN is read back from result.iban through parseIban, so the
                    // listener receives the values as the server stored them.
                    JSONObject ibanObject = obj.getJSONObject("result").getJSONObject("iban");

                    IbanModel iban = parseIban(ibanObject);
                    mUpdateIbanListener.onCompleted(iban);
                } else {
                    mUpdateIbanListener.onFailed(ErrorLocalization.localize(mContext, obj.getString("message")));
                }
            } catch (JSONException e) {
                mUpdateIbanListener.onFailed(ErrorLocalization.localize(mContext, "Fatal Error"));
            }
        }
    }
}
