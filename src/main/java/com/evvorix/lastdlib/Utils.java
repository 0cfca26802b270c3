/*
 * Supplies number formatters for Dutch (nl_NL) conventions, for euro amounts and for point
 * balances, plus a banner height derived from the screen width.
 */
package com.evvorix.lastdlib;

import java.text.NumberFormat;
import java.util.Locale;

public class Utils {

    public static NumberFormat getEuroFormatter()
    {
        Locale locale = new Locale("nl","NL");
        return NumberFormat.getCurrencyInstance(locale);
    }

    public static NumberFormat getPointsFormatter()
    {
        Locale locale = new Locale("nl","NL");
        NumberFormat pointFormat = NumberFormat.getInstance(locale);
        // Both limits are 2, so 5 prints as "5,00" and 3.456 as "3,46", using the Dutch comma
        // separator.
        pointFormat.setMaximumFractionDigits(2);
        pointFormat.setMinimumFractionDigits(2);

        return pointFormat;
    }

    public static float getBannerHeight(float screenWidth)
    {
        // set image ratio
        float bannerWidth = 1.8f;
        // Divides the width by 1.8; for example, 1080 px wide gives a 600 px tall banner.
        return screenWidth / bannerWidth;
    }
}
