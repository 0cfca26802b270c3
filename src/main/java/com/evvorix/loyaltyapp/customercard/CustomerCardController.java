/*
 * Loads, issues and binds a customer card through Volley requests to the loyalty service's
 * customercard endpoint, and caches an anonymously issued card in SharedPreferences. Each public
 * request method stores the caller's listener in a field, builds the URL from Config's template
 * and version, and queues a request tagged with this controller so stop() can cancel it. Responses
 * go to an inner listener class that parses the JSON status and result and calls back. The inner
 * listeners read the stored field when the response arrives. So a second call of the same kind
 * made before the first returns sends both results to the newer listener. Static helpers read or
 * clear the cached card.
 */
package com.evvorix.loyaltyapp.customercard;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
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

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerCardController {

	private static final String TAG = CustomerCardController.class.getSimpleName();
	private static final String PREFS_NAME = "CustomerCard";
	/**
	 * Used both to reach the shared request queue and to open the preferences file.
	 */
	protected Context mContext;

	public interface CustomerCardControllerListener {
		void onLoadingCompleted(String model, String type);
		void onLoadingFailed(String error);
	}
	private CustomerCardControllerListener mCustomerCardControllerListener;

	public CustomerCardController(Context context) {
		this.mContext = context;
	}

	public void stop() {
		// Cancels every request tagged with this controller in the shared queue; Volley does not
		// deliver responses for cancelled requests, so call this when the caller goes away.
		RequestManager.getRequestQueue(mContext).cancelAll(this);
	}

	public void getCustomerCard(CustomerCardControllerListener listener) {
		mCustomerCardControllerListener = listener;
		// LOYALTY_URL is a format string that String.format fills with LOYALTY_VERSION; the
		// "customercard" segment is then appended as a path.
		Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
		uriBuilder.appendPath("customercard");
		String url = uriBuilder.toString();
		CustomerCardResponseListener responseListener = new CustomerCardResponseListener();
		CustomJsonObjectRequest getRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// The Auth-Token header is added only for a logged-in account; otherwise the GET
				// is sent with no custom headers.
				if (Account.isLoggedIn(mContext)) {
					params.put("Auth-Token", SXAuth.getAuthToken(mContext));
				}
				return params;
			}
		};
		getRequest.setTag(this);
		RequestManager.getRequestQueue(mContext).add(getRequest);
	}

	private AnonymousCustomerCardControllerListener mAnonymousCustomerCardControllerListener;
	public void getAnonymousCustomerCard(AnonymousCustomerCardControllerListener listener) {
		mAnonymousCustomerCardControllerListener = listener;
		Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
		uriBuilder.appendPath("customercard");
		String url = uriBuilder.toString();
		AnonymousCustomerCardResponseListener responseListener = new AnonymousCustomerCardResponseListener();
		// Unlike the other two requests, this POST sets no headers and no body.
		CustomJsonObjectRequest getRequest = new CustomJsonObjectRequest(Request.Method.POST, url, null, responseListener, responseListener);
		getRequest.setTag(this);
		RequestManager.getRequestQueue(mContext).add(getRequest);
	}

	private BindCustomerCardControllerListener mBindCustomerCardControllerListener;
	public void bindCustomerCard(BindCustomerCardControllerListener listener, final String barcode) {
		mBindCustomerCardControllerListener = listener;
		Uri.Builder uriBuilder = Uri.parse(String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION())).buildUpon();
		uriBuilder.appendPath("customercard");
		String url = uriBuilder.toString();
		BindCustomerCardResponseListener responseListener = new BindCustomerCardResponseListener();
		// A string request is used, so the raw body is parsed into JSON by
		// BindCustomerCardResponseListener.
		CustomStringRequest putRequest = new CustomStringRequest(Request.Method.PUT, url, responseListener, responseListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				if (Account.isLoggedIn(mContext)) {
					params.put("Auth-Token", SXAuth.getAuthToken(mContext));
				}
				return params;
			}

			@Override
			public Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("barcode", barcode);
				return params;
			}
		};
		putRequest.setTag(this);
		RequestManager.getRequestQueue(mContext).add(putRequest);
	}

	protected class CustomerCardResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			// Transport and HTTP errors are turned into a message by Utils.parseVolleyError and
			// then localized for the listener.
			mCustomerCardControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				// Success depends on the "status" field inside the body, not only the HTTP code.
				// optString returns "" when barcode or barcodeType is absent.
				if (response.getInt("status") == HttpURLConnection.HTTP_OK) {
					JSONObject result = response.getJSONObject("result");
					String barcode = result.optString("barcode");
					String type = result.optString("barcodeType");
					mCustomerCardControllerListener.onLoadingCompleted(barcode, type);
				} else {
					// If "message" is missing, getString throws and the catch reports
					// "ConnectionError" instead.
					Log.e(TAG, response.getString("message"));
					mCustomerCardControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, response.getString("message")));
				}
			} catch (JSONException e) {
				// A body lacking status or result, or one that is not valid JSON, is reported with
				// the localized "ConnectionError" key.
				mCustomerCardControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}
		}

	}

	protected class AnonymousCustomerCardResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			mAnonymousCustomerCardControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				if (response.getInt("status") == HttpURLConnection.HTTP_OK) {
					JSONObject result = response.getJSONObject("result");
					String barcode = result.optString("barcode");
					String type = result.optString("barcodeType");

					// Only the anonymous path caches the card. It is written before the callback,
					// so hasCustomerCard already returns true inside onLoadingCompleted. commit
					// writes synchronously.
					SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("customerCard", barcode);
					editor.putString("customerCardType", type);
					editor.commit();

					mAnonymousCustomerCardControllerListener.onLoadingCompleted(barcode, type);
				} else {
					Log.e(TAG, response.getString("message"));
					mAnonymousCustomerCardControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, response.getString("message")));
				}
			} catch (JSONException e) {
				mAnonymousCustomerCardControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}
		}
	}

	protected class BindCustomerCardResponseListener implements Response.Listener<String>, Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			mBindCustomerCardControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}

		@Override
		public void onResponse(String response) {
			try {
				// A body that is not valid JSON throws here and ends in the "ConnectionError"
				// branch.
				JSONObject responseObject = new JSONObject(response);
				if (responseObject.getInt("status") == HttpURLConnection.HTTP_OK) {
					JSONObject result = responseObject.getJSONObject("result");
					String barcode = result.optString("barcode");
					String type = result.optString("barcodeType");
					mBindCustomerCardControllerListener.onLoadingCompleted(barcode, type);
				} else {
					mBindCustomerCardControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
				}
			} catch (JSONException e) {
				mBindCustomerCardControllerListener.onLoadingFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}
		}
	}

	public interface AnonymousCustomerCardControllerListener {
		void onLoadingCompleted(String model, String type);
		void onLoadingFailed(String error);
	}

	public interface BindCustomerCardControllerListener {
		void onLoadingCompleted(String barcode, String type);
		void onLoadingFailed(String error);
	}

	/**
	 * Checks only that the key exists; the stored barcode may be "" if the server's result lacked
	 * one.
	 */
	public static boolean hasCustomerCard(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings.contains("customerCard")) {
			return true;
		} else {
			return false;
		}
	}

	public static String getCustomerCard(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns null when no anonymous card has been cached or after logout.
		return settings.getString("customerCard", null);
	}

	public static String getCustomerCardType(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("customerCardType", null);
	}

	public static void logout(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Both keys are removed together, so hasCustomerCard returns false afterwards.
		editor.remove("customerCard");
		editor.remove("customerCardType");
		editor.commit();
	}

}
