/*
 * Shows ordered products as a list, one row per product of each order, filtered by the "type"
 * argument into vouchers, products or all orders. onCreateView builds the views and calls
 * loadData. loadData empties the row list and asks OrderController for the overview.
 * OrderOverviewListener flattens the returned orders into OrderProduct rows and refreshes the
 * adapter, whose binding calls back into setListItemViewHolder. mProgressBar also marks a load
 * that has not finished: onStop cancels the controller, and onStart reloads only while the bar is
 * still visible. Voucher rows keep a checkbox state in private SharedPreferences and hand the
 * order's voucher link to an ACTION_VIEW intent.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.lastdlib.PlaceholderUtils;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OrderOverviewListFragment extends BaseFragment {

    /**
     * SharedPreferences file that holds the voucher checkbox states, keyed by order ID and product
     * ID.
     */
    private static final String PREFS_NAME = "OrderOverviewFragmentPrefs";
    protected static final String TAG = OrderOverviewListFragment.class.getSimpleName();
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected OrderOverviewListAdapter mAdapter;
    protected RelativeLayout mFeedbackView;
    protected TextView mFeedbackTextView;
    protected ProgressBar mProgressBar;

    /**
     * True after onStop cancelled the controller; onStart reads it together with the progress
     * bar's visibility to decide whether to restart the load.
     */
    private boolean mLoadStopped;

    protected OrderController mOrderController;

    /**
     * Flattened rows, one per product of each order; null until the first loadData, and
     * getItemCount treats null as zero rows.
     */
    protected ArrayList<OrderProduct> mOrderProductList;

    /**
     * Value of the "type" argument, compared with OrderOverviewFragment.VOUCHER_TAG and
     * PRODUCT_TAG to pick the filter, the feedback text and the analytics screen.
     */
    protected String mOrderListType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.shop_order_overview_list_fragment, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.la_shop_order_overview_list_recycler_view);
        mFeedbackView = (RelativeLayout) view.findViewById(R.id.la_shop_order_overview_list_feedback_view);
        mFeedbackTextView = (TextView) view.findViewById(R.id.la_shop_order_overview_list_feedback);
        ImageView feedbackImage = (ImageView) view.findViewById(R.id.la_shop_order_overview_list_feedback_image);

        mProgressBar  = (ProgressBar) view.findViewById(R.id.la_shop_order_overview_list_progressbar);
        // The feedback view stays hidden until a load completes with no rows.
        mFeedbackView.setVisibility(View.INVISIBLE);
        mAdapter = new OrderOverviewListAdapter();
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The creator of this fragment must supply the arguments; loadData calls equals on this
        // value, so it must not be null.
        mOrderListType = getArguments().getString("type");
        bindFeedBack(mOrderListType, mFeedbackTextView, feedbackImage, view);
        // The controller is created before loadData, which uses it immediately below.
        mOrderController = new OrderController(getActivity());

        mLoadStopped = false;
        loadData();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load cut off by onStop starts again.
        if (mLoadStopped && mProgressBar.getVisibility() == View.VISIBLE) {
            // Both the success and the failure callback hide the progress bar, so a visible bar
            // means no answer arrived before onStop cancelled the request.
            loadData();
        }
        // Cleared in every case, so a later onStart without a new onStop does not reload.
        mLoadStopped = false;
    }



    /**
     * Chooses the empty-list message by list type; vouchers and products go through protected
     * hooks that a subclass can override, and any other type gets the generic text.
     */
    private void bindFeedBack(String OrderListType, TextView feedbackTextView, ImageView feedBackImage, View root) {
        if (mOrderListType != null && mOrderListType.equals(OrderOverviewFragment.VOUCHER_TAG)) {
            bindVoucherFeedback(feedbackTextView, feedBackImage, root);
        } else if (mOrderListType != null && mOrderListType.equals(OrderOverviewFragment.PRODUCT_TAG)) {
            bindProductFeedbaack(feedbackTextView, feedBackImage, root);
        } else {
            mFeedbackTextView.setText(R.string.la_shop_order_overview_list_feedback);
        }
    }

    /**
     * Also receives the image and root view so an override can change more than the text; this
     * version sets only the text.
     */
    protected void bindVoucherFeedback(TextView feedbackTextView, ImageView feedBackImage, View root) {
        feedbackTextView.setText(R.string.la_shop_order_overview_list_voucher_feedback);
    }

    protected void bindProductFeedbaack(TextView feedbackTextView, ImageView feedBackImage, View root) {
        feedbackTextView.setText(R.string.la_shop_order_overview_list_product_feedback);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mOrderController != null) {
            mOrderController.stop();
            // Set only when a controller exists, which is the case once onCreateView has run.
            mLoadStopped = true;
        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment is reported visible, logs an analytics screen view whose name is
        // chosen by list type, in the same way as the feedback text.
        if (isVisibleToUser) {
            if (mOrderListType != null && mOrderListType.equals(OrderOverviewFragment.VOUCHER_TAG)) {
                Utils.createGAScreenView(getContext(), R.string.ga_shop_order_overview_vouchers);
            } else if (mOrderListType != null && mOrderListType.equals(OrderOverviewFragment.PRODUCT_TAG)) {
                Utils.createGAScreenView(getContext(), R.string.ga_shop_order_overview_products);
            } else {
                Utils.createGAScreenView(getContext(), R.string.ga_shop_order_overview);
            }
        }
    }


    /**
     * Shows the progress bar, hides the list and starts a new empty row list, so rows from a
     * previous load are dropped. The controller's second argument is true for vouchers, false for
     * products and null for all orders.
     */
    protected void loadData() {
        mProgressBar.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.INVISIBLE);
        mOrderProductList = new ArrayList<OrderProduct>();
        if (mOrderListType.equals(OrderOverviewFragment.VOUCHER_TAG)) {
            mOrderController.getOrderOverview(new OrderOverviewListener(), true);
        } else if (mOrderListType.equals(OrderOverviewFragment.PRODUCT_TAG)) {
            mOrderController.getOrderOverview(new OrderOverviewListener(), false);
        } else {
            mOrderController.getOrderOverview(new OrderOverviewListener(), null);
        }
    }

    /**
     * Binds one row. Rows are recycled, so each optional view is reset first (voucher block gone,
     * placeholder image, brand cleared, delivery hidden) and the current product's data may then
     * show it again.
     */
    protected void setListItemViewHolder(ViewHolder holder, int position) {
        final OrderProduct orderProduct = mOrderProductList.get(position);
        holder.voucherView.setVisibility(View.GONE);
        // The placeholder is set first so a recycled row does not show the previous product's
        // image while the first URL loads; a product with no images keeps the placeholder.
        holder.image.setImageDrawable(PlaceholderUtils.getPlaceholderDrawable(getContext()));
        if (orderProduct.product.images.size() > 0) {
            holder.image.setImageUrl(orderProduct.product.images.get(0), RequestManager.getImageLoader(getActivity()));
        }
        if (orderProduct.product.brand != null) {
            holder.brandTextView.setText(orderProduct.product.brand.name);
        } else {
            holder.brandTextView.setText(null);
        }

        holder.nameTextView.setText(orderProduct.product.name);

        bindPriceLayout(holder, orderProduct);

        if (orderProduct.product.isVoucher) {
            bindVoucher(holder, orderProduct);
        }

        holder.deliveryTextView.setVisibility(View.GONE);
        if(orderProduct.product.partner != null && orderProduct.product.partner.name != null) {
            holder.partnerTextView.setText(getResources().getString(R.string.la_shop_order_overview_partner, orderProduct.product.partner.name));
            holder.partnerTextView.setVisibility(View.VISIBLE);
        } else {
            holder.partnerTextView.setVisibility(View.GONE);
        }

        /**
         * delivery
         */
        if (orderProduct.product.isVoucher) {
            // Vouchers show the partner inside the delivery line and always hide the separate
            // partner line; without a partner name the delivery line stays hidden.
            if(orderProduct.product.partner != null && orderProduct.product.partner.name != null) {
                holder.deliveryTextView.setText(getResources().getString(R.string.la_shop_order_overview_voucher_delivery, orderProduct.product.partner.name));
                holder.deliveryTextView.setVisibility(View.VISIBLE);
            }
            holder.partnerTextView.setVisibility(View.GONE);
        } else {
            // Specs are a list of maps. A map whose "property" is "deliveryTime" supplies its
            // "value" as the delivery text. The break ends only the scan of the current map, so if
            // several maps match, the last one sets the text.
            for (HashMap<String, String> hashMap : orderProduct.product.specs) {
                for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                    if (entry.getKey().equals("property") &&
                            entry.getValue().equals("deliveryTime")) {
                        holder.deliveryTextView.setText(
                                getResources().getString(R.string.la_shop_order_overview_deliverytime, hashMap.get("value"))
                        );
                        holder.deliveryTextView.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        }
        // Formats the date as the day without a leading zero, the abbreviated month and a
        // four-digit year, in the device locale, and fills it into the order date string.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        String dateString = sdf.format(orderProduct.orderDate);
        holder.orderDateTextView.setText(getResources().getString(R.string.la_shop_order_overview_delivery_date, dateString));
    }

    protected void bindPriceLayout(ViewHolder holder, OrderProduct orderProduct) {
        // set prices and points
        NumberFormat euroFormatter = com.evvorix.lastdlib.Utils.getEuroFormatter();
        NumberFormat pointsFormatter = com.evvorix.lastdlib.Utils.getPointsFormatter();
        TextView msrpTextView = (TextView) holder.priceLayoutView.findViewById(R.id.la_shop_order_overview_item_msrp_price_euro);
        TextView priceTextView = (TextView) holder.priceLayoutView.findViewById(R.id.la_shop_order_overview_item_price_euro);
        TextView pricePointsTextView = (TextView) holder.priceLayoutView.findViewById(R.id.la_shop_order_overview_item_price_points);
        // Prices are stored in cents: an msrp of 1999 becomes 19.99 before the euro formatter
        // runs.
        msrpTextView.setText(euroFormatter.format(orderProduct.product.msrp * 0.01f));
        priceTextView.setText(euroFormatter.format(orderProduct.product.minPriceEuro * 0.01f));
        // The points value is also scaled by 0.01, so a stored 25000 is formatted as 250.
        String pointFormatted = pointsFormatter.format((orderProduct.product.maxPricePoints * 0.01f));
        pricePointsTextView.setText(String.format(getResources().getString(R.string.la_shop_order_overview_item_points), pointFormatted));
    }

    protected void bindVoucher(ViewHolder holder, final OrderProduct orderProduct) {
        holder.voucherView.setVisibility(View.VISIBLE);
        SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Only the key's presence counts, not its stored value. Order "A1" with product "7" gives
        // the key "A1_7", and the box is checked if that key exists.
        holder.voucherCheckBox.setChecked(prefs.contains(orderProduct.orderId + "_" + orderProduct.product.id));
        // This listener replaces the one from the row's earlier binding, so a click always updates
        // the product currently bound.
        holder.voucherCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                // The box has already toggled when onClick runs, so isChecked is the new state: a
                // checked box writes the key and an unchecked box removes it.
                if (checkBox.isChecked()) {
                    SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(orderProduct.orderId + "_" + orderProduct.product.id, true);
                    // commit writes to storage synchronously before it returns.
                    editor.commit();
                } else {
                    SharedPreferences prefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(orderProduct.orderId + "_" + orderProduct.product.id);
                    editor.commit();
                }

            }
        });
        holder.voucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                Utils.createGAEventButtonPress(getActivity(), R.string.ga_shop_order_overview_voucher_button);
                // Uri.parse or startActivity can throw, for example when no activity handles the
                // intent; the error is logged and the tap has no visible effect.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(orderProduct.voucherPDF));
                    getActivity().startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse voucher url");
                }
            }
        });
    }

    /**
     * One list row: a single product together with the fields of the order it came from.
     */
    protected class OrderProduct {
        public String orderId;
        public String voucherPDF;
        public Date orderDate;
        public ProductModel product;
    }

    /**
     * Holds the child views of one row, looked up once when the row is created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public NetworkImageView image;
        public TextView brandTextView;
        public TextView nameTextView;
        public View priceLayoutView;
        public RelativeLayout voucherView;
        public CheckBox voucherCheckBox;
        public Button voucherButton;
        public TextView partnerTextView;
        public TextView deliveryTextView;
        public TextView orderDateTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            image = (NetworkImageView) itemView.findViewById(R.id.la_shop_order_overview_item_image);
            brandTextView = (TextView) itemView.findViewById(R.id.la_shop_order_overview_item_brand);
            nameTextView = (TextView) itemView.findViewById(R.id.la_shop_order_overview_item_name);
            priceLayoutView = (View) itemView.findViewById(R.id.la_shop_order_overview_item_price_include);
            voucherView = (RelativeLayout)itemView.findViewById(R.id.la_shop_order_overview_item_voucher_view);
            voucherCheckBox = (CheckBox)itemView.findViewById(R.id.la_shop_order_overview_item_voucher_checkbox);
            voucherButton = (Button)itemView.findViewById(R.id.la_shop_order_overview_item_voucher_button);
            partnerTextView = (TextView)itemView.findViewById(R.id.la_shop_order_overview_item_partner);
            deliveryTextView = (TextView)itemView.findViewById(R.id.la_shop_order_overview_item_delivery);
            orderDateTextView = (TextView)itemView.findViewById(R.id.la_shop_order_overview_item_order_date);

        }
    }

    /**
     * Holds no data of its own; it reads mOrderProductList and hands binding to the fragment, so a
     * subclass can change the rows by overriding setListItemViewHolder.
     */
    protected class OrderOverviewListAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_order_overview_list_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            setListItemViewHolder(holder, position);
        }

        @Override
        public int getItemCount() {
            return mOrderProductList == null? 0: mOrderProductList.size();
        }
    }


    /**
     * Receives the controller's result for the request started in loadData.
     */
    protected class OrderOverviewListener implements OrderController.GetOverviewListener {
        @Override
        public void onFailed(String errorString) {
            // On failure the list stays invisible and the feedback view keeps its state. Because
            // the bar is hidden, onStart will not retry. The message is shown in a dialog whose OK
            // button only dismisses it.
            mProgressBar.setVisibility(View.INVISIBLE);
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
        public void onCompleted(List<OrderModel> orderList) {
            // Hiding the bar also marks the load as finished for onStart.
            mProgressBar.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
            // Each product of each order becomes its own row, appended to the list that loadData
            // emptied; an order with three products gives three rows that share its ID, voucher
            // link and date.
            for (OrderModel order: orderList) {
                for (ProductModel product:order.products) {
                    OrderProduct orderProduct = new OrderProduct();
                    orderProduct.orderId = order.id;
                    orderProduct.voucherPDF = order.voucherPDF;
                    orderProduct.product = product;
                    orderProduct.orderDate = order.date;
                    mOrderProductList.add(orderProduct);
                }
            }
            if (mOrderProductList.size() == 0) {
                mFeedbackView.setVisibility(View.VISIBLE);
            } else {
                mFeedbackView.setVisibility(View.INVISIBLE);
            }
            mAdapter.notifyDataSetChanged();
        }

    }
}
