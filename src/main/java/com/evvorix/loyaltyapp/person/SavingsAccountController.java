/*
 * Reads the user's savings account and redeems codes against the loyalty server's savingsaccount
 * endpoints. Each call first checks login state and whether the savings account module is switched
 * on, and reports problems through the shared onFailed and onModuleNotActive callbacks. Each call
 * stores its listener in a field that the matching inner response class reads when the reply
 * arrives. On every successful reply, the balance is written as the POINTS menu count before the
 * listener is called. Requests carry a single static tag, so stop() cancels them.
 */
package com.evvorix.loyaltyapp.person;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.lastdlib.Modules;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Savings account controller class that uses {@link CustomJsonObjectRequest} and {@link CustomStringRequest} to do the following:
 *
 * * get saving account's information from laDL server
 * * use a code on the savings account
 */
public class SavingsAccountController {
    /**
     * The first path segment for both endpoints: savingsaccount for reading and
     * savingsaccount/uppcdeposit for codes.
     */
    private final static String MODULE = "savingsaccount";
    public interface SavingsAccountListener extends ISavingsAccountModuleListener {

        /**
         * Called when savings account's information is successfully returned from laDL server
         *
         * @param SavingsAccount savings account instance
         */
        void onCompleted(SavingsAccountModel SavingsAccount);

    }

    public interface UseCodeListener extends ISavingsAccountModuleListener {

        /**
         *
         * Called when using code request is completed
         *
         * @param success success flag of the UPPC result
         * @param balance person's current savings account balance
         * @param message a message which is obtained from laDL server
         * @param misc holding miscellaneous key-value extra parameters
         */
        void onCompleted(boolean success,int balance,String message,JSONObject misc);
    }

    /**
     * Holds the failure callbacks that both public listeners share, so
     * savingsAccountModuleIsNotActive can accept either listener.
     */
    private interface ISavingsAccountModuleListener {
        void onFailed(String message);

        void onModuleNotActive(String message);
    }

    /**
     * Also used as the request tag. It is one static String shared by every instance, so stop() on
     * any controller cancels the pending requests of all of them.
     */
    private static final String TAG = SavingsAccountController.class.getSimpleName();

    protected Context mContext;

    protected SavingsAccountListener mGetSavingsAccountListener;
    protected UseCodeListener mUseCodeListener;

    public SavingsAccountController(Context context) {
        mContext = context;
    }

    public void stop() {
        RequestManager.getRequestQueue(mContext).cancelAll(TAG);
    }

