/*
 * Reads a fixed set of boolean feature switches from the app's bool resources once, in the
 * constructor, and exposes each one through an accessor. getInstance builds the single shared
 * object on its first call with whatever Context it is given. Every later call returns that same
 * object without reading the resources again, so the values reflect the resources seen at first
 * use. No field is written after the constructor.
 */
package com.evvorix.lastdlib;

import android.content.Context;

import com.evvorix.loyaltyapp.R;

public class Modules {

    /**
     * Shared instance; null until the first getInstance call creates it.
     */
    private static Modules msInstance = null;
    private boolean SHOP_REVIEW;
    private boolean SHOP_SEARCH;
    private boolean SHOP_OVERVIEW;
    private boolean SHOP_GRID;
    private boolean SHOP_CATEGORIES;
    private boolean SHOP_ORDER_OVERVIEW_CATAGORIES;
    private boolean COUPONS;
    private boolean CUSTOMERCARD;
    private boolean SAVER_BOOK;
    private boolean EDIT_ACCOUNT;
    private boolean CASHBACK;
    private boolean FACEBOOK;
    private boolean SAVINGSACCOUNT;
    private boolean ACCOUNT_ACTIVATION;
    private boolean NEWS_MENU;
    private boolean SHOP_CART;
    private boolean SHOP_ORDER;

    /**
     * Copies each switch from the context's Resources into a field, one R.bool lookup per field.
     */
    protected Modules(Context context) {
        SHOP_REVIEW = context.getResources().getBoolean(R.bool.SHOP_REVIEW);
        SHOP_SEARCH = context.getResources().getBoolean(R.bool.SHOP_SEARCH);
        SHOP_OVERVIEW = context.getResources().getBoolean(R.bool.SHOP_OVERVIEW);
        SHOP_GRID = context.getResources().getBoolean(R.bool.SHOP_GRID);
        SHOP_CATEGORIES = context.getResources().getBoolean(R.bool.SHOP_CATEGORIES);
        SHOP_ORDER_OVERVIEW_CATAGORIES = context.getResources().getBoolean(R.bool.SHOP_ORDER_OVERVIEW_CATEGORIES);
        COUPONS = context.getResources().getBoolean(R.bool.COUPONS);
        CUSTOMERCARD = context.getResources().getBoolean(R.bool.CUSTOMERCARD);
        SAVER_BOOK = context.getResources().getBoolean(R.bool.SAVER_BOOK);
        EDIT_ACCOUNT = context.getResources().getBoolean(R.bool.EDIT_ACCOUNT);
        CASHBACK = context.getResources().getBoolean(R.bool.CASHBACK);
        FACEBOOK = context.getResources().getBoolean(R.bool.FACEBOOK);
        SAVINGSACCOUNT = context.getResources().getBoolean(R.bool.SAVINGSACCOUNT);
        // This switch is loaded from ACCOUNT_ACTIVATION_POLL_DIRECT and returned by
        // ACCOUNT_ACTIVATION_DIRECT_POLL, so three different names refer to one value.
        ACCOUNT_ACTIVATION = context.getResources().getBoolean(R.bool.ACCOUNT_ACTIVATION_POLL_DIRECT);
        NEWS_MENU = context.getResources().getBoolean(R.bool.NEWS_MENU);
        SHOP_CART = context.getResources().getBoolean(R.bool.SHOP_CART);
        SHOP_ORDER = context.getResources().getBoolean(R.bool.SHOP_ORDER);
    }

    /**
     * ctxt is used only when no instance exists yet; later calls ignore it entirely. A null ctxt
     * on the first call fails inside the constructor with a NullPointerException.
     */
    public static Modules getInstance(Context ctxt) {
        if (msInstance == null) {
            msInstance = new Modules(ctxt);
        }

        return msInstance;
    }

    /**
     * The accessor name differs from both the field SAVINGSACCOUNT and the resource it was loaded
     * from.
     */
    public boolean SAVINGS_ACCOUNT () {
        return SAVINGSACCOUNT;
    }

    public boolean SHOP_REVIEW () {
        return SHOP_REVIEW;
    }

    public boolean SHOP_SEARCH () {
        return SHOP_SEARCH;
    }

    public boolean SHOP_OVERVIEW () {
        return SHOP_OVERVIEW;
    }

    public boolean SHOP_GRID () {
        return SHOP_GRID;
    }

    public boolean SHOP_CATEGORIES () {
        return SHOP_CATEGORIES;
    }

    /**
     * Returns the field spelled CATAGORIES, which is loaded from the resource spelled
     * SHOP_ORDER_OVERVIEW_CATEGORIES.
     */
    public boolean SHOP_ORDER_OVERVIEW_CATEGORIES () {
        return SHOP_ORDER_OVERVIEW_CATAGORIES;
    }

    public boolean COUPONS () {
        return COUPONS;
    }

    public boolean CUSTOMERCARD () {
        return CUSTOMERCARD;
    }

    public boolean SAVER_BOOK () {
        return SAVER_BOOK;
    }

    public boolean ACCOUNT_ACTIVATION_DIRECT_POLL () {
        return ACCOUNT_ACTIVATION;
    }

    public boolean EDIT_ACCOUNT () {
        return EDIT_ACCOUNT;
    }

    public boolean CASHBACK () {
        return CASHBACK;
    }

    public boolean FACEBOOK () {
        return FACEBOOK;
    }

    public boolean NEWS_MENU () {
        return NEWS_MENU;
    }

    public boolean SHOP_CART () {
        return SHOP_CART;
    }

    public boolean SHOP_ORDER () {
        return SHOP_ORDER;
    }

}
