/*
 * Stand-in for com.plotprojects.retail.android.Plot (Plot Projects geofencing SDK).
 * Only init, enable, disable and isEnabled, called by com.evvorix.geofencing.PlotProject. No
 * location is watched and nothing leaves the device: the enabled state is kept in
 * SharedPreferences, so it lasts across starts like the SDK's.
 */
package com.plotprojects.retail.android;

import android.content.Context;
import android.content.SharedPreferences;

public final class Plot {
    private static final String PREFS_NAME = "com.plotprojects.retail.android";
    private static final String PREFS_ENABLED = "enabled";

    private static Context sContext;

    private Plot() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void enable() {
        getPreferences().edit().putBoolean(PREFS_ENABLED, true).apply();
    }

    public static void disable() {
        getPreferences().edit().putBoolean(PREFS_ENABLED, false).apply();
    }

    public static boolean isEnabled() {
        return getPreferences().getBoolean(PREFS_ENABLED, false);
    }

    private static SharedPreferences getPreferences() {
        if (sContext == null) {
            throw new IllegalStateException("Plot.init(context) has not been called");
        }
        return sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
