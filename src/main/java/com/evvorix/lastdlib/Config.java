/*
 * Loads the app's settings from Android string and array resources once and serves them from one
 * cached, process-wide instance through plain getters. getInstance builds the instance on its
 * first call, using that call's context, and later calls return it without reading resources
 * again. The two sign-up limits are parsed as integers, so a resource that is not a plain decimal
 * number makes construction throw.
 */
package com.evvorix.lastdlib;

import android.content.Context;

import com.evvorix.loyaltyapp.R;

import java.util.Arrays;
import java.util.List;

public class Config {

    private String API_URL;
    private String API_VERSION;
    private String SIX_AUTH_URL;
    private String SHOP_VERSION;
    private String SHOP_URL;
    private String LOYALTY_URL;
    private String LOYALTY_VERSION;
    private String SENDER_ID;
    private String URL_SCHEME;
    private List<String> GEO_PLATFORM;
    private String VUFORIA_LICENCE_KEY;
    private String USER_AGREEMENTS_URL;
    private String PRIVACY_POLICY_URL;
    private String OPTIN;
    private int MIN_SIGN_UP_AGE;
    private int MAX_SIGN_UP_YEAR;

    /**
     * Stays null until the first getInstance call builds the instance; from then on it is shared
     * by every caller.
     */
    private static Config msInstance = null;

    /**
     * Only the first call's context is used, so values reflect the resources resolved for that
     * context (locale, qualifiers); contexts passed later are ignored.
     */
    public static Config getInstance(Context context) {
        if (msInstance == null) {
            msInstance = new Config(context);
        }
        return msInstance;
    }

    /**
     * Every value is read eagerly here, so a missing resource id fails at first getInstance rather
     * than when a getter is called.
     */
    protected Config(Context context) {
        API_URL = context.getString(R.string.API_URL);
        API_VERSION = context.getString(R.string.API_VERSION);
        LOYALTY_URL = context.getString(R.string.LOYALTY_URL);
        SIX_AUTH_URL = context.getString(R.string.SIX_AUTH_URL);
        SHOP_URL = context.getString(R.string.SHOP_URL);
        SHOP_VERSION = context.getString(R.string.SHOP_VERSION);
        LOYALTY_URL = context.getString(R.string.LOYALTY_URL);
        LOYALTY_VERSION = context.getString(R.string.LOYALTY_VERSION);
        SENDER_ID = context.getString(R.string.SENDER_ID);
        URL_SCHEME = context.getString(R.string.URL_SCHEME);
        // Arrays.asList returns a fixed-size list backed by the array, so callers calling add or
        // remove on GEO_PLATFORM() get UnsupportedOperationException.
        GEO_PLATFORM = Arrays.asList(context.getResources().getStringArray(R.array.GEO_PLATFORM));
        VUFORIA_LICENCE_KEY = context.getString(R.string.VUFORIA_LICENCE_KEY);
        USER_AGREEMENTS_URL = context.getString(R.string.USER_AGREEMENTS_URL);
        PRIVACY_POLICY_URL = context.getString(R.string.PRIVACY_POLICY_URL);
        OPTIN = context.getString(R.string.OPTIN);
        // Integer.parseInt accepts text such as "18" but throws NumberFormatException on "18 " or
        // an empty string; the exception escapes the constructor, msInstance stays null, and the
        // next getInstance retries.
        MIN_SIGN_UP_AGE = Integer.parseInt(context.getString(R.string.MIN_SIGN_UP_AGE));
        MAX_SIGN_UP_YEAR = Integer.parseInt(context.getString(R.string.MAX_SIGN_UP_YEAR));
    }

    public String API_URL() {
        return API_URL;
    }
    public String API_VERSION() {
        return API_VERSION;
    }
    public String SIX_AUTH_URL() {
        return SIX_AUTH_URL;
    }
    public String SHOP_VERSION() {
        return SHOP_VERSION;
    }
    public String SHOP_URL() {
        return SHOP_URL;
    }
    public String LOYALTY_URL() {
        return LOYALTY_URL;
    }
    public String LOYALTY_VERSION() {
        return LOYALTY_VERSION;
    }
    public String SENDER_ID() {
        return SENDER_ID;
    }
    public String URL_SCHEME() {
        return URL_SCHEME;
    }
    public List<String> GEO_PLATFORM() {
        return GEO_PLATFORM;
    }
    public String VUFORIA_LICENCE_KEY() { return VUFORIA_LICENCE_KEY; }
    public String USER_AGREEMENTS_URL() {
        return USER_AGREEMENTS_URL;
    }
    public String PRIVACY_POLICY_URL() {
        return PRIVACY_POLICY_URL;
    }
    public String OPTIN() {
        return OPTIN;
    }
    public int MIN_SIGN_UP_AGE() { return MIN_SIGN_UP_AGE; }
    public int MAX_SIGN_UP_YEAR() { return MAX_SIGN_UP_YEAR; }
}
