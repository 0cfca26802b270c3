package com.evvorix.geofencing;

import android.content.Context;

import com.plotprojects.retail.android.Plot;

/**
 * Wraps the Plot geofencing SDK. The SDK keeps its own state, so this class holds none: every
 * call is forwarded to Plot. init must come first.
 */
public class PlotProject {
    private static final String TAG = PlotProject.class.getSimpleName();

    public void init(Context context) {
        Plot.init(context);
    }

    public boolean isEnabled() {
        return Plot.isEnabled();
    }

    public void enable() {
        Plot.enable();
    }

    public void disable() {
        Plot.disable();
    }
}
