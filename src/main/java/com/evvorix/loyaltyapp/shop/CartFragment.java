/*
 * Shows the user's shopping cart grouped by partner, with prices, extra costs, quantity pickers
 * and one order button per partner. onResume starts a callback chain. The cart loads first. For a
 * logged-in user the savings account loads next, and then the order count of every product with a
 * max-order limit is checked one by one. The list gets its adapter only when that chain ends.
 * Editing or removing a product reloads the cart through the same chain. Amounts are ints in
 * hundredths and are scaled by 0.01 before formatting.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.loyaltyapp.person.SavingsAccountController;
import com.evvorix.loyaltyapp.person.SavingsAccountModel;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CartFragment extends BaseFragment {
	private static final String TAG = CartFragment.class.getSimpleName();
	/**
	 * Name of the SharedPreferences file from which the order button removes the entry keyed
	 * cartId_partnerId.
	 */
	private static final String PREFS_NAME = "Cart";

	protected SavingsAccountController mSavingsAccountController;
	protected OrderController mOrderController;
	protected ProductController mProductController;
    protected PersonController mPersonController;
	/**
	 * Shared by all binders; the values they format are ints in hundredths, scaled down first, so
	 * 1250 shows as 12.50.
	 */
	protected NumberFormat mEuroFormat = Utils.getEuroFormatter();
	protected NumberFormat mPointFormat = Utils.getPointsFormatter();
	protected CartController mCartController;

	/**
	 * Set only after a savings account loads successfully; while it is null, bindButtonInteraction
	 * skips the balance check.
	 */
	protected SavingsAccountModel mSavingsAccount;
	/**
	 * Replaced on every successful cart load; the adapter reads it directly and reports no rows
	 * while it is null.
	 */
	protected CartModel mCart;
	protected ProgressBar mProgressBar;
	protected ListView mListView;
	protected View mEmptyView;
	protected CartAdapter mCartAdapter;
	/**
	 * Queue of products whose maxOrders is nonzero; checkMaxOrdersCompleted takes them from the
	 * front, one network request at a time.
	 */
	protected ArrayList<ProductModel> mProductsToCheckForMaxOrderCount;
	/**
	 * Ids of products whose past order count has reached maxOrders; bindMaxOrderCheck uses it to
	 * show the warning and disable ordering.
	 */
	protected ArrayList<String> mProductsExceededMaxOrderCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.shop_cart_fragment, container, false);

		mProgressBar = (ProgressBar) view.findViewById(R.id.la_shop_cart_progressbar);
		mListView = (ListView) view.findViewById(R.id.la_shop_cart_list_listview);
		mEmptyView = view.findViewById(R.id.la_shop_cart_empty_layout);
		// The empty layout is optional; when present, the ListView shows it whenever the adapter
		// reports zero rows.
		if (mEmptyView != null) {
			mListView.setEmptyView(mEmptyView);
		}

		mSavingsAccountController = new SavingsAccountController(getActivity());
		mProductController = new ProductController(getActivity());
        mPersonController = new PersonController(getActivity());
		mCartController = new CartController(getActivity());

		// Created here but attached only at the end of the load chain, so the list stays blank
		// while data is loading.
		mCartAdapter = new CartAdapter();

		mProductsToCheckForMaxOrderCount = new ArrayList<>();
		mProductsExceededMaxOrderCount = new ArrayList<>();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The pending-order check runs only for logged-in users; if an order is pending,
		// PendingOrderActivity is opened, but the cart load below still runs.
		if (Account.isLoggedIn(getActivity())) {
			// A new controller is created on each resume; onPause stops it only if it exists,
			// because logged-out sessions never create one.
			mOrderController = new OrderController(getActivity());
			mOrderController.checkPendingOrders(new OrderController.CheckPendingOrdersListener() {
				@Override
				public void hasPendingOrder(OrderModel order) {
					Intent intent = new Intent(getActivity(), PendingOrderActivity.class);
					startActivity(LinkingFactory.getIntent(getActivity(), intent));
				}
			});
		}

		// Hides the empty message and the list during loading, so "empty" does not flash before
		// the cart arrives.
		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.INVISIBLE);
		}
		mProgressBar.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.INVISIBLE);
		// Starts the chain CartControllerHandler → SavingsAccountControllerListener →
		// checkMaxOrders → checkMaxOrdersCompleted, which finally reveals the list.
		mCartController.loadShoppingCart(new CartControllerHandler());
		Utils.createGAScreenView(getActivity(), R.string.ga_shop_cart);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops every controller's pending work when the fragment pauses; onResume starts a fresh
		// load.
		mCartController.stop();
		mProductController.stop();
		mPersonController.stop();
		if (mOrderController != null) {
			mOrderController.stop();
		}
	}

	/**
	 * Converts hundredths to whole units as a float, e.g. 1250 becomes 12.5.
	 */
	private float formatToTwoDigits(int price) {
		return 0.01f * price;
	}

	protected void bindProductsOverviewPoints(CartProductModel product, View view) {
		// Shows the unit price in points, not multiplied by the quantity; totals are computed in
		// bindSummary.
		String price = mPointFormat.format(formatToTwoDigits(product.getProduct().maxPricePoints));
		TextView priceTextView = (TextView) view.findViewById(R.id.la_shop_cart_item_product_quantity_points_text);
		priceTextView.setText(price);
	}

	protected void bindProductsOverviewEuros(CartProductModel product, View view) {
		String price = mEuroFormat.format(formatToTwoDigits(product.getProduct().maxPriceEuro));
		TextView priceTextView = (TextView) view.findViewById(R.id.la_shop_cart_item_product_quantity_euro_text);
		priceTextView.setText(price);
	}

	protected void bindSummaryOverviewPoints(int totalSumSpent, View view) {
		String price = mPointFormat.format(formatToTwoDigits(totalSumSpent));
		TextView priceTextView = (TextView) view.findViewById(R.id.la_shop_cart_item_summary_points_price);
		priceTextView.setText(price);
	}

	/**
	 * Puts the partner phrase inside the agreements sentence and makes it clickable; a tap opens
	 * PartnerTermsActivity with the partner's id.
	 */
	protected void bindSummaryTerms(final CartPartnerModel cartPartner, View view) {
		TextView remainingPriceTextView = (TextView) view.findViewById(R.id.la_shop_cart_item_summary_terms_text);

		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View textView) {
				Intent intent = new Intent(getActivity(), PartnerTermsActivity.class);
				intent.putExtra("partnerId", cartPartner.partner.id);
				startActivity(LinkingFactory.getIntent(getActivity(), intent));
			}
		};

		String fullString = getString(R.string.la_shop_cart_item_summary_agreements_partner);
		String totalString = getString(R.string.la_shop_cart_item_summary_agreements, fullString);
		// The span covers the first place where the partner phrase appears in the formatted
		// sentence.
		int start = totalString.indexOf(fullString);
		int end = start + fullString.length();

		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
		stringBuilder.append(totalString);
		stringBuilder.setSpan(clickableSpan, start, end, 0);

		remainingPriceTextView.setText(stringBuilder);
		// Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
		remainingPriceTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Bolds only the amount inside the label; e.g. totalSavings 350 formats to the amount for 3.5,
	 * which is found by indexOf and bolded.
	 */
	protected void bindTotalSavingsLabel(View view, int totalSavings) {
		TextView totalSavingsTextView = (TextView) view.findViewById(R.id.la_shop_cart_item_total_savings_label);

		String totalSavingsString = mEuroFormat.format(0.01f * totalSavings);

		String totalSavingsLabelString = getString(R.string.la_shop_cart_total_savings, totalSavingsString);
		int start = totalSavingsLabelString.indexOf(totalSavingsString);
		int end = start + totalSavingsString.length();
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
		stringBuilder.append(totalSavingsLabelString);
		stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
		totalSavingsTextView.setText(stringBuilder);
	}

	protected void checkMaxOrders() {
		// Both lists are cleared so that a reload after an edit or remove does not keep results
		// from the previous cart.
		mProductsToCheckForMaxOrderCount.clear();
		mProductsExceededMaxOrderCount.clear();

		for (int partner_idx = 0; partner_idx < mCart.partnerProducts.size(); partner_idx++) {
			CartPartnerModel cartPartner = mCart.partnerProducts.get(partner_idx);

			for (int product_idx = 0; product_idx < cartPartner.products.size(); product_idx++) {
				CartProductModel product = cartPartner.products.get(product_idx);
				// A maxOrders of 0 means no limit, so those products are not queried.
				if (product.getProduct().maxOrders != 0) {
					mProductsToCheckForMaxOrderCount.add(product.getProduct());
				}
			}
		}
		// When no product has a limit, this goes straight to showing the list.
		checkMaxOrdersCompleted();
	}

	/**
	 * Works through the queue recursively: it removes the head, asks for its order count, and the
	 * success callback calls this method again; once the queue is empty it reveals the list and
	 * attaches the adapter.
	 */
	protected void checkMaxOrdersCompleted() {
		if (mProductsToCheckForMaxOrderCount.size() != 0) {
			final ProductModel product = mProductsToCheckForMaxOrderCount.remove(0);
			mProductController.getOrderCount(new ProductController.OrderCountListener() {
				@Override
				public void onFailed(String errorString) {
					// A failure shows a toast and does not call checkMaxOrdersCompleted again, so
					// the remaining queued products get no further requests along this path.
					Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
				}

				@Override
				public void onCompleted(int orderCount) {
					// E.g. maxOrders 2 and orderCount 2 means the limit is reached, so the product
					// is flagged.
					if (orderCount >= product.maxOrders) {
						mProductsExceededMaxOrderCount.add(product.id);
					}
					checkMaxOrdersCompleted();
				}
			}, product.id);
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
			mListView.setVisibility(View.VISIBLE);
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.VISIBLE);
			}
			// Attaching the adapter builds every partner row, which reads the finished exceeded
			// list.
			mListView.setAdapter(mCartAdapter);
		}
	}

	/**
	 * Per-partner totals in hundredths, filled by bindSummary and then passed by getView to
	 * bindButtonInteraction.
	 */
	protected class CartPartnerPrice {
		boolean areAllVoucher;
		int totalPriceEuros;
		int totalPricePoints;
		int productPriceEuros;
	}

	/**
	 * Receives the cart. Logged-in users continue to the savings account and the max-order checks.
	 * Logged-out users see the list at once, with no max-order checks and no balance check.
	 */
	protected class CartControllerHandler implements CartController.GetCartControllerListener {

		@Override
		public void onFailed(String errorString) {
			// On failure only the progress bar is hidden; the list stays invisible until a later
			// load succeeds.
			mProgressBar.setVisibility(View.INVISIBLE);
			Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCompleted(CartModel cart) {
			mCart = cart;
			if (Account.isLoggedIn(getActivity())) {
				// The list is revealed later, once SavingsAccountControllerListener has run
				// checkMaxOrders.
				mSavingsAccountController.getSavingsAccount(new SavingsAccountControllerListener());
			} else {
				if (mEmptyView != null) {
					mEmptyView.setVisibility(View.VISIBLE);
				}
				mListView.setAdapter(mCartAdapter);
				mListView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
				mListView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * All three outcomes go on to checkMaxOrders so the list still appears; only a successful load
	 * stores the account used for the balance check.
	 */
	protected class SavingsAccountControllerListener implements SavingsAccountController.SavingsAccountListener {

		@Override
		public void onModuleNotActive(String errorMessage) {
			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			checkMaxOrders();
		}

		@Override
		public void onFailed(String errorString) {
			Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
			checkMaxOrders();
		}

		@Override
		public void onCompleted(SavingsAccountModel savingsAccount) {
			mSavingsAccount = savingsAccount;
			checkMaxOrders();
		}

	}

	/**
	 * Builds one row per partner, containing that partner's product rows, a price summary,
	 * warnings and an order button.
	 */
	protected class CartAdapter extends BaseAdapter {

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows cannot be selected as a whole; buttons and spinners inside them still receive
			// their own clicks.
			return false;
		}

		@Override
		public int getCount() {
			// Reports zero rows until a cart has loaded, which also makes the empty view show.
			return mCart == null ? 0 : mCart.partnerProducts.size();
		}

		@Override
		public Object getItem(int position) {
			return mCart == null ? null : mCart.partnerProducts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mCart == null ? 0 : mCart.partnerProducts.get(position).hashCode();
		}

		@Override
		public View getView(int cartPartnerPosition, View convertView, ViewGroup parent) {
			// convertView is ignored and a new row is inflated each time, so the product
			// LinearLayout starts empty and products are never added twice.
			final CartPartnerModel cartPartner = (CartPartnerModel) mCart.partnerProducts.get(cartPartnerPosition);
			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			View cartItemView = layoutInflater.inflate(R.layout.shop_cart_item, parent, false);

			TextView partnerTextView = (TextView) cartItemView.findViewById(R.id.la_shop_cart_item_title);
			String nameAtPartner = String.format(getActivity().getString(R.string.la_shop_cart_je_bestelt_bij__), cartPartner.partner.name);
			partnerTextView.setText(nameAtPartner);
			LinearLayout productListView = (LinearLayout) cartItemView.findViewById(R.id.la_shop_cart_item_product_list);

			for (int i = 0; i < cartPartner.products.size(); i++) {
				CartProductModel product = (CartProductModel) cartPartner.products.get(i);
				bindProductsOverview(cartPartner, product, layoutInflater, productListView, i == cartPartner.products.size() - 1);
			}

			CartPartnerPrice cartPartnerPrice = new CartPartnerPrice();
			// bindSummary must run first because it fills cartPartnerPrice, and
			// bindMaxOrderCheck's result decides whether the order button is disabled.
			bindSummary(cartItemView, cartPartner, cartPartnerPrice);
			boolean hasMaxOrdersExceeded = bindMaxOrderCheck(cartItemView, cartPartner);
			bindButtonInteraction(cartItemView, cartPartner, hasMaxOrdersExceeded, cartPartnerPrice.totalPriceEuros, cartPartnerPrice.areAllVoucher, cartPartnerPrice.totalPricePoints);
			return cartItemView;
		}

		/**
		 * Inflates one product row, fills image, brand, name, delivery text, quantity and prices,
		 * and appends it to the partner's LinearLayout.
		 */
		protected void bindProductsOverview(final CartPartnerModel cartPartner, final CartProductModel product, LayoutInflater layoutInflater, LinearLayout listView, boolean isLast) {
			View view = layoutInflater.inflate(R.layout.shop_cart_item_product, listView, false);

			RoundedImageView poiImage = (RoundedImageView) view.findViewById(R.id.la_shop_cart_item_product_image);
			// The placeholder shows until the first image URL, if there is one, finishes loading.
			poiImage.setImageDrawable(PlaceholderUtils.getPlaceholderDrawable(getContext()));
			if (product.getProduct().images.size() > 0) {
				ImageLoader imageLoader = RequestManager.getImageLoader(getActivity());
				poiImage.setImageUrl(product.getProduct().images.get(0), imageLoader);
			}

			// The brand is set only when it is non-null and non-empty; otherwise the layout's
			// default text stays.
			if (product.getProduct().brand != null && product.getProduct().brand.name != null && product.getProduct().brand.name.length() != 0) {
				TextView brandName = (TextView) view.findViewById(R.id.la_shop_cart_item_product_brand);
				brandName.setText(product.getProduct().brand.name);
			}

			TextView productName = (TextView) view.findViewById(R.id.la_shop_cart_item_product_name);
			productName.setText(product.getProduct().name);

			TextView deliveryTime = (TextView) view.findViewById(R.id.la_shop_cart_item_product_deliverytime);
			if (product.getProduct().isVoucher) {
				deliveryTime.setText(getResources().getString(R.string.la_shop_cart_product_voucher_delivery, cartPartner.partner.name));
			} else {
				// Fill the delivery time TextView from the "deliveryTime" spec
				for (HashMap<String, String> spec : product.getProduct().specs) {
					// Each spec is a map; a spec whose "property" is "deliveryTime" supplies its
					// "value". The break leaves only the inner loop, so if several specs match,
					// the last one wins.
					for (Map.Entry<String, String> specProperty : spec.entrySet()) {
						if (specProperty.getKey().equals("property") && specProperty.getValue().equals("deliveryTime")) {
							deliveryTime.setText(getResources().getString(R.string.la_shop_cart_product_deliverytime, spec.get("value")));
							break;
						}
					}
				}
			}

			Button removeProduct = (Button) view.findViewById(R.id.la_shop_cart_item_product_remove_button);
			removeProduct.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {
					// Shows progress during the removal; ProductRemovedListener hides it and
					// reloads the cart.
					mProgressBar.setVisibility(View.VISIBLE);
					Utils.createGAEventButtonPress(getActivity(), R.string.ga_shop_cart_remove_product_button);
					mCartController.removeProduct(cartPartner.partner.id, product.getId(), new ProductRemovedListener());
				}
			});
			bindProductsOverviewQuantity(cartPartner, product, view);
			bindProductsOverviewPoints(product, view);
			bindProductsOverviewEuros(product, view);

			View separator = view.findViewById(R.id.la_shop_cart_item_product_separator);
			// The last product of a partner gets no separator beneath it.
			separator.setVisibility(isLast ? View.GONE : View.VISIBLE);

			listView.addView(view);
		}

		/**
		 * Offers quantities 1 through generateMaxNumbers as strings and sends a change to the
		 * server as soon as it is picked.
		 */
		protected void bindProductsOverviewQuantity(final CartPartnerModel cartPartner, final CartProductModel product, View view) {
			Spinner spinner = (Spinner) view.findViewById(R.id.la_shop_cart_item_product_quantity_quantity_spinner);
			final ArrayList<String> quantityList = new ArrayList<>();

			int numItemsInSpinner = generateMaxNumbers(product);

			for (int i = 1; i <= numItemsInSpinner; i++) {
				quantityList.add(String.valueOf(i));
			}

			// The item layout comes from a theme attribute and falls back to
			// R.layout.spinner_item; the TypedArray is recycled once the id has been read.
			TypedArray typedArray = getActivity().obtainStyledAttributes(new int[]{R.attr.la_shop_cart_item_product_quantity_quantity_spinner_item_layout});

			ArrayAdapter<String> quantityDataAdapter = new ArrayAdapter<>(getActivity(),
					typedArray.getResourceId(0, R.layout.spinner_item),
					android.R.id.text1, quantityList);

			typedArray.recycle();

			quantityDataAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
			spinner.setAdapter(quantityDataAdapter);

			// Position is quantity minus one, e.g. quantity 3 selects "3" at position 2;
			// generateMaxNumbers never returns less than the quantity, so the position exists.
			spinner.setSelection(product.getQuantity() - 1, true);

			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					int newQuantity = Integer.parseInt(quantityList.get(position));

					// Selecting the current quantity, including the initial selection above, sends
					// no request.
					if (newQuantity != product.getQuantity()) {
						Utils.createGAEventButtonPress(getActivity(), R.string.ga_shop_cart_modify_amount_button);
						// Disable the selected view to prevent a second edit;
						// the list is rebuilt once the cart has been reloaded.
						view.setEnabled(false);
						// On success ProductEditListener reloads the cart, which rebuilds this
						// row.
						mCartController.editProduct(cartPartner.partner.id, product.getId(), newQuantity, new ProductEditListener());
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		/**
		 * Determines how many quantity values are offered for a product. <br>
		 * The maxQuantity is capped by the stock when the stock is non-zero,
		 * and is never lower than the quantity already in the cart.
		 *
		 * @param cartItem the {@link CartProductModel} to determine the quantity for
		 * @return the highest quantity value to offer for this item
		 */
		private int generateMaxNumbers(CartProductModel cartItem) {
			// E.g. maxQuantity 10, stock 4, quantity 2 gives 4; stock 0 keeps 10; maxQuantity 3,
			// stock 0, quantity 5 gives 5.
			ProductModel productModel = cartItem.getProduct();
			// default value for the quantity dropdown of this item
			int max = productModel.getMaxQuantity();

			// since there need not be a relation between maxQuantity,
			// (the maximum you can order), and stock (what we have in stock),
			// just use the product stock if:
			//   1. the stock isn't 0
			//   2. the stock is lower than the maxQuantity
			if (max > productModel.getStock() && productModel.getStock() != 0) {
				max = productModel.getStock();
			}

			// the quantity already in the cart
			int min = cartItem.getQuantity();

			// use the higher of both values
			return Math.max(max, min);
		}

		/**
		 * Sums price times quantity for every product, splits each extra cost into the in-app
		 * total or the external total, and fills the summary rows, payment description and savings
		 * label.
		 */
		protected void bindSummary(View view, CartPartnerModel cartPartner, CartPartnerPrice cartPartnerPrice) {
			// Reset variables
			int totalFromPrice = 0;
			int totalExternalPrice = 0;
			cartPartnerPrice.totalPriceEuros = 0;
			cartPartnerPrice.productPriceEuros = 0;
			cartPartnerPrice.totalPricePoints = 0;
			// Starts true and is ANDed with each product's isVoucher, so it stays true only when
			// every product is a voucher.
			cartPartnerPrice.areAllVoucher = true;
			for (int i = 0; i < cartPartner.products.size(); i++) {
				CartProductModel product = (CartProductModel) cartPartner.products.get(i);
				cartPartnerPrice.productPriceEuros += product.getProduct().maxPriceEuro * product.getQuantity();
				cartPartnerPrice.totalPricePoints += product.getProduct().maxPricePoints * product.getQuantity();
				totalExternalPrice += product.getProduct().externalPriceEuro * product.getQuantity();
				totalFromPrice += product.getProduct().msrp * product.getQuantity();
				cartPartnerPrice.areAllVoucher &= product.getProduct().isVoucher;
			}

			String productTotal = mEuroFormat.format(0.01f * cartPartnerPrice.productPriceEuros);
			TextView sub_total_text = (TextView) view.findViewById(R.id.la_shop_cart_item_summary_sub_total_price);
			sub_total_text.setText(productTotal);

			int shippingCostsPrice = 0;
			// A cost joins the in-app total only when it is positive and not paid externally;
			// otherwise it is added to the external total, where a zero price adds nothing.
			if (cartPartner.shippingCosts.price > 0 && !cartPartner.shippingCosts.hasExternalPayment) {
				shippingCostsPrice = cartPartner.shippingCosts.price;
			} else {
				totalExternalPrice += cartPartner.shippingCosts.price;
			}

			int administrationCostsPrice = 0;
			if (cartPartner.administrationCosts.price > 0 && !cartPartner.administrationCosts.hasExternalPayment) {
				administrationCostsPrice = cartPartner.administrationCosts.price;
			} else {
				totalExternalPrice += cartPartner.administrationCosts.price;
			}

			int reservationCostsPrice = 0;
			if (cartPartner.reservationCosts.price > 0 && !cartPartner.reservationCosts.hasExternalPayment) {
				reservationCostsPrice = cartPartner.reservationCosts.price;
			} else {
				totalExternalPrice += cartPartner.reservationCosts.price;
			}

			// E.g. products 2000 plus in-app shipping 495 gives 2495; an external administration
			// cost of 100 goes to totalExternalPrice instead.
			cartPartnerPrice.totalPriceEuros = cartPartnerPrice.productPriceEuros + shippingCostsPrice + administrationCostsPrice + reservationCostsPrice;

			View administrationView = view.findViewById(R.id.la_shop_cart_item_summary_administration_row);
			// Each cost row shows whenever its price is positive, whether it is paid in-app or
			// externally.
			if (cartPartner.administrationCosts.price > 0) {
				String administrationCosts = mEuroFormat.format(0.01f * cartPartner.administrationCosts.price);
				administrationView.setVisibility(View.VISIBLE);
				TextView reservationCostsTextView = (TextView) view.findViewById(R.id.la_shop_cart_item_summary_administration_price);
				reservationCostsTextView.setText(administrationCosts);
			} else {
				administrationView.setVisibility(View.GONE);
			}

			View reservationView = view.findViewById(R.id.la_shop_cart_item_summary_reservation_row);
			if (cartPartner.reservationCosts.price > 0) {
				reservationView.setVisibility(View.VISIBLE);
				String reservationCosts = mEuroFormat.format(0.01f * cartPartner.reservationCosts.price);
				TextView reservationCostsTextView = (TextView) view.findViewById(R.id.la_shop_cart_item_summary_reservation_price);
				reservationCostsTextView.setText(reservationCosts);
			} else {
				reservationView.setVisibility(View.GONE);
			}

			View shippingView = view.findViewById(R.id.la_shop_cart_item_summary_shipping_row);
			if (cartPartner.shippingCosts.price > 0) {
				shippingView.setVisibility(View.VISIBLE);
				TextView sub_shipping_price = (TextView) view.findViewById(R.id.la_shop_cart_item_summary_shipping_price);
				String shippingCosts = mEuroFormat.format(0.01f * cartPartner.shippingCosts.price);
				sub_shipping_price.setText(shippingCosts);
			} else {
				shippingView.setVisibility(View.GONE);
			}

			bindSummaryOverviewPoints(cartPartnerPrice.totalPricePoints, view);
			bindSummaryTerms(cartPartner, view);

			String totalString = mEuroFormat.format(0.01f * cartPartnerPrice.totalPriceEuros);
			TextView remainingPriceTextView = (TextView) view.findViewById(R.id.la_shop_cart_item_summary_remaining_price);
			remainingPriceTextView.setText(totalString);

			View extraAmountView = view.findViewById(R.id.la_shop_cart_item_summary_external_row);
			// The external row is hidden only when the sum is zero; the info icon is wired only
			// while the row shows.
			if (totalExternalPrice > 0) {
				String extraAmount = mEuroFormat.format(0.01f * totalExternalPrice);
				TextView extraAmountTextView = (TextView) view.findViewById(R.id.la_shop_cart_item_summary_external_price);
				extraAmountTextView.setText(extraAmount);

				bindExternalPaymentsInfo(view);
			} else {
				extraAmountView.setVisibility(View.GONE);
			}

			TextView priceDescriptionTextView = (TextView) view.findViewById(R.id.la_shop_cart_item_price_description);
			// Points only gives the points text, euros only gives the online-payment text, and any
			// other case, including both zero, gives the combined text.
			if (cartPartnerPrice.totalPriceEuros == 0 && cartPartnerPrice.totalPricePoints != 0) {
				priceDescriptionTextView.setText(R.string.la_shop_cart_item_summary_payment_points);
			} else if (cartPartnerPrice.totalPriceEuros != 0 && cartPartnerPrice.totalPricePoints == 0) {
				priceDescriptionTextView.setText(R.string.la_shop_cart_item_summary_payment_ideal);
			} else {
				priceDescriptionTextView.setText(R.string.la_shop_cart_item_summary_payment_points_ideal);
			}

			// Savings are the MSRP total minus what is paid in-app for products and externally;
			// e.g. MSRP 3000, products 2000, external 500 gives 500. A negative result is passed
			// on unchanged.
			int totalSavings = totalFromPrice - (cartPartnerPrice.productPriceEuros + totalExternalPrice);
			bindTotalSavingsLabel(view, totalSavings);
		}

		/**
		 * Returns true when any product of this partner is in the exceeded list, and shows a
		 * warning naming the loaded person's first name plus one product or a list of products.
		 */
		protected boolean bindMaxOrderCheck(View cartItemView, final CartPartnerModel cartPartner) {
			boolean hasProductsExceeding = false;

			ArrayList<ProductModel> productsExceedingMaxOrders = new ArrayList<>();
			for (int product_idx = 0; product_idx < cartPartner.products.size(); product_idx++) {
				ProductModel product = cartPartner.products.get(product_idx).getProduct();
				if (mProductsExceededMaxOrderCount.contains(product.id)) {
					productsExceedingMaxOrders.add(product);
				}
			}

			if (productsExceedingMaxOrders.size() != 0) {
				TextView warning = (TextView) cartItemView.findViewById(R.id.la_shop_cart_item_warning);
				warning.setVisibility(View.VISIBLE);

                PersonModel person = mPersonController.getLoadedPerson();
				if (productsExceedingMaxOrders.size() == 1) {
					ProductModel product = productsExceedingMaxOrders.get(0);
					warning.setText(getString(R.string.la_shop_cart_item_max_orders_warning, person.firstName, product.name, product.maxOrders));
				} else {
					// Builds one line per flagged product and inserts them all into the
					// multiple-product template.
					String productsLineText = "";
					for (int product_idx = 0; product_idx < productsExceedingMaxOrders.size(); product_idx++) {
						ProductModel product = productsExceedingMaxOrders.get(product_idx);
						if (mProductsExceededMaxOrderCount.contains(product.id)) {
							productsLineText += getString(R.string.la_shop_cart_item_max_orders_warning_multiple_line, product.name);
						}
					}
					String productsText = getString(R.string.la_shop_cart_item_max_orders_warning_multiple, person.firstName, productsLineText);
					warning.setText(productsText);
				}
				hasProductsExceeding = true;
			}

			return hasProductsExceeding;
		}

		/**
		 * Tapping the info icon opens a dialog explaining external payments; the OK button only
		 * dismisses it.
		 */
		protected void bindExternalPaymentsInfo(View view) {
			final View iconView = view.findViewById(R.id.la_shop_cart_item_summary_external_icon);
			iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
					dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
						@Override
						public void onClick() {
							dialog.dismiss();
						}
					});
					dialog.setMessage(getString(R.string.la_shop_cart_item_external_info));
					dialog.show(getActivity().getSupportFragmentManager(), "dialog");
				}
			});
			// Enlarge the touch area of the info icon
			final View iconParent = (View) iconView.getParent();
			// Posted so it runs after layout, when getHitRect returns real bounds; the icon's hit
			// area grows by 30dp on each side through the parent's TouchDelegate.
			iconParent.post(new Runnable() {
				@Override
				public void run() {
					Rect r = new Rect();
					iconView.getHitRect(r);
					r.top -= Utils.dpToPixels(getContext(), 30);
					r.left -= Utils.dpToPixels(getContext(), 30);
					r.right += Utils.dpToPixels(getContext(), 30);
					r.bottom += Utils.dpToPixels(getContext(), 30);
					iconParent.setTouchDelegate(new TouchDelegate(r, iconView));
				}
			});
		}

		/**
		 * Wires the order button. It is disabled when a max-order limit was reached; otherwise it
		 * opens ordering or registration, and for logged-in users it is disabled again when the
		 * points balance is too low.
		 */
		protected void bindButtonInteraction(View view, final CartPartnerModel cartPartner, boolean hasMaxOrdersExceeded, final int totalOrderPrice, final boolean allAreVouchers, int totalPoints) {
			final SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			Button orderButton = (Button) view.findViewById(R.id.la_shop_cart_item_order_button);
			TextView warningTextView = (TextView) view.findViewById(R.id.la_shop_cart_item_warning);

			if (hasMaxOrdersExceeded) {
				orderButton.setEnabled(false);
			} else {
				orderButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View clickedView) {
						// We just consumed the cart, get rid of the local cart
						settings.edit().remove(mCart.id + "_" + cartPartner.partner.id).commit();
						if (Account.isLoggedIn(getActivity())) {
							// OrderActivity receives the partner, the cart, the euro total in
							// hundredths, the voucher flag and whether a phone number is required.
							Intent intent = new Intent(getActivity(), OrderActivity.class);
							intent.putExtra("partnerId", cartPartner.partner.id);
							intent.putExtra("cartId", mCart.id);
							intent.putExtra("totalOrderPrice", totalOrderPrice);
							intent.putExtra("allAreVouchers", allAreVouchers);
							intent.putExtra("AddPhoneNumberShown", cartPartner.phoneNumberRequired);
							startActivity(LinkingFactory.getIntent(getActivity(), intent));
						} else {
							Intent intent = new Intent(getActivity(), RegisterActivity.class);
							startActivity(LinkingFactory.getIntent(getActivity(), intent));
						}
					}
				});

				orderButton.setEnabled(true);

				if (mSavingsAccount != null) {
					// The low-balance warning reuses the max-order warning view; this branch runs
					// only when no limit was exceeded, so the two messages never collide.
					if (mSavingsAccount.getBalance() < totalPoints && Account.isLoggedIn(getActivity())) {
						orderButton.setEnabled(false);
						warningTextView.setVisibility(View.VISIBLE);
						warningTextView.setText(getResources().getString(R.string.la_shop_cart_item_not_enought_points_warning));
					}
				}
			}

		}
	}

	/**
	 * Shows a failed quantity edit in a dialog; a successful edit reloads the whole cart.
	 */
	protected class ProductEditListener implements CartController.CartControllerListener {

		@Override
		public void onFailed(String errorString) {
			final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
			dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
				@Override
				public void onClick() {
					dialog.dismiss();
				}
			});
			dialog.setMessage(errorString);
			dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
			dialog.show(getActivity().getSupportFragmentManager(), "dialog");
		}

		@Override
		public void onCompleted() {
			// The reload runs the full chain again and rebuilds all rows, including the spinner
			// disabled during the edit.
			mCartController.loadShoppingCart(new CartControllerHandler());
		}

	}

	protected class ProductRemovedListener implements CartController.CartControllerListener {

		@Override
		public void onFailed(String errorString) {
			// The callback may arrive after the fragment has been detached, so UI work runs only
			// while it is still attached.
			if (isAdded() && getActivity() != null) {
				mProgressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCompleted() {
			if (isAdded()) {
				mProgressBar.setVisibility(View.INVISIBLE);
				// The list stays visible during this reload; it is rebuilt when
				// checkMaxOrdersCompleted reattaches the adapter.
				mCartController.loadShoppingCart(new CartControllerHandler());
			}
		}
	}

}
