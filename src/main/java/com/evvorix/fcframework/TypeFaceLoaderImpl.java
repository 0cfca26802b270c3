/*
 * Maps a font name to a Typeface built from a file in the app's assets and keeps each loaded
 * Typeface in a per-instance cache, so later calls for the same name reuse it. A null name means
 * "Roboto-Regular". A name outside the fixed set is logged and raises IllegalStateException. The
 * loader keeps the application context, not the passed one, so it does not hold an activity alive.
 */
package com.evvorix.fcframework;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import com.evvorix.stdlib.typeface.TypefaceLoader;

public class TypeFaceLoaderImpl implements TypefaceLoader {

    /**
     * Keyed by font name after the null default has been applied, so a null request and
     * "Roboto-Regular" share one entry.
     */
    private final SimpleArrayMap<String,Typeface> mFontsCache = new SimpleArrayMap<>();

    private final Context mContext;

    public TypeFaceLoaderImpl(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public Typeface loadFont(String fontName) {

        if(fontName == null){
            fontName = "Roboto-Regular";
        }

        // On a cache hit the switch is skipped and the stored Typeface is returned.
        Typeface typeface = mFontsCache.get(fontName);


        if(typeface == null){
            // Matching is exact and case-sensitive: "Roboto-Light" loads fonts/Roboto-Light.ttf,
            // while "roboto-light" reaches the default branch. "Cubano-regular" maps to a
            // lowercase file name.
            switch (fontName){
                case "Roboto-Regular":
                    typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
                    break;
                case "Roboto-Light":
                    typeface = Typeface.createFromAsset(mContext.getAssets(),  "fonts/Roboto-Light.ttf");
                    break;
                case "Roboto-Medium":
                    typeface = Typeface.createFromAsset(mContext.getAssets(),  "fonts/Roboto-Medium.ttf");
                    break;
                case "Roboto-Bold":
                    typeface = Typeface.createFromAsset(mContext.getAssets(),  "fonts/Roboto-Bold.ttf");
                    break;
                case "Roboto-Thin":
                    typeface = Typeface.createFromAsset(mContext.getAssets(),  "fonts/Roboto-Thin.ttf");
                    break;
                case "Cubano-regular":
                    typeface = Typeface.createFromAsset(mContext.getAssets(),  "fonts/cubano-regular.ttf");
                    break;
                default:
                    // Nothing is cached for an unknown name, and the exception reaches the caller
                    // after it is logged.
                    RuntimeException e = new IllegalStateException("Font: "+fontName+" not mapped");
                    Log.e("TypefaceLoader", "error loading font", e);
                    throw e;
            }

            // Only a non-null result is stored, so a load that gives null is tried again on the
            // next call.
            if(typeface != null){
                mFontsCache.put(fontName, typeface);
            }

        }

        return typeface;
    }
}
