/*
 * Customizes the product detail screen with a special-deal countdown and a price area. The
 * countdown runnable is kept in mCountDownRunnable and rescheduled on mCountDownHandler every
 * second until the deal date passes. The price area picks single-price or range display from the
 * euro bounds. When the product's text labels include a discount image URL, that image is loaded
 * as well.
 */
package com.evvorix.fcframework.shop;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.PriceLayout;
import com.evvorix.loyaltyapp.shop.ProductModel;
import com.evvorix.stdlib.DateUtils;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.Date;

public class ProductDetailActivity extends com.evvorix.loyaltyapp.shop.ProductDetailActivity {

    @Override
    protected void bindSpecialDealLayout(final Date date) {
        // With a null date nothing is bound or scheduled here.
        if (date != null) {
            mSpecialDealLayout.setVisibility(View.VISIBLE);
            final TextView tv = (TextView) mSpecialDealLayout.findViewById(R.id.shop_product_special_deal_label);
            mCountDownRunnable = new Runnable() {
                @Override
                public void run() {
                    // Days are zero-padded to two digits, e.g. 3 becomes "03".
                    String daysLeft = String.format("%02d", DateUtils.daysFromNow(date));
                    tv.setText(getResources().getString(R.string.shop_product_detail_special_deal_time_left,
                            daysLeft, DateUtils.timeFromNow(date)));
                    // The check comes after writing the text: once the date is reached the label
                    // is overwritten with all zeros and the runnable is not reposted, so the
                    // countdown stops by itself.
                    if (date.getTime() <= System.currentTimeMillis()) {
                        tv.setText(getResources().getString(R.string.shop_product_detail_special_deal_time_left,
                                "00", "00:00:00"));
                    } else {
                        mCountDownHandler.postDelayed(this, 1000);
                    }
                }
            };
            // The first tick runs one second after binding, so the label keeps its layout text
            // until then.
            mCountDownHandler.postDelayed(mCountDownRunnable, 1000);
        }

    }

    @Override
	protected void bindPriceLayout(ProductModel selectedProduct) {
        PriceLayout priceLayout = (PriceLayout) findViewById(R.id.fc_shop_product_detail_price_layout);
        NetworkImageView discountImageView = (NetworkImageView) findViewById(R.id.fc_shop_product_detail_discount_image_view);

        // Equal bounds, e.g. 25.0 and 25.0, show MSRP plus one actual price; differing bounds pass
        // only the minimum through the two-argument overload with true.
        if (selectedProduct.maxPriceEuro == selectedProduct.minPriceEuro) {
            priceLayout.setFromPrice(selectedProduct.msrp);
            priceLayout.setActualPrice(selectedProduct.minPriceEuro);
        } else {
            priceLayout.setActualPrice(selectedProduct.minPriceEuro, true);
        }
        // Points always use maxPricePoints here, whereas the product list shows minPricePoints.
        priceLayout.setPointsPrice(selectedProduct.maxPricePoints);

        // The image is loaded only when the key exists with a non-empty URL; otherwise the view is
        // left untouched.
        if (selectedProduct.textLabels.containsKey("discount")) {
            String discountImageUrl = selectedProduct.textLabels.get("discount");
            if (!TextUtils.isEmpty(discountImageUrl)) {
                discountImageView.setImageUrl(discountImageUrl, RequestManager.getImageLoader(this));
            }
        }
    }
}
