package com.evvorix.stdlib.typeface;

import android.content.Context;
import android.util.Log;

import com.evvorix.stdlib.BaseApplication;

/**
 * TypeFaceLoaderFactory
 * <p/>
 * Singleton factory to return a typeface loader instance
 */
public class TypeFaceLoaderFactory {

    /**
     * Cached for the process lifetime and created lazily without synchronization.
     */
    private static TypefaceLoader sTypefaceLoader = null;

    public static TypefaceLoader getInstance(Context context) {

        // If the cast fails, this stays null and returns null, and creation is attempted again on
        // the next call.
        if (sTypefaceLoader == null) {

            try {
                // Assuming the application to be a BaseApplication
                final BaseApplication app = (BaseApplication) context.getApplicationContext();

                sTypefaceLoader = app.createTypefaceLoader();
            } catch (ClassCastException ex) {

                try {
                    Log.e("TypefaceLoader", "Error casting to application class.", ex);
                } catch (NoSuchMethodError ignored) {
                    //Log may be unavailable outside the Android runtime
                }
            }
        }

        return sTypefaceLoader;
    }
}
