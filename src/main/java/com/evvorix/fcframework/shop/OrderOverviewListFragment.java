/*
 * Adjusts rows of the order overview list. It fills the row's PriceLayout from the ordered
 * product's MSRP, minimum euro price and maximum points price. It also keeps the base voucher and
 * product feedback text while swapping in app-specific images.
 */
package com.evvorix.fcframework.shop;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.PriceLayout;

public class OrderOverviewListFragment extends com.evvorix.loyaltyapp.shop.OrderOverviewListFragment {

    @Override
    protected void bindPriceLayout(ViewHolder holder, OrderProduct orderProduct) {
        PriceLayout priceLayout = (PriceLayout) holder.itemView.findViewById(R.id.la_shop_order_overview_item_price_layout);
        priceLayout.init();
        // MSRP is the "from" price and minPriceEuro the actual price; unlike the product list,
        // there is no branch for differing min and max euro prices.
        priceLayout.setFromPrice(orderProduct.product.msrp);
        priceLayout.setActualPrice(orderProduct.product.minPriceEuro);
        priceLayout.setPointsPrice(orderProduct.product.maxPricePoints);
	}

    @Override
    protected void bindVoucherFeedback(TextView feedbackTextView, ImageView feedBackImage, View root) {
        // The base method runs first, so the image set below replaces whatever image it assigned.
        super.bindVoucherFeedback(feedbackTextView, feedBackImage, root);
        feedBackImage.setImageResource(R.drawable.ic_voucher_big);
    }

    @Override
    protected void bindProductFeedbaack(TextView feedbackTextView, ImageView feedBackImage, View root) {
        super.bindProductFeedbaack(feedbackTextView, feedBackImage, root);
        feedBackImage.setImageResource(R.drawable.ic_shop_big);
    }
}
