/*
 * Picks a random placeholder color from the string array that the theme attribute
 * la_product_placeholder_colors points to. It returns the color either as an int or wrapped in a
 * ColorDrawable. The two methods repeat the same lookup independently, and both fall back to white
 * when no text array resolves.
 */
package com.evvorix.lastdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.evvorix.loyaltyapp.R;

import java.util.Random;

public class PlaceholderUtils {
    public static int getPlaceholderColor(Context context) {
        // Only one attribute is requested, so the value sits at index 0. recycle must come after
        // getTextArray, because the TypedArray must not be read once it is recycled.
        TypedArray styledAttributes = context.obtainStyledAttributes(new int[] {R.attr.la_product_placeholder_colors});
        CharSequence[] colorList = styledAttributes.getTextArray(0);
        styledAttributes.recycle();

        int color;
        if (colorList != null) {
            Random random = new Random();
            // nextInt(length) yields 0 to length-1; for example, three entries give index 0, 1 or
            // 2. An empty array makes nextInt throw, and each entry must be a string that
            // Color.parseColor accepts, such as "#RRGGBB".
            int randomNumber = random.nextInt(colorList.length);

            color = Color.parseColor((String) colorList[randomNumber]);
        } else {
            color = Color.WHITE;
        }

        return color;
    }

    public static ColorDrawable getPlaceholderDrawable(Context context) {
        TypedArray styledAttributes = context.obtainStyledAttributes(new int[] {R.attr.la_product_placeholder_colors});
        CharSequence[] colorList = styledAttributes.getTextArray(0);
        styledAttributes.recycle();

        ColorDrawable color;
        if (colorList != null) {
            Random random = new Random();
            int randomNumber = random.nextInt(colorList.length);

            color = new ColorDrawable(Color.parseColor((String) colorList[randomNumber]));
        } else {
            color = new ColorDrawable(Color.WHITE);
        }

        return color;
    }
}
