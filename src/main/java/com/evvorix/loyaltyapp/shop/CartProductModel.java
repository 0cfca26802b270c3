package com.evvorix.loyaltyapp.shop;

import org.json.JSONObject;

/**
 * Represents an article selected by a user for purchase.
 */
public class CartProductModel {
    private   int           mQuantity;
    private   String        mId;
    private   ProductModel  mProduct;
    private   JSONObject    mMisc;

    /**
     * Fields are set only here and exposed only through getters. The misc object is held by
     * reference, so later changes by the caller show through getMisc().
     */
    public CartProductModel(final String id, final int quantity, final ProductModel product, JSONObject misc) {
        this.mId = id;
        this.mQuantity = quantity;
        this.mProduct = product;
        this.mMisc = misc;
    }

    /**
     * Related {@link ProductModel}
     */
    public ProductModel getProduct() {
        return mProduct;
    }

    /**
     * Number of articles
     */
    public int getQuantity() {
        return mQuantity;
    }

    /**
     * Unique ID
     */
    public String getId() {
        return mId;
    }

    /**
     * Miscellaneous
     */
    public JSONObject getMisc() {
        return mMisc;
    }
}
