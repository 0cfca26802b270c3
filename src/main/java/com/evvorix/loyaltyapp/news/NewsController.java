/*
 * Fetches news from the loyalty backend with Volley and turns the JSON replies into NewsModel
 * objects for a caller's callback. Each load method builds the endpoint from Config, adds an
 * Auth-Token header when the account is logged in, tags the request with this controller and
 * queues it. An inner listener then parses the reply. Both listeners follow one envelope rule: a
 * body status of 200 carries data under result.news, any other status hands its message to
 * ErrorLocalization, and malformed JSON becomes the ConnectionError key.
 */
package com.evvorix.loyaltyapp.news;

import android.content.Context;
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
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsController {
	static private final String TAG = NewsController.class.getSimpleName();
	private Context mContext;

	public NewsController(Context context) {
		mContext = context;
	}

	public void stop() {
		// Requests are tagged with this controller, so only its own pending requests are
		// cancelled, and Volley then delivers no callback for them.
		RequestManager.getRequestQueue(mContext).cancelAll(this);
	}

	public void loadNewsItemsList(NewsItemListListener listener) {
		// The configured loyalty URL is a format string whose placeholder receives the API
		// version; /news/ is appended to form the list endpoint.
		final String url = String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION()) + "/news/";
		NewsItemListResponseListener listener2 = new NewsItemListResponseListener(listener);
		CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null, listener2, listener2) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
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

	public void loadNewsItem(NewsItemListener listener, String newsItemId) {
		// The single-item endpoint is the list path plus the raw id; its reply goes through the
		// list parser, so it must still arrive as a news array.
		final String url = String.format(Config.getInstance(mContext).LOYALTY_URL(), Config.getInstance(mContext).LOYALTY_VERSION()) + "/news/" + newsItemId;
		NewsResponseListener listener2 = new NewsResponseListener(listener);
		CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null, listener2, listener2) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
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

	protected static ArrayList<NewsModel> parseNewsItemList(JSONObject result) throws JSONException {
		ArrayList<NewsModel> newsItemList = new ArrayList<>();
		// A missing news key throws JSONException, which the listeners turn into ConnectionError;
		// an empty array yields an empty list.
		JSONArray newsList = result.getJSONArray("news");
		for (int i=0; i < newsList.length(); i++) {
			JSONObject newsItemObject = newsList.getJSONObject(i);
			if (newsItemObject != null) {
				newsItemList.add(parseNewsItem(newsItemObject));
			}
		}
		return newsItemList;
	}
	public static NewsModel parseNewsItem(JSONObject newsItemObject)
			throws JSONException {
		// id is required: getString throws when it is absent, which fails the whole parse, while
		// the text fields below fall back to an empty string.
		String id = newsItemObject.getString("id");
		String title = newsItemObject.optString("title", "");
		String type = newsItemObject.optString("type", "");
		String subject = newsItemObject.optString("subject", "");
		String message = newsItemObject.optString("message", "");
		String thumb = newsItemObject.optString("thumb", "");
		String linkType = newsItemObject.optString("internalLinkType", "");
		String linkValue = newsItemObject.optString("internalLink", "");
		// The timestamp goes straight into Date as milliseconds; when absent it defaults to 0, the
		// epoch start.
		Date date = new Date(newsItemObject.optLong("timestamp", 0));
		int claims = newsItemObject.optInt("claimsLeft", 0);
		ArrayList<String> mediaUrls = new ArrayList<>();
		// mediaUrl must be present, even if empty, or the parse aborts. URLs keep server order,
		// which the detail screen relies on: first is the video, second its thumbnail.
		JSONArray mediaUrl = newsItemObject.getJSONArray("mediaUrl");
		for (int j=0; j<mediaUrl.length(); j++) {
			mediaUrls.add(mediaUrl.getString(j));
		}
		return new NewsModel(id, title, thumb, message, linkType, linkValue, date, mediaUrls, claims, subject, type);
	}


	protected class NewsResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
		private NewsItemListener mListener;

		public NewsResponseListener(NewsItemListener listener) {
			mListener = listener;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			// HTTP 404 means the id does not exist, so it gets its own error key; other failures
			// become text through Utils.parseVolleyError before localization.
			if ((error.networkResponse != null) && (error.networkResponse.statusCode == 404)) {
				mListener.onFailed(ErrorLocalization.localize(mContext, "NewsItemNotFound"));
			} else {
				mListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
			}
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				if (response.getInt("status") == 200) {
					JSONObject result = response.getJSONObject("result");
					ArrayList<NewsModel> newsItemList = parseNewsItemList(result);
					// A single-item reply must hold exactly one entry; zero or several are
					// reported as a connection error rather than picking one.
					if (newsItemList.size() != 1) {
						mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
					} else {
						mListener.onCompleted(newsItemList.get(0));
					}
				} else {
					// A non-200 status in the body is an application-level failure: its message is
					// logged and then localized as the error text.
					Log.e(TAG, response.getString("message"));
					mListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
				}
			} catch (JSONException e) {
				mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}
		}


	}

	protected class NewsItemListResponseListener implements Response.Listener<JSONObject>, Response.ErrorListener {
		private NewsItemListListener mListener;

		public NewsItemListResponseListener(NewsItemListListener listener) {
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
					ArrayList<NewsModel> newsItemList = parseNewsItemList(result);
					// An empty news array counts as success and is delivered as an empty list.
					mListener.onCompleted(newsItemList);
				} else {
					Log.e(TAG, response.getString("message"));
					mListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
				}
			} catch (JSONException e) {
				mListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}

		}


	}

	public interface NewsItemListListener {
		void onCompleted(ArrayList<NewsModel> newsItemList);
		void onFailed(String errorString);
	}

	public interface NewsItemListener {
		void onCompleted(NewsModel news);
		void onFailed(String errorString);
	}
}
