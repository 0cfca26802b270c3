package com.evvorix.stdlib.typeface;

import android.graphics.Typeface;
import android.support.annotation.Nullable;

/**
 * TypefaceLoader
 *
 * Interface to load fonts by font name
 */
public interface TypefaceLoader {

    /**
     * Both the font name and the returned typeface may be null.
     */
    @Nullable
    public Typeface loadFont(@Nullable String font);

}
