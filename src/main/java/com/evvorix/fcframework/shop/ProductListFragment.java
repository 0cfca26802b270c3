/*
 * Binds product list rows: price layout, a per-holder special-deal countdown, a discount image and
 * stacked status labels. The countdown runnable is stored on the holder and shares the fragment's
 * mCountDownHandler, so rebinding a recycled holder first cancels its earlier runnable. setLabels
 * clears the label container, keeping only the special-deal label for view type 1. bindLabels then
 * stacks one styled TextView per known label key upward from the bottom or from that special-deal
 * label.
 */
package com.evvorix.fcframework.shop;

import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Nullable;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.PriceLayout;
import com.evvorix.loyaltyapp.shop.ProductModel;
import com.evvorix.stdlib.DateUtils;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ProductListFragment extends com.evvorix.loyaltyapp.shop.ProductListFragment {

    @Override
    public void bindProductPrice(ProductViewHolder productViewHolder, ProductModel productModel) {
        PriceLayout priceLayout = (PriceLayout) productViewHolder.getItemView().findViewById(R.id.fc_shop_product_list_price_layout);
        // init runs before the setters on each bind of this row.
        priceLayout.init();
        if (productModel.maxPriceEuro == productModel.minPriceEuro) {
            priceLayout.setFromPrice(productModel.msrp);
            priceLayout.setActualPrice(productModel.minPriceEuro);
        } else {
            priceLayout.setActualPrice(productModel.minPriceEuro, true);
        }
        // The points price uses the minimum, unlike the detail screen, which uses maxPricePoints.
        priceLayout.setPointsPrice(productModel.minPricePoints);
    }

    @Override
    public void setSpecialDealLabel(ProductViewHolder holder, @Nullable final Date date) {
        if (date != null) {
            final TextView tv = (TextView) holder.getLabelView().findViewById(R.id.label_special_deal_label);
            // Removing the previous runnable stops two countdowns writing to the same label after
            // the holder is reused; this removal only happens when a date is given.
            mCountDownHandler.removeCallbacks(holder.runnable);
            holder.runnable = new Runnable() {
                @Override
                public void run() {
                    // Each part is zero-padded to two digits, so values 1, 5, 7 and 9 give "01
                    // <days text> 05:07:09".
                    String daysLeft = String.format(new Locale("NL-nl"), "%02d", DateUtils.daysFromNow(date));
                    String hoursLeft = String.format(new Locale("NL-nl"), "%02d", DateUtils.hoursFromNow(date));
                    String minutesLeft = String.format(new Locale("NL-nl"), "%02d", DateUtils.minutesFromNow(date));
                    String secondsLeft = String.format(new Locale("NL-nl"), "%02d", DateUtils.secondsFromNow(date));
                    tv.setText(String.format("%s %s %s:%s:%s", daysLeft,
                            getString(R.string.la_shop_product_special_deal_days_left), hoursLeft, minutesLeft, secondsLeft));
                    // Once the date is reached the text is forced to zeros and the runnable stops
                    // reposting itself; otherwise it runs again in one second.
                    if (date.getTime() <= System.currentTimeMillis()) {
                        tv.setText(String.format("%s %s %s:%s:%s", "00",
                                getResources().getString(R.string.la_shop_product_special_deal_days_left), "00", "00", "00"));
                    } else {
                        mCountDownHandler.postDelayed(this, 1000);
                    }
                }
            };
            mCountDownHandler.postDelayed(holder.runnable, 1000);
        }
    }

    @Override
    public void setLabels(Map<String, String> labels, ProductViewHolder holder) {
        ViewGroup imageViewGroup = holder.getImageViewHolderView();
        // The discount image sits in the image area, outside the label container that is cleared
        // below.
        bindDiscountLabels(imageViewGroup, labels);
        ViewGroup labelLayoutGroup = (ViewGroup) imageViewGroup.findViewById(R.id.fc_product_list_label_layout);
        // View type 1 keeps its special-deal label child so bindLabels can stack the other labels
        // above it; every other type starts from an empty container.
        if (holder.getItemViewType() == 1) {
            // Children are collected first and removed afterwards because removing inside the
            // index loop would shift later children down and skip some.
            ArrayList<View> viewsToRemove = new ArrayList<>();
            for (int i = 0; i < labelLayoutGroup.getChildCount(); i++) {
                View v = labelLayoutGroup.getChildAt(i);
                if (v.getId() != R.id.label_special_deal) {
                    viewsToRemove.add(v);
                }
            }
            for (View v : viewsToRemove) {
                labelLayoutGroup.removeView(v);
            }
        } else {
            labelLayoutGroup.removeAllViews();
        }

        bindLabels(labelLayoutGroup, labels);
    }

    /**
     * Sets or clears the discount image; a missing key or an empty URL passes null, which clears
     * the view so a reused row does not show the previous product's image.
     */
    protected void bindDiscountLabels(ViewGroup imageViewGroup, Map<String, String> labels) {
        NetworkImageView discountImageView = (NetworkImageView) imageViewGroup.findViewById(R.id.fc_product_list_label_discount);
        if (labels.containsKey("discount")) {
            String discountImageUrl = labels.get("discount");
            if (!TextUtils.isEmpty(discountImageUrl)) {
                discountImageView.setImageUrl(discountImageUrl, RequestManager.getImageLoader(getActivity()));
            } else {
                discountImageView.setImageUrl(null, RequestManager.getImageLoader(getActivity()));
            }
        } else {
            discountImageView.setImageUrl(null, RequestManager.getImageLoader(getActivity()));
        }

    }

    /**
     * Adds one TextView per recognized label key and stacks them upward with RelativeLayout rules,
     * in the map's iteration order. Unknown keys are skipped. The container must be a
     * RelativeLayout for the ABOVE and ALIGN_PARENT_BOTTOM rules to take effect.
     */
    protected void bindLabels(ViewGroup labelLayout, Map<String, String> labels) {
        // -1 marks that no label has been added yet in this call.
        int prevId = -1;
        int currId;
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            boolean labelFound = true;
            int backgroundColor = 0;
            int fontColor = 0;
            // Keys are lowercased before the switch, so "NEW" and "New" both match "new"; the
            // value becomes the label text.
            String key = entry.getKey().toLowerCase();
            String value = entry.getValue();
            // Attributes are obtained per entry and recycled before any view is created; a color
            // missing from the style falls back to 0.
            TypedArray a = labelLayout.getContext().obtainStyledAttributes(R.style.Fc_Shop_Product_List_LabelLayoutStyle, R.styleable.ProductListFragment);
            switch (key) {
                case "temporary":
                    backgroundColor = a.getColor(R.styleable.ProductListFragment_temporary_bg_color, 0);
                    fontColor = a.getColor(R.styleable.ProductListFragment_temporary_font_color, 0);
                    break;
                case "tempsoldout":
                    backgroundColor = a.getColor(R.styleable.ProductListFragment_tempsoldout_bg_color, 0);
                    fontColor = a.getColor(R.styleable.ProductListFragment_tempsoldout_font_color, 0);
                    break;
                case "stock":
                    backgroundColor = a.getColor(R.styleable.ProductListFragment_stock_bg_color, 0);
                    fontColor = a.getColor(R.styleable.ProductListFragment_stock_font_color, 0);
                    break;
                case "new":
                    backgroundColor = a.getColor(R.styleable.ProductListFragment_new_bg_color, 0);
                    fontColor = a.getColor(R.styleable.ProductListFragment_new_font_color, 0);
                    break;
                case "soldout":
                    backgroundColor = a.getColor(R.styleable.ProductListFragment_soldout_bg_color, 0);
                    fontColor = a.getColor(R.styleable.ProductListFragment_soldout_font_color, 0);
                    break;
                default:
                    labelFound = false;
            }
            a.recycle();
            if (labelFound) {
                // The themed context applies the label style to the new view, and the colors are
                // then set explicitly on top of it.
                TextView labelTextView = new TextView(new ContextThemeWrapper(getContext(), R.style.Fc_Shop_Product_List_LabelStyle), null, 0);
                labelTextView.setText(value);
                labelTextView.setTextColor(fontColor);
                labelTextView.setBackgroundDrawable(new ColorDrawable(backgroundColor));
                RelativeLayout.LayoutParams textViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Only matters for the first label; later labels always anchor to the previous
                // one.
                boolean hasSpecialDeal = labelLayout.findViewById(R.id.label_special_deal) != null;

                // Example with keys "new" and "stock" and a special-deal label present: "new" goes
                // above the special-deal label and "stock" above "new"; without it, "new" aligns
                // to the bottom.
                if ((prevId == -1 && !hasSpecialDeal)  ) {
                    textViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else if (hasSpecialDeal && prevId == -1){ //Has special deal but no views
                    textViewLayoutParams.addRule(RelativeLayout.ABOVE, R.id.label_special_deal);
                } else { //has views
                    textViewLayoutParams.addRule(RelativeLayout.ABOVE, prevId);
                }
                // A fresh id is needed so the next label can reference this one in its ABOVE rule.
                currId = Utils.generateViewId();
                labelTextView.setId(currId);
                labelLayout.addView(labelTextView, textViewLayoutParams);
                prevId = currId;
            }

        }
    }

}
