/*
 * Fetches payment data for a shop order from the shop web service with Volley and hands the parsed
 * result to a listener supplied by the caller. Each fetch method builds a URL under
 * order/{orderId}/payment and attaches the Auth-Token header. It then tags the request with this
 * controller, expires any cached copy and queues it. The matching inner response listener reads
 * the JSON envelope. Status 200 becomes a PaymentMethodModel; any other status, a network error or
 * a parse failure becomes a localized error string.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentController {
	private static final String TAG = "OrderController";
	protected Context mContext;
	/**
	 * Read by GetPaymentsResponseListener when the reply arrives rather than captured per request,
	 * so calling getPayments again before the first reply comes back sends both results to the
	 * newer listener.
	 */
	protected GetPaymentsListener mGetPaymentsListener;
	protected GetPaymentMethodListener mGetPaymentMethodListener;
	
    public PaymentController(Context context) {
    	mContext = context;
	}
	
	/**
	 * Cancels every queued or running request tagged with this controller; Volley then delivers no
	 * callback for them, so neither listener hears about a cancelled fetch.
	 */
	public void stop() {
    	RequestManager.getRequestQueue(mContext).cancelAll(this);
	}
	
	/**
	 * Get payments model
	 */
	public void getPayments(String orderId, GetPaymentsListener listener) {
		mGetPaymentsListener = listener;

		// SHOP_URL is used as a format pattern filled with SHOP_VERSION, and appendPath encodes
		// each segment, so orderId "42" yields the base URL followed by /order/42/payment.
		Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
		uriBuilder.appendPath("order");
		uriBuilder.appendPath(orderId);
		uriBuilder.appendPath("payment");
    	String url = uriBuilder.build().toString();
    	
    	GetPaymentsResponseListener responseListener = new GetPaymentsResponseListener();
		// The same object serves as success and error listener, so one of its two callbacks
		// reports the outcome.
		final CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
				Request.Method.GET, url, null, responseListener, responseListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Auth-Token", SXAuth.getAuthToken(mContext));
				return params;
			}
		};
		jsObjRequest.setTag(this);
    	// Fully expiring the cache entry for this URL makes Volley go to the network instead of
    	// returning a stored payment state.
    	RequestManager.getRequestQueue(mContext).getCache().invalidate(jsObjRequest.getCacheKey(), true);
    	RequestManager.getRequestQueue(mContext).add(jsObjRequest);
	}

	/**
	 *  Get payment method comprehensive model
	 */
	public void getPaymentMethod(String paymentMethod, String orderId, GetPaymentMethodListener listener) {
		mGetPaymentMethodListener = listener;

		Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION())).buildUpon();
		uriBuilder.appendPath("order");
		uriBuilder.appendPath(orderId);
		uriBuilder.appendPath("payment");
		// Adds the method as a fourth segment, so method "card" and order "42" give
		// .../order/42/payment/card.
		uriBuilder.appendPath(paymentMethod);
    	String url = uriBuilder.build().toString();
    	
    	GetPaymentMethodResponseListener responseListener = new GetPaymentMethodResponseListener();
		final CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(
				Request.Method.GET, url, null, responseListener, responseListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Auth-Token", SXAuth.getAuthToken(mContext));
				return params;
			}
		};
		jsObjRequest.setTag(this);
    	RequestManager.getRequestQueue(mContext).getCache().invalidate(jsObjRequest.getCacheKey(), true);
    	RequestManager.getRequestQueue(mContext).add(jsObjRequest);

	}

	/**
	 * Turns the method detail reply into a PaymentMethodModel. result, method, payment and
	 * redirect must all be JSON objects, since getJSONObject throws otherwise and the reply is
	 * then reported as a ConnectionError.
	 */
	protected class GetPaymentMethodResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			mGetPaymentMethodListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				if (response.getInt("status") == 200) {
					JSONObject resultObj = response.getJSONObject("result");
					JSONObject methodObj = resultObj.getJSONObject("method");
					JSONObject paymentObj = methodObj.getJSONObject("payment");
					JSONObject redirectObj = paymentObj.getJSONObject("redirect");

					PaymentMethodModel paymentMethodModel = new PaymentMethodModel();

					paymentMethodModel.currencyId = methodObj.optString("currencyId");
					paymentMethodModel.amount = methodObj.optString("requestedAmount");
					paymentMethodModel.state = methodObj.optString("state");

					paymentMethodModel.paymentType = paymentObj.optString("type");
					paymentMethodModel.paymentIsInteractive = paymentObj.optBoolean("isInteractive", false);

					paymentMethodModel.paymentRedirectUrl = redirectObj.optString("url");
					paymentMethodModel.paymentRedirectMethod = redirectObj.optString("method");
					paymentMethodModel.paymentRedirectParams = redirectObj.optString("params");
					mGetPaymentMethodListener.onCompleted(paymentMethodModel);
				} else {
					// A non-200 status carries a server message that is localized; getString
					// throws if message is missing, which lands in the catch below.
					mGetPaymentMethodListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
				}
			} catch (JSONException e) {
				// Any missing required field or non-numeric status ends here with the generic
				// ConnectionError text.
				mGetPaymentMethodListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}
		}
	}

	public interface GetPaymentMethodListener {
		void onCompleted(PaymentMethodModel paymentMethod);
		void onFailed(String errorString);
	}

	protected class GetPaymentsResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			mGetPaymentsListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(JSONObject response) {
            try {
                if (response.getInt("status") == 200) {
                    JSONObject resultObj = response.getJSONObject("result");
                    JSONObject methodObj = resultObj.getJSONObject("method");

					// The payments overview is read into the same model type as the method detail.
					// It fills currency, amount, state and the option list, but leaves the payment
					// and redirect fields unset.
					PaymentMethodModel paymentMethodModel = new PaymentMethodModel();

					paymentMethodModel.currencyId = methodObj.optString("currencyId");
					paymentMethodModel.amount = methodObj.optString("requestedAmount");

					paymentMethodModel.state = methodObj.optString("state");

					ArrayList<String> optionsArray = new ArrayList<>();
					JSONArray jsonOptionsArray;
					// A missing or non-array options field does not fail the reply; the model then
					// gets an empty list instead of null.
					try {
						jsonOptionsArray = methodObj.getJSONArray("options");
					} catch (JSONException e) {
						// There are no options available
						jsonOptionsArray = null;
					}
					if (jsonOptionsArray != null) {
						for (int i=0; i < jsonOptionsArray.length(); i++) {
							optionsArray.add(jsonOptionsArray.get(i).toString());
						}
					}
					paymentMethodModel.options = optionsArray;

					mGetPaymentsListener.onCompleted(paymentMethodModel);
                } else {
                    mGetPaymentsListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
                }
            } catch (JSONException e) {
            	mGetPaymentsListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
            }			
		}
	}

	public interface GetPaymentsListener {
		void onCompleted(PaymentMethodModel paymentMethod);
		void onFailed(String errorString);
	}
}
