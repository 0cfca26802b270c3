/*
 * Sends cashback requests to the loyalty server through the shared Volley queue, turns the JSON
 * replies into CashbackModel objects or plain values, and hands them to caller-supplied callback
 * interfaces. Each public request method builds its URL from the configured loyalty base URL plus
 * "cashback" path segments, adds an Auth-Token header only while the account is logged in, and
 * tags the request with this controller so stop() can cancel it. A matching inner listener handles
 * both transport errors and replies; a reply counts as success only when its body's "status" is
 * 200, otherwise its "message" is localized and passed to onFailed. Loading the list also records
 * the ids of available cashbacks with MenuCountItemHelper and broadcasts "updateMenu".
 */
package com.evvorix.loyaltyapp.cashback.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.cashback.model.CashbackModel;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashbackController {
  public static final String TAG = CashbackController.class.getSimpleName();
  /**
   * Used for config, auth, the request queue and error localization, including by the non-static
   * inner listener classes below.
   */
  private Context mContext;

  public CashbackController(Context context) {
    mContext = context;
  }

  /**
   * Every request made here is tagged with this instance, so this cancels only this controller's
   * pending requests; Volley then skips their callbacks, so listeners get neither onCompleted nor
   * onFailed.
   */
  public void stop() {
    RequestManager.getRequestQueue(mContext).cancelAll(this);
  }

  public interface CashbacksListener {
    void onCompleted(ArrayList<CashbackModel> cashbacks);

    void onFailed(String reason);
  }

  /**
   * Issues GET <base>/cashback; the reply goes through CashbacksResponseListener, which filters
   * the list and updates the menu count before calling the listener.
   */
  public void getCashbacks(CashbacksListener listener) {
    // LOYALTY_URL is used as a format pattern whose placeholder receives LOYALTY_VERSION, and the
    // result is the base that path segments are appended to.
    Uri.Builder uriBuilder =
        Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(),
            Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
    uriBuilder.appendPath("cashback");
    String url = uriBuilder.toString();
    // One object serves as both the success and the error listener, so each request reports
    // through exactly one of its two callbacks.
    CashbacksResponseListener responseListener = new CashbacksResponseListener(listener);
    CustomStringRequest getRequest =
        new CustomStringRequest(Request.Method.GET, url, responseListener, responseListener) {

          // Volley asks for headers when the request is sent, so the login check reflects that
          // moment; when logged out the request still goes out, just without Auth-Token.
          @Override
          public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> params = new HashMap<>();
            if (Account.isLoggedIn(mContext)) {
              params.put("Auth-Token", SXAuth.getAuthToken(mContext));
            }
            return params;
          }
        };

    // The tag is what lets stop() find and cancel this request.
    getRequest.setTag(this);
    RequestManager.getRequestQueue(mContext).add(getRequest);
  }

  public interface CashbackListener {
    void onCompleted(CashbackModel cashback);

    void onFailed(String reason);
  }

  /**
   * Issues GET <base>/cashback/{cashbackId}; appendPath encodes the id, so a '/' inside it stays
   * one segment instead of adding a path level.
   */
  public void getCashback(final String cashbackId, CashbackListener listener) {
    Uri.Builder uriBuilder =
        Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(),
            Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
    uriBuilder.appendPath("cashback");
    uriBuilder.appendPath(cashbackId);
    String url = uriBuilder.toString();
    CashbackResponseListener responseListener = new CashbackResponseListener(listener);
    CustomStringRequest getRequest =
        new CustomStringRequest(Request.Method.GET, url, responseListener, responseListener) {

          @Override
          public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> params = new HashMap<>();
            if (Account.isLoggedIn(mContext)) {
              params.put("Auth-Token", SXAuth.getAuthToken(mContext));
            }
            return params;
          }
        };

    getRequest.setTag(this);
    RequestManager.getRequestQueue(mContext).add(getRequest);
  }

  /**
   * Receives the fields from a prepare reply; missing fields arrive as empty strings or an amount
   * of 0.
   */
  public interface PrepareListener {
    void onCompleted(String cashbackState, String uppcState, int amount, String units);

    void onFailed(String reason);
  }

  public interface AmountListener {
    void onCompleted(boolean isAvailable);

    void onFailed(String reason);
  }

  public interface ParticipateListener {
    void onCompleted(String cashbackState, int availableCashback, String name, String iban);

    void onFailed(String reason);
  }

  /**
   * Issues POST <base>/cashback/{id}/prepare; the id travels both in the path and in the form
   * body.
   */
  public void prepare(final String id, final boolean isPersonal, final String cashbackCode,
      PrepareListener listener) {
    Uri.Builder uriBuilder =
        Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(),
            Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
    uriBuilder.appendPath("cashback");
    uriBuilder.appendPath(id);
    uriBuilder.appendPath("prepare");
    String url = uriBuilder.toString();
    PrepareResponseListener responseListener = new PrepareResponseListener(listener);
    CustomStringRequest postRequest =
        new CustomStringRequest(Request.Method.POST, url, responseListener, responseListener) {

          @Override
          public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> params = new HashMap<>();
            if (Account.isLoggedIn(mContext)) {
              params.put("Auth-Token", SXAuth.getAuthToken(mContext));
            }
            return params;
          }

          // Volley form-encodes these pairs as the POST body; the boolean is sent as the text
          // "true" or "false".
          @Override
          protected Map<String, String> getParams() throws AuthFailureError {
            Map<String, String> params = new HashMap<>();
            params.put("id", id);
            params.put("isPersonal", String.valueOf(isPersonal));
            params.put("cashbackCode", cashbackCode);
            return params;
          }
        };

    postRequest.setTag(this);
    RequestManager.getRequestQueue(mContext).add(postRequest);
  }

  /**
   * Issues POST <base>/cashback/{cashbackId}/amount and reports only whether the server accepted
   * the amount.
   */
  public void setAmount(final String cashbackId, final boolean isPersonal,
      final String cashbackCode, final int amount, AmountListener listener) {
    Uri.Builder uriBuilder =
        Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(),
            Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
    uriBuilder.appendPath("cashback");
    uriBuilder.appendPath(cashbackId);
    uriBuilder.appendPath("amount");
    String url = uriBuilder.toString();
    AmountResponseListener responseListener = new AmountResponseListener(listener);
    CustomStringRequest postRequest =
        new CustomStringRequest(Request.Method.POST, url, responseListener, responseListener) {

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
            params.put("id", cashbackId);
            params.put("isPersonal", String.valueOf(isPersonal));
            params.put("cashbackCode", cashbackCode);
            // The int is sent as its decimal text, so 250 becomes "250".
            params.put("amount", String.valueOf(amount));
            return params;
          }
        };

    postRequest.setTag(this);
    RequestManager.getRequestQueue(mContext).add(postRequest);
  }

  /**
   * Issues POST <base>/cashback/{id}/participate with the same three form fields as prepare().
   */
  public void participate(final String id, final boolean isPersonal, final String cashbackCode,
      ParticipateListener listener) {
    Uri.Builder uriBuilder =
        Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(),
            Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
    uriBuilder.appendPath("cashback");
    uriBuilder.appendPath(id);
    uriBuilder.appendPath("participate");
    String url = uriBuilder.toString();
    ParticipateResponseListener responseListener = new ParticipateResponseListener(listener);
    CustomStringRequest postRequest =
        new CustomStringRequest(Request.Method.POST, url, responseListener, responseListener) {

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
            params.put("id", id);
            params.put("isPersonal", String.valueOf(isPersonal));
            params.put("cashbackCode", cashbackCode);
            return params;
          }
        };

    postRequest.setTag(this);
    RequestManager.getRequestQueue(mContext).add(postRequest);
  }

  /**
   * Handles the list reply and keeps a reference to the caller's callback until Volley delivers.
   */
  protected class CashbacksResponseListener implements Response.Listener<String>,
      Response.ErrorListener {

    private CashbacksListener listener;

    public CashbacksResponseListener(CashbacksListener listener) {
      this.listener = listener;
    }

    /**
     * Transport and HTTP errors are reduced by Utils.parseVolleyError to a key that
     * ErrorLocalization turns into user text.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
      listener.onFailed(ErrorLocalization.localize(mContext,
          Utils.parseVolleyError(mContext, error)));
    }

    @Override
    public void onResponse(String response) {
      // Malformed JSON, a missing "status", "result" or "cashback" field, or a bad offline date
      // (rethrown as JSONException by parseCashbackItem) all end in the localized
      // "ConnectionError".
      try {
        JSONObject responseObject = new JSONObject(response);
        // This is the status inside the JSON body, checked separately from the HTTP code Volley
        // already accepted.
        if (responseObject.getInt("status") == 200) {
          JSONArray cashbackArray =
              responseObject.getJSONObject("result").getJSONArray("cashback");
          ArrayList<CashbackModel> cashbackList = parseCashbackList(cashbackArray);
          // Collects ids whose state is exactly "available" (case-sensitive); items with
          // amountOption "answerAmount" were already dropped by parseCashbackList and are never
          // counted.
          ArrayList<String> idList = new ArrayList<>();
          for (CashbackModel cashbackModel : cashbackList) {
            if (cashbackModel.getState().equals("available")) {
              idList.add(cashbackModel.getId());
            }
          }

          // The seen-item record is updated before the broadcast so that menu receivers reacting
          // to "updateMenu" can read the new ids.
          MenuCountItemHelper.updateSeenItems(mContext, MenuCountItemHelper.CASHBACK, idList);

          LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("updateMenu"));
          listener.onCompleted(cashbackList);
        } else {
          // getString throws when "message" is absent, which lands in the catch and reports
          // "ConnectionError" instead.
          listener.onFailed(ErrorLocalization.localize(mContext,
              responseObject.getString("message")));
        }
      } catch (JSONException e) {
        listener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
      }
    }
  }

  /**
   * Handles a single-item reply; unlike the list handler it neither filters by amountOption nor
   * touches the menu count.
   */
  protected class CashbackResponseListener implements Response.Listener<String>,
      Response.ErrorListener {

    private CashbackListener listener;

    public CashbackResponseListener(CashbackListener listener) {
      this.listener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
      listener.onFailed(ErrorLocalization.localize(mContext,
          Utils.parseVolleyError(mContext, error)));
    }

    @Override
    public void onResponse(String response) {
      try {
        JSONObject responseObject = new JSONObject(response);
        if (responseObject.getInt("status") == 200) {
          JSONObject cashbackObject =
              responseObject.getJSONObject("result").getJSONObject("cashback");
          CashbackModel cashback = parseCashbackItem(cashbackObject);
          listener.onCompleted(cashback);
        } else {
          listener.onFailed(ErrorLocalization.localize(mContext,
              responseObject.getString("message")));
        }
      } catch (JSONException e) {
        listener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
      }
    }
  }

  /**
   * Handles the prepare reply, reading flat fields from "result" rather than a nested cashback
   * object.
   */
  protected class PrepareResponseListener implements Response.Listener<String>,
      Response.ErrorListener {

    private PrepareListener listener;

    public PrepareResponseListener(PrepareListener listener) {
      this.listener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
      listener.onFailed(ErrorLocalization.localize(mContext,
          Utils.parseVolleyError(mContext, error)));
    }

    @Override
    public void onResponse(String response) {
      try {
        JSONObject responseObject = new JSONObject(response);
        if (responseObject.getInt("status") == 200) {
          JSONObject cashbackObject = responseObject.getJSONObject("result");
          // optString yields "" for a missing field and optInt falls back to 0; note the amount is
          // read from "value", not "amount".
          String cashbackState = cashbackObject.optString("cashbackState");
          String uppcState = cashbackObject.optString("uppcState");
          int amount = cashbackObject.optInt("value", 0);
          String units = cashbackObject.optString("units");
          listener.onCompleted(cashbackState, uppcState, amount, units);
        } else {
          listener.onFailed(ErrorLocalization.localize(mContext,
              responseObject.getString("message")));
        }
      } catch (JSONException e) {
        listener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
      }
    }
  }

  /**
   * Handles the amount check reply.
   */
  protected class AmountResponseListener implements Response.Listener<String>,
      Response.ErrorListener {

    private AmountListener listener;

    public AmountResponseListener(AmountListener listener) {
      this.listener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
      listener.onFailed(ErrorLocalization.localize(mContext,
          Utils.parseVolleyError(mContext, error)));

    }

    @Override
    public void onResponse(String response) {
      try {
        JSONObject responseObject = new JSONObject(response);
        if (responseObject.getInt("status") == 200) {
          JSONObject mCashbackResponse = responseObject.getJSONObject("result");
          // A missing or non-boolean "isValidAmount" is reported as not available, so the caller
          // sees false rather than a failure.
          boolean isAvailable = mCashbackResponse.optBoolean("isValidAmount", false);
          listener.onCompleted(isAvailable);
        } else {
          listener.onFailed(ErrorLocalization.localize(mContext,
              responseObject.getString("message")));
        }
      } catch (JSONException e) {
        listener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
      }
    }
  }

  /**
   * Handles the participate reply, which may carry bank details.
   */
  protected class ParticipateResponseListener implements Response.Listener<String>,
      Response.ErrorListener {

    private ParticipateListener listener;

    public ParticipateResponseListener(ParticipateListener listener) {
      this.listener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
      listener.onFailed(ErrorLocalization.localize(mContext,
          Utils.parseVolleyError(mContext, error)));
    }

    @Override
    public void onResponse(String response) {
      try {
        JSONObject responseObject = new JSONObject(response);
        if (responseObject.getInt("status") == 200) {
          JSONObject mCashbackResponse = responseObject.getJSONObject("result");
          String cashbackState = mCashbackResponse.optString("cashbackState");
          // The available amount comes from "amount" and defaults to 0 when absent.
          int avaliableCashback = mCashbackResponse.optInt("amount", 0);
          String name = "";
          String iban = "";
          // Bank details are optional; without an "iban" object both name and iban stay empty
          // strings, while an "iban" value that is not an object throws and goes to the catch.
          if (mCashbackResponse.has("iban")) {
            JSONObject data = mCashbackResponse.getJSONObject("iban");
            name = data.optString("name");
            iban = data.optString("iban");
          }
          listener.onCompleted(cashbackState, avaliableCashback, name, iban);
        } else {
          listener.onFailed(ErrorLocalization.localize(mContext,
              responseObject.getString("message")));
        }
      } catch (JSONException e) {
        // This handler's parse failures localize a different key than the other handlers'
        // "ConnectionError".
        listener.onFailed(ErrorLocalization.localize(mContext, "An unknown error occured"));
      }
    }
  }

  /**
   * Returns an empty list for a null array; any item that fails to parse aborts the whole list
   * with the exception. With three items, one having amountOption "answerAmount", two are returned
   * in their original order.
   */
  public ArrayList<CashbackModel> parseCashbackList(JSONArray cashbackArray) throws JSONException {
    ArrayList<CashbackModel> cashbacks = new ArrayList<>();

    if (cashbackArray != null) {
      for (int i = 0; i < cashbackArray.length(); i++) {
        JSONObject cashbackObject = cashbackArray.getJSONObject(i);
        CashbackModel cashbackItem = parseCashbackItem(cashbackObject);
        if (!cashbackItem.getAmountOption().equals("answerAmount")) {
          cashbacks.add(cashbackItem);
        }
      }
    }
    return cashbacks;
  }

  /**
   * Every field is optional with a default except "offline": getString throws JSONException when
   * it is missing, and unparsable text is rethrown as JSONException carrying the raw value so
   * callers handle one exception type.
   */
  public CashbackModel parseCashbackItem(JSONObject cashbackObject) throws JSONException {
    // id and cashbackId are both read from the same "id" key, so the model always gets two equal
    // values.
    String id = cashbackObject.optString("id");
    String cashbackId = cashbackObject.optString("id");
    String title = cashbackObject.optString("title");
    String description = cashbackObject.optString("description");
    boolean isPersonal = cashbackObject.optBoolean("isPersonal", false);
    String platform = cashbackObject.optString("platform");
    String thumbImage = cashbackObject.optString("thumbImage");
    String state = cashbackObject.optString("state");
    // Expects a date, a space and a 24-hour time to the second; a new formatter is built per item,
    // so calls do not share formatter state.
    SimpleDateFormat simpleDateFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("NL-nl"));
    Date offline = null;
    try {
      offline = simpleDateFormat.parse(cashbackObject.getString("offline"));
    } catch (ParseException e) {
      throw new JSONException(String.format("invalid offline date format : value = %s",
          cashbackObject.getString("offline")));
    }
    // parseCashbackList compares this against "answerAmount" to decide whether the item is listed;
    // a missing value yields "", which keeps the item.
    String amountOption = cashbackObject.optString("amountOption");
    // Defaults to 0 when the field is absent or not numeric.
    int amount = cashbackObject.optInt("amount", 0);
    String actionImage = cashbackObject.optString("actionImage");
    String terms = cashbackObject.optString("terms");
    String termsUrl = cashbackObject.optString("termsUrl");
    return new CashbackModel(id, cashbackId, title, description, isPersonal, platform,
        thumbImage, state, offline, amountOption, amount, actionImage, terms, termsUrl);
  }
}
