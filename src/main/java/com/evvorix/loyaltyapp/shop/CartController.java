/*
 * Manages the shop service's cart through a Volley request queue, and keeps the current cart id in
 * the "Cart" SharedPreferences under the key "cartId". Each public method stores the caller's
 * listener in a field for that operation. It then builds a URL from the configured shop URL and
 * version plus path segments, and queues a request tagged with this controller so that stop() can
 * cancel it. Inner handler classes check the reply's JSON "status", parse carts, store the cart
 * id, update the menu count and report to the stored listener. When no cart id is stored, adding a
 * product or loading a cart creates a cart first.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.evvorix.lastdlib.Config;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.ErrorLocalization;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.CustomJsonObjectRequest;
import com.evvorix.stdlib.volley.CustomStringRequest;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartController {
	private final static String TAG = "CartController";
	
	/**
	 * SharedPreferences file that holds the stored cart id under the key "cartId"; the static
	 * helpers and the response handlers both read and write it.
	 */
	private final static String PREFS_NAME = "Cart";
	
	private Context mContext = null;
	
	/**
	 * Each field holds the listener of the latest call of one operation, and the handler classes
	 * read it only when a reply arrives. If the same operation is called again before the first
	 * reply, both replies go to the newer listener.
	 */
	private CartControllerListener mAddProductControllerListener;
	private GetCartControllerListener mGetCartControllerListener;
	/**
	 * Set by createShoppingCart; its callers pass wrappers that forward to their own listener.
	 */
	private GetCartControllerListener mCreateCartControllerListener;
	private CartControllerListener mEditProductControllerListener;
	private CartControllerListener mRemoveProductControllerListener; 
	private CartControllerListener mBindCartControllerListener;
	
	public CartController(Context context) {
		mContext = context;
	}
	
	/**
	 * Without a stored cart id, a cart is created first and the product is then added to the new
	 * cart's id. A failed creation is reported to this call's listener and nothing is added.
	 */
	public void addProduct(final String productId, final int quantity, CartControllerListener controllerListener) {
		mAddProductControllerListener = controllerListener;
		if (CartController.hasCart(mContext)) {
			addProductWithCard(CartController.getCartId(mContext), productId, quantity);
		} else {
			createShoppingCart(new GetCartControllerListener() {
				@Override
				public void onFailed(String errorString) {
					mAddProductControllerListener.onFailed(errorString);
				}
				
				@Override
				public void onCompleted(CartModel cart) {
					addProductWithCard(cart.id, productId, quantity);
				}
			});
		}
	}
	
	/**
	 * Posts to {shop}/cart/{cartId}/{productId} with a form parameter "quantity". For example,
	 * cart "c1", product "p9" and quantity 3 give .../cart/c1/p9 with quantity=3. The Auth-Token
	 * header is sent only when an account is logged in, so a cart without an account can still be
	 * filled.
	 */
	protected void addProductWithCard(String cartId, String productId, final int quantity) {
		String url = String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION());
		Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
		uriBuilder.appendPath("cart");
		uriBuilder.appendPath(cartId);
		uriBuilder.appendPath(productId);
		url = uriBuilder.build().toString();
		
		Log.d(TAG, String.format("adding product with id %s to cart with id: %s", productId, cartId));

		CartAddProductResponseListener responseListener = new CartAddProductResponseListener();
		
		CustomStringRequest postRequest = new CustomStringRequest(Request.Method.POST, url, responseListener, responseListener) {
	        @Override
	        protected Map<String, String> getParams() throws AuthFailureError {  
	            Map<String, String> params = new HashMap<String, String>();  
	            params.put("quantity", quantity + "");  
	            return params;  
	        }
	        
	        @Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
	            Map<String, String> params = new HashMap<String, String>();
	            if (Account.isLoggedIn(mContext)) {
	            	params.put("Auth-Token", SXAuth.getAuthToken(mContext));
	            }
	            return params;
	        }
	    };
		
		// The tag lets stop() cancel this request together with every other request from this
		// controller.
		postRequest.setTag(this);
		RequestManager.getRequestQueue(mContext).add(postRequest);        
	}

	/**
	 * Sends DELETE to {shop}/cart/{storedCartId}/{partnerId}/{cartProductId}, with no body.
	 * cartProductId is the "id" of the cart line, as parsed into CartProductModel, not the
	 * product's id. A cart id must already be stored by an earlier load or create.
	 */
	public void removeProduct(String partnerId, final String cartProductId, CartControllerListener controllerListener) {
		mRemoveProductControllerListener = controllerListener;

		String url = String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION());
		Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
		uriBuilder.appendPath("cart");
		uriBuilder.appendPath(CartController.getCartId(mContext));
		uriBuilder.appendPath(partnerId);
		uriBuilder.appendPath(cartProductId);
		url = uriBuilder.build().toString();


		RemoveProductResponseListener responseListener = new RemoveProductResponseListener();
		
		CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.DELETE, url, null, responseListener, responseListener) {
	        @Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
	            Map<String, String> params = new HashMap<String, String>();
	            if (Account.isLoggedIn(mContext)) {
	            	params.put("Auth-Token", SXAuth.getAuthToken(mContext));
	            }
	            return params;
	        }
		};
		jsObjRequest.setTag(this);
		
		RequestManager.getRequestQueue(mContext).add(jsObjRequest);
	}

	/**
	 * Sends PUT to the same path as removeProduct, with the new "quantity" as a form parameter,
	 * and reports success or failure only. It does not reload the cart or update the menu count.
	 */
	public void editProduct(String partnerId, String cartProductId, final int quantity, CartControllerListener controllerListener) {
		mEditProductControllerListener = controllerListener;
		
		String url = String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION());
		Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
		uriBuilder.appendPath("cart");
		uriBuilder.appendPath(CartController.getCartId(mContext));
		uriBuilder.appendPath(partnerId);
		uriBuilder.appendPath(cartProductId);
		url = uriBuilder.build().toString();

		CartEditProductResponseListener responseListener = new CartEditProductResponseListener();
		
		CustomStringRequest postRequest = new CustomStringRequest(Request.Method.PUT, url, responseListener, responseListener) {
			
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("quantity", String.valueOf(quantity));
				return params;
			}
			
	        @Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
	            Map<String, String> params = new HashMap<String, String>();
	            if (Account.isLoggedIn(mContext)) {
	            	params.put("Auth-Token", SXAuth.getAuthToken(mContext));
	            }
	            return params;
	        }
		};
		
		postRequest.setTag(this);
		RequestManager.getRequestQueue(mContext).add(postRequest);
	}

	/**
	 * Takes one of three paths. A logged-in account lists its carts with GET {shop}/cart. Without
	 * an account, a stored id is fetched with GET {shop}/cart/{id}. With neither, a new cart is
	 * created and reported through this call's listener.
	 */
	public void loadShoppingCart(GetCartControllerListener cartControllerListener) {
		mGetCartControllerListener = cartControllerListener;
		
		if (Account.isLoggedIn(mContext)) {
			String url = String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION());
			Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
			uriBuilder.appendPath("cart");
			url = uriBuilder.build().toString();
			
			GetCartListResponseListener responseListener = new GetCartListResponseListener();
			
			CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener) {
				 @Override
			    public Map<String, String> getHeaders() throws AuthFailureError {
			        Map<String, String> params = new HashMap<String, String>();
		        	// This path runs only when logged in, so the token header is always added
		        	// here; the token comes from Account rather than SXAuth.
		        	params.put("Auth-Token", Account.getAuthToken(mContext));
		            return params;
			    }
			};
			jsObjRequest.setTag(this);
			// Caching is turned off so that each load reflects the server's current cart and not a
			// Volley cache entry.
			jsObjRequest.setShouldCache(false);
			
			RequestManager.getRequestQueue(mContext).add(jsObjRequest);
		} else {
			if (CartController.hasCart(mContext)) {
				String cartId = CartController.getCartId(mContext);
				String url = String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION());
				Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
				uriBuilder.appendPath("cart");
				uriBuilder.appendPath(cartId);
				url = uriBuilder.build().toString();
				

				GetCartResponseListener responseListener = new GetCartResponseListener();
				
				// No auth header here, because this path runs only when no account is logged in.
				CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.GET, url, null, responseListener, responseListener);
				jsObjRequest.setShouldCache(false);
				jsObjRequest.setTag(this);
				
				RequestManager.getRequestQueue(mContext).add(jsObjRequest);
			} else {
				createShoppingCart(new GetCartControllerListener() {
					@Override
					public void onFailed(String errorString) {
						mGetCartControllerListener.onFailed(errorString);
					}
					
					@Override
					public void onCompleted(CartModel cart) {
						mGetCartControllerListener.onCompleted(cart);
					}
				});
			}
		}
	}
	
	/**
	 * Sends POST to {shop}/cart with no JSON body. CreateCartResponseHandler stores the new id
	 * before calling the listener, so callers can use getCartId as soon as onCompleted runs.
	 */
	protected void createShoppingCart(GetCartControllerListener cartControllerListener) {
		mCreateCartControllerListener = cartControllerListener;
		
		String url = String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION());
		Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
		uriBuilder.appendPath("cart");
		url = uriBuilder.build().toString();
		
		CreateCartResponseHandler responseListener = new CreateCartResponseHandler();
		
		CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.POST, url, null, responseListener, responseListener) {
	        @Override
	        public Map<String, String> getHeaders() throws AuthFailureError {
	            Map<String, String> params = new HashMap<String, String>();
	            if (Account.isLoggedIn(mContext)) {
	            	params.put("Auth-Token", SXAuth.getAuthToken(mContext));
	            }
	            return params;
	        }
		};
		jsObjRequest.setTag(this);

		RequestManager.getRequestQueue(mContext).add(jsObjRequest);
	}
	
	/**
	 * Needs both a stored cart id and a logged-in account. It then sends PUT to
	 * {shop}/cart/{storedCartId} with that account's token.
	 */
	public void bindCurrentShoppingCart(CartControllerListener bindCartControllerListener) {
		mBindCartControllerListener = bindCartControllerListener;
		
		if ((CartController.hasCart(mContext))&&(Account.isLoggedIn(mContext))) {
			String url = String.format(Config.getInstance(mContext).SHOP_URL(), Config.getInstance(mContext).SHOP_VERSION());
			Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
			uriBuilder.appendPath("cart");
			uriBuilder.appendPath(CartController.getCartId(mContext));
			url = uriBuilder.build().toString();
			
			BindCartResponseHandler responseListener = new BindCartResponseHandler();
			
			CustomJsonObjectRequest jsObjRequest = new CustomJsonObjectRequest(Request.Method.PUT, url, null, responseListener, responseListener) {
				 @Override
			    public Map<String, String> getHeaders() throws AuthFailureError {
			        Map<String, String> params = new HashMap<String, String>();
		        	params.put("Auth-Token", SXAuth.getAuthToken(mContext));
		            return params;
			    }
			};
			jsObjRequest.setTag(this);
			
			RequestManager.getRequestQueue(mContext).add(jsObjRequest);
		} else {
			// On a missing cart or account, the failure is reported synchronously, before this
			// method returns, and no request is made.
			Log.e(TAG, "No cart found or no account logged in");
			mBindCartControllerListener.onFailed(ErrorLocalization.localize(mContext, "Shopping cart not found"));
		}
	}

	/**
	 * Cancels every queued request tagged with this controller. Volley delivers no response for a
	 * cancelled request, so none of the stored listeners is called afterwards.
	 */
	public void stop() {
		RequestManager.getRequestQueue(mContext).cancelAll(this);	
	}
	
	//Parsing
	
	protected ArrayList<CartModel> parseResult(JSONObject result) throws JSONException {
		// Needs a "cart" array; if it is missing, JSONException reaches the caller's catch. An
		// empty array gives an empty list, which GetCartListResponseListener takes to mean the
		// account has no cart.
		JSONArray cartObjectList = result.getJSONArray("cart");
		
		ArrayList<CartModel> cartModelList = new ArrayList<CartModel>();
		for (int i = 0; i < cartObjectList.length(); i++) {
			JSONObject cartObject = cartObjectList.getJSONObject(i);
			
			CartModel cart = parseCartObject(cartObject); 
			
			cartModelList.add(cart);
		}
		return cartModelList;
	}
	
	/**
	 * Only "id" is required at the cart level. A cart without "products", such as {"id":"c1"},
	 * yields id "c1" and an empty partner list. Inside each partner group, the three cost objects,
	 * "partner" and the nested "products" array are required and throw when missing. A missing
	 * cost price becomes 0 and a missing payment flag becomes false.
	 */
	protected CartModel parseCartObject(JSONObject cartObject) throws JSONException {
		CartModel cart = new CartModel();
		cart.id = cartObject.getString("id");
		cart.partnerProducts = new ArrayList<CartPartnerModel>();
		
		JSONArray partnerArray = cartObject.optJSONArray("products");
		if (partnerArray != null) {
			for (int j = 0; j < partnerArray.length(); j++) {
				JSONObject partnerObject = partnerArray.getJSONObject(j);
				
				CartPartnerModel cartPartnerModel = new CartPartnerModel();
				
				JSONObject shoppingCostsObject = partnerObject.getJSONObject("shippingCosts");
				CartHandlingCostsModel shippingCosts = new CartHandlingCostsModel();
				shippingCosts.price = shoppingCostsObject.optInt("price", 0);
				shippingCosts.hasExternalPayment = shoppingCostsObject.optBoolean("hasExternalPayment", false);
				cartPartnerModel.shippingCosts = shippingCosts;
				
				JSONObject reservationCostsObject = partnerObject.getJSONObject("reservationCosts");
				CartHandlingCostsModel reservationCosts = new CartHandlingCostsModel();
				reservationCosts.price = reservationCostsObject.optInt("price", 0);
				reservationCosts.hasExternalPayment = reservationCostsObject.optBoolean("hasExternalPayment", false);
				cartPartnerModel.reservationCosts = reservationCosts;
				
				JSONObject administrationCostsObject = partnerObject.getJSONObject("administrationCosts");
				CartHandlingCostsModel administrationCosts = new CartHandlingCostsModel();
				administrationCosts.price = administrationCostsObject.optInt("price", 0);
				administrationCosts.hasExternalPayment = administrationCostsObject.optBoolean("hasExternalPayment", false);
				cartPartnerModel.administrationCosts = administrationCosts;
				
				cartPartnerModel.phoneNumberRequired = partnerObject.optBoolean("phoneNumberRequired", false);
				
				cartPartnerModel.partner = PartnerController.parsePartnerDetail(partnerObject.getJSONObject("partner"));
				
				cartPartnerModel.products = new ArrayList<CartProductModel>();
				
				JSONArray cartProductObjectArray = partnerObject.getJSONArray("products");
				for (int v = 0; v < cartProductObjectArray.length(); v++) {
					JSONObject cartProductObject = cartProductObjectArray.getJSONObject(v);
					
					String id = cartProductObject.getString("id");
					ProductModel product = ProductController.parseProduct(cartProductObject.getJSONObject("product"), true);
					int quantity = cartProductObject.getInt("quantity"); 
					// "misc" is optional; when it is missing, null is passed to the model.
					JSONObject misc = cartProductObject.optJSONObject("misc");
					
					CartProductModel cartProduct = new CartProductModel(id, quantity, product, misc);
					cartPartnerModel.products.add(cartProduct);
				}
				
				cart.partnerProducts.add(cartPartnerModel);
			}
		}
		return cart;
	}
	
	/**
	 * Checks only that the key exists. Stored values always come from a parsed cart "id", which
	 * getString never returns as null.
	 */
	public static boolean hasCart(Context context) {
		SharedPreferences cartSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (cartSettings.contains("cartId")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null when no cart id is stored.
	 */
	public static String getCartId(Context context) {

		SharedPreferences cartSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return cartSettings.getString("cartId", null);
	}
	
	
	/**
	 * Drops the stored cart id. apply() updates the in-memory preferences at once and writes to
	 * disk later, so the next hasCart call already returns false.
	 */
	public static void logout(Context context) {
		SharedPreferences cartSettings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = cartSettings.edit();
	    editor.remove("cartId");
	    editor.apply();
	}
	
	/**
	 * Handles the add request's string reply, which is parsed into JSON here. A reply that is not
	 * JSON, or has no "status", is reported as "ConnectionError". A status other than 200 reports
	 * the server's "message".
	 */
	protected class CartAddProductResponseListener implements Listener<String>, ErrorListener {
		
		@Override
		public void onErrorResponse(VolleyError error) {
			// Transport and HTTP errors are turned into text by Utils.parseVolleyError and then
			// localized.
			mAddProductControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
			
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject responseObject = new JSONObject(response);
				
				if (responseObject.getInt("status") == 200) {
					
					// Reload the cart to refresh the menu item count; a failed reload still counts as added
					loadShoppingCart(new GetCartControllerListener() {
						@Override
						public void onFailed(String errorString) {
							mAddProductControllerListener.onCompleted();
						}
						
						@Override
						public void onCompleted(CartModel cart) {
							MenuCountItemHelper.updateCartItems(mContext, cart);
							
							mAddProductControllerListener.onCompleted();
						}
					});
				} else {
					Log.e(TAG, responseObject.getString("message"));
					mAddProductControllerListener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
				}
			} catch (JSONException e) {
				mAddProductControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}
		}
	}	
	
	/**
	 * On status 200, it parses result.cart, stores its id, updates the menu count and only then
	 * calls the listener. That order lets addProduct's follow-up call and any later call find the
	 * new id.
	 */
	protected class CreateCartResponseHandler implements Listener<JSONObject>, ErrorListener {
		public void onErrorResponse(VolleyError error) {
			mCreateCartControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));			
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				if (response.getInt("status") == 200) {

					
					JSONObject result = response.getJSONObject("result");
					CartModel cart = parseCartObject(result.getJSONObject("cart"));
					
					SharedPreferences cartSettings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = cartSettings.edit();
				    editor.putString("cartId", cart.id);
				    editor.apply();

				    MenuCountItemHelper.updateCartItems(mContext, cart);

				    mCreateCartControllerListener.onCompleted(cart);
				} else {
					Log.e(TAG, response.getString("message"));
					mCreateCartControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
				}
			} catch (JSONException e) {
				mCreateCartControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}
		}

	}
	
	/**
	 * Checks only the "status" of the bind reply; the rest of the body is not read.
	 */
	protected class BindCartResponseHandler implements Listener<JSONObject>, ErrorListener {
		public void onErrorResponse(VolleyError error) {
			mBindCartControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));			
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				if (response.getInt("status") == 200) {
					mBindCartControllerListener.onCompleted();
				} else {
					mBindCartControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
				}
			} catch (JSONException e) {
				mBindCartControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}
		}

	}
	
	/**
	 * Handles the list of a logged-in account's carts. The first cart becomes the current one and
	 * its id replaces the stored id; any other carts are ignored. An empty list creates a new
	 * cart, which is then reported as the loaded one.
	 */
	protected class GetCartListResponseListener implements Listener<JSONObject>, ErrorListener{
		
		public void onErrorResponse(VolleyError error) {
			mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
		}
		
		@Override
		public void onResponse(JSONObject response) {
			try {
				if (response.getInt("status") == 200) {
					JSONObject result = response.getJSONObject("result");
					ArrayList<CartModel> cartList = parseResult(result);
					
					if (cartList.size() > 0) {
					    SharedPreferences cartSettings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					    SharedPreferences.Editor editor = cartSettings.edit();
					    // The stored id is overwritten with the account's first cart, even when a
					    // different cart id was stored before.
					    editor.putString("cartId", cartList.get(0).id);
					    editor.apply();
					    
					    Log.d(TAG, "Loaded cart with id: " + cartList.get(0).id + "'");
					    
					    MenuCountItemHelper.updateCartItems(mContext, cartList.get(0));

					    mGetCartControllerListener.onCompleted(cartList.get(0));
					} else {
						createShoppingCart(new GetCartControllerListener() {
							@Override
							public void onFailed(String errorString) {
								mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, errorString));
							}
							
							@Override
							public void onCompleted(CartModel cart) {
								mGetCartControllerListener.onCompleted(cart);
							}
						});
					}
				} else {
					Log.e(TAG, response.getString("message"));
					mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
				}
			} catch (JSONException e) {
				// Logs the parse error's message for debugging; the caller sees only the localized
				// "ConnectionError".
				Log.e(TAG, "Failed to parse cart " + e.getMessage());
				mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}
		}
	}
	
	/**
	 * Handles fetching a stored cart id without an account. An HTTP 404 means the server does not
	 * know that id, so the id is cleared and a new cart is created in its place. Errors with no
	 * network response, or with any other status, are reported and the stored id is kept.
	 */
	protected class GetCartResponseListener implements Listener<JSONObject>, ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
			if ((error.networkResponse != null)&&(error.networkResponse.statusCode == 404)) {
				// The id is cleared first, so if the new cart cannot be created, no unknown id is
				// left stored.
				logout(mContext);
				createShoppingCart(new GetCartControllerListener() {
					@Override
					public void onFailed(String errorString) {
						mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, errorString));
					}
					
					@Override
					public void onCompleted(CartModel cart) {
						mGetCartControllerListener.onCompleted(cart);
					}
				});
			} else {
				mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
			}
		}
		
		@Override
		public void onResponse(JSONObject response) {
			try {
				if (response.getInt("status") == 200) {
					JSONObject result = response.getJSONObject("result");
					CartModel cart = parseCartObject(result.getJSONObject("cart"));
					
					SharedPreferences cartSettings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = cartSettings.edit();
				    // Stores the id returned by the server, which also refreshes the id this
				    // request was made with.
				    editor.putString("cartId", cart.id);
				    editor.apply();

				    MenuCountItemHelper.updateCartItems(mContext, cart);

				    mGetCartControllerListener.onCompleted(cart);
				} else {
					Log.e(TAG, response.getString("message"));
					mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
				}
			} catch (JSONException e) {
				mGetCartControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}
		}
	}
	
	/**
	 * Same reply handling as adding a product, but a status of 200 completes at once, with no
	 * reload of the cart.
	 */
	protected class CartEditProductResponseListener implements Listener<String>, ErrorListener {
		
		@Override
		public void onErrorResponse(VolleyError error) {
			mEditProductControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
			
		}

		@Override
		public void onResponse(String response) {
			try {
				JSONObject responseObject = new JSONObject(response);

				if (responseObject.getInt("status") == 200) {
					mEditProductControllerListener.onCompleted();
				} else {
					mEditProductControllerListener.onFailed(ErrorLocalization.localize(mContext, responseObject.getString("message")));
				}
			} catch (JSONException e) {
				mEditProductControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}
		}
	}	
	
	/**
	 * The delete reply arrives already parsed as JSON, so only "status" and "message" are read
	 * here.
	 */
	protected class RemoveProductResponseListener implements Listener<JSONObject>, ErrorListener {
		
		@Override
		public void onErrorResponse(VolleyError error) {
			mRemoveProductControllerListener.onFailed(ErrorLocalization.localize(mContext, Utils.parseVolleyError(mContext, error)));
			
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				
				if (response.getInt("status") == 200) {
					mRemoveProductControllerListener.onCompleted();
				} else {
					mRemoveProductControllerListener.onFailed(ErrorLocalization.localize(mContext, response.getString("message")));
				}
			} catch (JSONException e) {
				mRemoveProductControllerListener.onFailed(ErrorLocalization.localize(mContext, "ConnectionError"));
			}
		}
	}	
	/**
	 * Callback for operations that report only success or a localized error text.
	 */
	public interface CartControllerListener {
		public void onCompleted();
		public void onFailed(String errorString);
	}
	
	/**
	 * Callback for operations that yield the current cart, or a localized error text.
	 */
	public interface GetCartControllerListener {
		public void onCompleted(CartModel cart);
		public void onFailed(String errorString);
	}
}