    public void getSavingsAccount(SavingsAccountListener listener) {

        // When the module is off, the listener is not stored in the field; it gets
        // onModuleNotActive at once and no request is sent.
        if(Modules.getInstance(mContext).SAVINGS_ACCOUNT()) {
        mGetSavingsAccountListener = listener;

        Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
        builder.appendPath(MODULE);
        String url = builder.build().toString();

        if (!Account.isLoggedIn(mContext)) {
            Log.e(TAG, "Tried to get a savings account while the user is not logged in");
            // Being logged out is reported through onFailed with the localized "NotLoggedIn" key,
            // not through a separate callback.
            mGetSavingsAccountListener.onFailed(ErrorLocalization.localize(mContext, "NotLoggedIn"));
        } else {
            GetSavingsAccountResponeListener responseListener = new GetSavingsAccountResponeListener();

            CustomJsonObjectRequest request = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // The token is looked up when Volley builds the headers, not when
                    // getSavingsAccount is called.
                    params.put("Auth-Token", Account.getAuthToken(mContext));
                    return params;
                }
            };
            request.setTag(TAG);
            RequestManager.getRequestQueue(mContext).add(request);
        }
    }
    else
        savingsAccountModuleIsNotActive(listener);
}
    private void savingsAccountModuleIsNotActive(final ISavingsAccountModuleListener listener) {
        // The message names the class, for example "SavingsAccountController : module is not
        // active".
        listener.onModuleNotActive(String.format("%s : %s", SavingsAccountController.class.getSimpleName(),"module is not active"));
    }

    public void useCode(final String code,UseCodeListener listener)
    {
        mUseCodeListener=listener;

        // The checks run in a fixed order: login, then module, then empty code. A logged-out user
        // therefore gets NotLoggedIn even when the module is off.
        if (!Account.isLoggedIn(mContext)) {
            mUseCodeListener.onFailed(ErrorLocalization.localize(mContext, "NotLoggedIn"));
        } else if(!Modules.getInstance(mContext).SAVINGS_ACCOUNT()) {
            savingsAccountModuleIsNotActive(mUseCodeListener);
        } else if (code.length() == 0) {
            // An empty code finishes at once with success false, balance 0, an empty message and
            // null misc. That 0 is not the user's real balance.
            mUseCodeListener.onCompleted(false, 0, "",null);
        } else {
            Uri.Builder builder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
            builder.appendPath(MODULE);
            builder.appendPath("uppcdeposit");

            UseCodeResponeListener responseListener = new UseCodeResponeListener();

            CustomStringRequest request = new CustomStringRequest(Request.Method.PUT, builder.toString(), responseListener, responseListener) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    // The code is sent as the form parameter "code".
                    params.put("code", ""+code);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // In this request the token comes from SXAuth.getAuthToken, whereas
                    // getSavingsAccount reads it from Account.
                    params.put("Auth-Token", SXAuth.getAuthToken(mContext));
                    return params;
                }
            };
            request.setTag(TAG);
            RequestManager.getRequestQueue(mContext).add(request);
        }
    }

    /**
     * Parses {@link SavingsAccountModel} from jsonObject
     *
     * @param jsonObject
     * @return A new SavingAccountModel Instance
     * @throws JSONException
     */
    protected SavingsAccountModel parseSavingsAccount(JSONObject jsonObject) throws JSONException {
        // Both "id" and "balance" are required; a missing key or a balance that is not numeric
        // throws JSONException, which the listeners report as "ConnectionError".
        String id = jsonObject.getString("id");
        int balance = jsonObject.getInt("balance");
        SavingsAccountModel savingsAccount = new SavingsAccountModel(id, balance);
        return savingsAccount;
    }

    /**
     * Called after a request is completed
     */
    protected class GetSavingsAccountResponeListener implements Response.Listener<JSONObject>, Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Every Volley error, including 401, is passed to onFailed; this controller has no
            // separate login-required callback.
            mGetSavingsAccountListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
        }

        @Override
        public void onResponse(JSONObject response) {
            try {
                int status = response.getInt("status");
                if (status == 200) {
                    JSONObject result = response.getJSONObject("result");
                    JSONObject savingsAccountObj = result.getJSONObject("savingsAccount");
                    SavingsAccountModel savingsAccount = parseSavingsAccount(savingsAccountObj);
                    // The badge count is updated before onCompleted, so it already shows the new
                    // balance when the listener runs.
                    MenuCountItemHelper.putCount(mContext, MenuCountItemHelper.POINTS, savingsAccount.getBalance());
                    mGetSavingsAccountListener.onCompleted(savingsAccount);
                } else {
                    mGetSavingsAccountListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
                // A malformed reply is reported with the "ConnectionError" key rather than the
                // server's message.
                mGetSavingsAccountListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }
        }
    }

protected class UseCodeResponeListener implements Response.Listener<String>,Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {
        mUseCodeListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
    }

    @Override
    public void onResponse(String response) {
        try {

            JSONObject responseData = new JSONObject(response);
            int status = responseData.getInt("status");
            if (status == 200) {
                JSONObject resultObj=responseData.getJSONObject("result");
                JSONObject savingsAccountObj = resultObj.getJSONObject("savingsAccount");

                SavingsAccountModel savingsAccount=parseSavingsAccount(savingsAccountObj);

                // UPPCResult holds the redemption outcome; optJSONObject returns null when "misc"
                // is missing or is not an object, so listeners must handle a null misc.
                JSONObject uppcResultObj=resultObj.getJSONObject("UPPCResult");

                boolean success = uppcResultObj.getBoolean("success");
                // The balance reported comes from the returned savingsAccount, not from
                // UPPCResult.
                int balance = savingsAccount.getBalance();
                String message= uppcResultObj.getString("message");
                JSONObject misc = uppcResultObj.optJSONObject("misc");
                // The menu count is refreshed even when success is false, because the server still
                // sends the current balance.
                MenuCountItemHelper.putCount(mContext, MenuCountItemHelper.POINTS, savingsAccount.getBalance());
                mUseCodeListener.onCompleted(success,balance,message,misc);
            } else {
                mUseCodeListener.onFailed(ErrorLocalization.localize(mContext, responseData.getString("message")));
            }
        } catch (JSONException e) {
            mUseCodeListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
        }
    }
}
}
