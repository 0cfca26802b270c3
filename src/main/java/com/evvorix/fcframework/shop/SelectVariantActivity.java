/*
 * Customizes the variant picker rows. The shown name is taken from the next product in
 * mProductList, and a discount image comes from the product's text labels. For logged-in users, a
 * row is disabled with a message when the points balance is below the variant's minimum points
 * price. createNewViewHolder supplies FCVariantViewHolder, which bindPrice casts to.
 */
package com.evvorix.fcframework.shop;

import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.fcframework.R;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.shop.ProductModel;
import com.evvorix.stdlib.volley.RequestManager;

public class SelectVariantActivity extends com.evvorix.loyaltyapp.shop.SelectVariantActivity {

    @Override
    protected void bindVariantViewHolder(ViewHolder viewHolder, int position) {
        super.bindVariantViewHolder(viewHolder, position);
         // Rows are offset by one in mProductList: with 3 products, positions 0 and 1 show the
         // names of items 1 and 2, and position 2 keeps the text set by super.
         int actualPosition = position + 1;
        if (actualPosition < mProductList.size()) {
            ProductModel productModel = mProductList.get(actualPosition);
            // The "%s" format turns a null name into the text "null".
            viewHolder.mNameTextView.setText(String.format("%s", productModel.name));
        }
    }

	@Override
    protected void bindLabels(ViewHolder viewHolder, ProductModel productModel) {
        super.bindLabels(viewHolder, productModel);
        NetworkImageView discountImageView = (NetworkImageView) viewHolder.itemView.findViewById(R.id.fc_shop_select_variant_item_image_view);
        if (productModel.textLabels.containsKey("discount")) {
            // Unlike the product list, an empty URL string is passed through as is rather than
            // replaced with null.
            discountImageView.setImageUrl(productModel.textLabels.get("discount"), RequestManager.getImageLoader(this));
        } else {
            // Null clears the image so a reused row does not keep another variant's discount
            // image.
            discountImageView.setImageUrl(null, RequestManager.getImageLoader(this));
        }


    }

    @Override
    protected void bindPrice(ViewHolder viewHolder, ProductModel productModel) {
        super.bindPrice(viewHolder, productModel);
        // Both values are scaled by the same factor, so the comparison matches the raw numbers: a
        // balance of 1500 and a price of 2000 give 15.0 and 20.0, a difference of -5, which
        // disables the row.
        float points = MenuCountItemHelper.getCount(this, MenuCountItemHelper.POINTS) * 0.01f;
        float price = productModel.minPricePoints * 0.01f;
        ((FCVariantViewHolder) viewHolder).checkForInvalidPointsMessage(price, points);
    }

	@Override
	protected ViewHolder createNewViewHolder(View view) {
		// Every holder must be an FCVariantViewHolder, because bindPrice casts to it without
		// checking.
		return new FCVariantViewHolder(view);
	}

    protected class FCVariantViewHolder extends ViewHolder {

        protected TextView mFCInvalidPointsMessage;

        public FCVariantViewHolder(View itemView) {
            super(itemView);
            mFCInvalidPointsMessage = (TextView) itemView.findViewById(R.id.fc_shop_select_variant_item_price_points_invalid);
        }

        /**
         * Takes the price and the balance in the same units; only their difference matters.
         */
        public void checkForInvalidPointsMessage(float price, float points) {
            float enoughPoints = points - price;
            // When logged out, neither clickability nor message visibility is changed, so the row
            // keeps whatever state it had before.
            if (Account.isLoggedIn(SelectVariantActivity.this)) {
                // A balance exactly equal to the price, a difference of 0, keeps the row enabled.
                if (enoughPoints < 0) {
                    itemView.setClickable(false);
                    mFCInvalidPointsMessage.setVisibility(View.VISIBLE);
                } else {
                    itemView.setClickable(true);
                    mFCInvalidPointsMessage.setVisibility(View.GONE);
                }
            }
        }
    }
}
