/*
 * Keeps per-type counts and per-item read and seen flags in one private SharedPreferences file,
 * keyed by the integer type constants. Counts sit under "<type>_count" and flags under
 * "<type>_read_<id>" or "<type>_seen_<id>", so the same id under two types never collides.
 * updateSeenItems and updateCartItems work out a count from the data they are given and store it
 * through putCount, and getCount reads it back. Marking an item read also marks it seen.
 */
package com.evvorix.loyaltyapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvorix.loyaltyapp.shop.CartModel;
import com.evvorix.loyaltyapp.shop.CartPartnerModel;

import java.util.ArrayList;

public class MenuCountItemHelper {

    /**
     * These values are used only as numbers inside keys; for example, COUPON with id "x7" gives
     * the key "5_seen_x7".
     */
    public static final int NEWS = 0;
    public static final int ORDER_COUNT = 1;
    public static final int ITEMS_IN_CART = 2;
    public static final int POINTS = 3;
    public static final int CASHBACK = 4;
    public static final int COUPON = 5;
    public static final int SAVER_BOOK = 6;
    public static final int NOTIFICATION = 7;

    private static final String PREFS_NAME = "MenuCountItemPrefs";

    private static final String COUNT_FORMAT = "%d_count";
    private static final String READ_FORMAT = "%d_read_%s";
    private static final String SEEN_FORMAT = "%d_seen_%s";

    public static int getCount(Context context, int type) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns 0 when nothing has been stored for the type.
        return preferences.getInt(String.format(COUNT_FORMAT, type), 0);
    }

    public static void putCount(Context context, int type, int count) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(String.format(COUNT_FORMAT, type), count);
        // commit writes the change to disk before returning.
        editor.commit();
    }

    public static void increaseItems(Context context, int type) {
        // Read, add one, write back: a stored 3 becomes 4.
        int numCartItems = getCount(context, type) + 1;
        putCount(context, type, numCartItems);
    }

    public static void decreaseItems(Context context, int type) {
        // Nothing bounds the result, so a count of 0 becomes -1.
        int numCartItems = getCount(context, type) - 1;
        putCount(context, type, numCartItems);
    }

    public static void addReadItem(Context context, int type, String id) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = String.format(READ_FORMAT, type, id);
        // Skips the write when the flag is already true.
        if (!preferences.getBoolean(key, false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, true);
            editor.commit();
        }

        // a read item also counts as seen
        addSeenItem(context, type, id);
    }

    public static boolean isItemRead(Context context, int type, String id) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = String.format(READ_FORMAT, type, id);
        // Uses contains, so a stored key counts as read whatever its boolean value is.
        return preferences.contains(key);
    }

    public static void addSeenItems(Context context, int type, ArrayList<String> ids) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // One editor collects every new flag so they go out in a single write.
        SharedPreferences.Editor editor = preferences.edit();
        boolean changed = false;
        for (String id : ids) {
            String key = String.format(SEEN_FORMAT, type, id);
            // Only ids not yet flagged are added; an id that appears twice in the list just gets
            // the same value again.
            if (!preferences.getBoolean(key, false)) {
                editor.putBoolean(key, true);
                changed = true;
            }
        }
        // apply writes asynchronously, and only when at least one flag is new.
        if (changed) {
            editor.apply();
        } else {
            editor.clear();
        }
    }

    public static void addSeenItem(Context context, int type, String id) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = String.format(SEEN_FORMAT, type, id);
        if (!preferences.getBoolean(key, false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, true);
            editor.commit();
        }
    }

    public static boolean isItemSeen(Context context, int type, String id) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = String.format(SEEN_FORMAT, type, id);
        return preferences.contains(key);
    }

    public static void updateCartItems(Context context, CartModel cart) {
        int numberProducts = 0;
        // Adds up the size of each partner's product list: two partners with 2 and 3 products give
        // 5. The result replaces the stored ITEMS_IN_CART count.
        for (CartPartnerModel cartPartner : cart.partnerProducts) {
            numberProducts += cartPartner.products.size();
        }
        putCount(context, MenuCountItemHelper.ITEMS_IN_CART, numberProducts);
    }

    /**
     * Counts the ids that have no seen flag: for [a, b, c] with only a seen, it stores 2. It
     * replaces the count for that type, an empty list stores 0, and no id is marked seen here.
     */
    public static void updateSeenItems(Context context, int type, ArrayList<String> ids) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int numberNotSeenItems = 0;
        for (String id : ids) {
            String key = String.format(SEEN_FORMAT, type, id);
            numberNotSeenItems += preferences.contains(key) ? 0 : 1;
        }
        MenuCountItemHelper.putCount(context, type, numberNotSeenItems);
    }
}
