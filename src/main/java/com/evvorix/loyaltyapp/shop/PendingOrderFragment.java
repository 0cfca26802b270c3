/*
 * Shows the user's open order, with a header offering pay and cancel and a list of its products,
 * and blocks the list until the order is resolved. On view creation it asks OrderController for
 * the pending order. The reply fills mOrder and mProducts and refreshes the adapter, or finishes
 * the activity when no order or product list comes back. mPendingOrderLoading tracks an
 * outstanding fetch so onStop can cancel it and onStart can fetch again. Pay hands the order id to
 * OrderActivity and cancel asks the controller to cancel the order, and each finishes this screen.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.NumberFormat;
import java.util.ArrayList;

public class PendingOrderFragment extends BaseFragment {

    protected static final String TAG = PendingOrderFragment.class.getSimpleName();
	protected ListView mListView;
	protected ProgressBar mProgressBar;
	/**
	 * Points at the loaded order's own product list once a reply arrives; it is null until then,
	 * which the adapter reports as zero rows.
	 */
	protected ArrayList<ProductModel> mProducts;
	protected OrderModel mOrder;
    protected OrderController mOrderController;
    protected Button mHeaderPayButton;
    protected Button mHeaderCancelButton;
    protected TextView mHeaderTitleTextView;
    protected TextView mHeaderDescriptiontextView;
    protected TextView mHeaderProductsInfoTextView;
    protected View mHeaderView;
    protected PendingOrderAdapter mAdapter;
    /**
     * True from the start of a pending order fetch until either callback runs.
     */
    private boolean mPendingOrderLoading;
    /**
     * Set in onStop when a fetch was still running, so onStart repeats it after the cancel.
     */
    private boolean mReloadPendingOrder;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        
		View view = inflater.inflate(R.layout.pending_order_fragment, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.la_shop_order_pending_progressbar);
        mListView = (ListView) view.findViewById(R.id.la_shop_order_pending_listview);
        mAdapter = new PendingOrderAdapter();

        mHeaderView = inflater.inflate(R.layout.pending_order_header, null);
        mHeaderTitleTextView = (TextView) mHeaderView.findViewById(R.id.la_shop_order_pending_header_title);
        mHeaderDescriptiontextView = (TextView) mHeaderView.findViewById(R.id.la_shop_order_pending_header_description);
        mHeaderPayButton = (Button) mHeaderView.findViewById(R.id.la_shop_order_pending_header_pay_button);
        mHeaderCancelButton = (Button) mHeaderView.findViewById(R.id.la_shop_order_pending_header_cancel_button);
        mHeaderProductsInfoTextView = (TextView) mHeaderView.findViewById(R.id.la_shop_order_pending_header_products_info);
 
        mHeaderPayButton.setOnClickListener(new PayClickListener());
        mHeaderCancelButton.setOnClickListener(new CancelClickListener());
        
        // The header is added before setAdapter, which older Android versions require for header
        // views.
        mListView.addHeaderView(mHeaderView);
        mListView.setAdapter(mAdapter);
        
        mOrderController = new OrderController(getActivity());
        // Flagged before the request is queued so an onStop during the fetch records it for
        // reloading.
        mPendingOrderLoading = true;
        mOrderController.getPendingOrders(new PendingOrderListener());
        // The list stays non-interactive until a callback re-enables it.
        Utils.disableUserInteraction(mListView, true);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.createGAScreenView(getActivity(), R.string.ga_shop_order_pending);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Only a fetch cut off by onStop is repeated; a screen that already loaded keeps its data.
		if (mReloadPendingOrder) {
			mReloadPendingOrder = false;
			mPendingOrderLoading = true;
			mOrderController.getPendingOrders(new PendingOrderListener());
		}
	}
    

    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	if (mOrderController != null) {
    		// stop() cancels the fetch without any callback, so this copy is the only record that
    		// the fetch must be repeated.
    		mReloadPendingOrder = mPendingOrderLoading;
    		mOrderController.stop();
    	}
    }



	protected void bindItem(ViewHolder viewHolder, ProductModel item) {
		// Brand text falls back to empty when the product has no brand or brand name, so a
		// recycled row never shows a previous product's brand.
		String brandText = "";

		if (item.brand != null && item.brand.name != null) {
			brandText = item.brand.name;
		}
		viewHolder.name.setText(item.name);
		viewHolder.brandname.setText(brandText);
		bindPriceLayout(viewHolder, item);

		// Only the first image URL is shown; with none, the image view is left untouched.
		if (item.images.size() != 0) {
			viewHolder.imageView.setImageUrl(item.images.get(0), RequestManager.getImageLoader(getActivity()));
		} else {
			Log.e(TAG, "no images available");
		}
	}


	protected void bindPriceLayout(ViewHolder viewHolders, ProductModel item) {
		NumberFormat euroFormat = com.evvorix.lastdlib.Utils.getEuroFormatter();
		NumberFormat spaarpuntenFormat = com.evvorix.lastdlib.Utils.getPointsFormatter();
		
		/** Price euro
		 *  Show -> price euro and msrp euro
		 */
		TextView priceEuroTextView = (TextView) viewHolders.priceLayout.findViewById(R.id.la_shop_order_pending_item_price_euro);
		TextView priceEuroMsrpTextView = (TextView) viewHolders.priceLayout.findViewById(R.id.la_shop_order_pending_item_msrp_price_euro);
		// Prices are divided by 100 before formatting, so a minPriceEuro of 1250 is passed to the
		// euro formatter as 12.5.
		priceEuroTextView.setText(euroFormat.format((item.minPriceEuro/100.0f)));
		priceEuroMsrpTextView.setText(euroFormat.format((item.msrp/100.0f)));

		
		/** Price spaarpunten
		 */ 
		TextView priceSpaarpuntenTextView = (TextView) viewHolders.priceLayout.findViewById(R.id.la_shop_order_pending_item_price_points);
		// Points go through the same division, so 500 becomes 5.0 before the points formatter, and
		// the result fills the placeholder of the spaarpunten string.
		String points = spaarpuntenFormat.format((item.minPricePoints / 100.0f));
		priceSpaarpuntenTextView.setText(String.format(getResources().getString(R.string.la_shop___spaarpunten), points));		
	}

    
	protected class ViewHolder {
		public ViewGroup view;
		public TextView brandname;
		public TextView name;
		public RoundedImageView imageView;
		public View priceLayout;
	}

	protected class PendingOrderAdapter extends BaseAdapter {
		
		@Override
		public boolean isEnabled(int position) {
			// Every row is disabled, so product rows ignore taps and the list is only for display.
			return false;
		}


		@Override
		public int getCount() {
			return mProducts == null ? 0 : mProducts.size();
		}

		@Override
		public Object getItem(int position) {
			return mProducts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return mProducts.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProductModel item = (ProductModel) mProducts.get(position);
			ViewHolder viewHolder;

			View view = convertView;
			// A new row inflates the layout once and caches its views in a ViewHolder tag; a
			// recycled row reuses that holder.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.shop_order_pending_list_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.view = (ViewGroup) view.findViewById(R.id.la_shop_order_item_view);
				viewHolder.brandname = (TextView) view.findViewById(R.id.la_shop_order_pending_item_brand);
				viewHolder.name = (TextView) view.findViewById(R.id.la_shop_order_pending_item_name);
				viewHolder.imageView = (RoundedImageView) view.findViewById(R.id.la_shop_order_pending_item_image);
				viewHolder.priceLayout = view.findViewById(R.id.la_shop_pending_item_price_include);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			bindItem(viewHolder, item);
			return view;
		}
    }
	
    protected class PendingOrderListener implements OrderController.GetPendingOrdersListener {

        @Override
        public void onFailed(String errorString) {
        	mPendingOrderLoading = false;
        	// Callbacks can arrive after the fragment is detached, when getActivity and
        	// getResources are unavailable, so UI work is skipped then; the loading flag is still
        	// cleared.
        	if (PendingOrderFragment.this.isAdded()) {
	        	mProgressBar.setVisibility(View.INVISIBLE);
	            Utils.disableUserInteraction(mListView, false);
	            // The dialog's OK only dismisses it; no retry is started here.
	            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
	            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
	                @Override
	                public void onClick() {
	                    dialog.dismiss();
	                }
	            });
	
	            dialog.setMessage(errorString);
	            dialog.setTitle(PendingOrderFragment.this.getResources().getString(R.string.la_general_alert_title));
	            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        	}
        }

        @Override
        public void onCompleted(OrderModel order) {
        	mPendingOrderLoading = false;
        	if (PendingOrderFragment.this.isAdded()) {
        		mProgressBar.setVisibility(View.INVISIBLE);
        		Utils.disableUserInteraction(mListView, false);
        		mOrder = order;
        		
        		if (mProducts == null) {
        			mProducts = new ArrayList<ProductModel>();
        		}

        		// No pending order or no product list means there is nothing to pay or cancel, so
        		// the screen closes.
        		if (mOrder == null) {
        			getActivity().finish();
        		} else {
        			if (mOrder.products == null) {
        				getActivity().finish();
        				return;
        			}
        			mProducts = mOrder.products;

        			// The header wording depends on the count: exactly one product gets the
        			// singular text, and any other count gets the plural.
        			if (mProducts.size() == 1) {
        				mHeaderProductsInfoTextView.setText(getResources().getString(R.string.la_shop_pending_orders_single_product));
        			} else {
        				mHeaderProductsInfoTextView.setText(getResources().getString(R.string.la_shop_pending_orders_multiple_products));
        			}
        			mAdapter.notifyDataSetChanged();
        		}
        	}
        }
    }



    protected class CancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Ignored until the pending order has loaded.
            if (mOrder == null) {
                return;
            }
            mProgressBar.setVisibility(View.VISIBLE);
            Utils.disableUserInteraction(mListView, true);
            
            // The list stays blocked while the cancel request runs; only its callbacks unblock it.
            mOrderController.cancelOrder(mOrder.id, new CancelOrderListener());

        }

        protected class CancelOrderListener implements OrderController.CancelOrderListener {

            @Override
            public void onFailed(String errorString) {
                mProgressBar.setVisibility(View.INVISIBLE);
                Utils.disableUserInteraction(mListView, false);
	            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
	            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
	                @Override
	                public void onClick() {
	                    dialog.dismiss();
	                }
	            });
	
	            dialog.setMessage(errorString);
	            dialog.setTitle(PendingOrderFragment.this.getResources().getString(R.string.la_general_alert_title));
	            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onCompleted() {
                mProgressBar.setVisibility(View.INVISIBLE);
                Utils.disableUserInteraction(mListView, false);
                // Once the order is cancelled there is nothing left to show, so the screen closes.
                getActivity().finish();
            }
        }
    }
    
    protected class PayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
        	if (mOrder == null) {
        		return;
        	}
        	Intent intent = new Intent(getActivity(), OrderActivity.class);
        	// The extras carry a restartPayment flag and the order id to OrderActivity, and the
        	// intent passes through LinkingFactory before it starts.
        	intent.putExtra("restartPayment", true);
        	intent.putExtra("orderId", mOrder.id);
        	startActivity(LinkingFactory.getIntent(getActivity(), intent));
        	// This screen finishes right away, so it is removed from the back stack behind the
        	// payment screen.
        	getActivity().finish();
        }

    }
}
