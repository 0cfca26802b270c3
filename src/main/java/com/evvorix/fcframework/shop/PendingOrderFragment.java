/*
 * Fills a pending order row's PriceLayout from the product's MSRP, maximum euro price and maximum
 * points price, without calling init first.
 */
package com.evvorix.fcframework.shop;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.PriceLayout;
import com.evvorix.loyaltyapp.shop.ProductModel;

public class PendingOrderFragment extends com.evvorix.loyaltyapp.shop.PendingOrderFragment {

    @Override
    protected void bindPriceLayout(ViewHolder viewHolder, ProductModel productModel) {
        PriceLayout priceLayout = (PriceLayout) viewHolder.view.findViewById(R.id.la_shop_order_pending_item_price_layout);
        priceLayout.setFromPrice(productModel.msrp);
        priceLayout.setActualPrice(productModel.maxPriceEuro);
        priceLayout.setPointsPrice(productModel.maxPricePoints);
    }
}
