package com.evvorix.barcode;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Renders a code of the given type (e.g. "barcode128") as a drawable of the given size.
 */
public interface ZXingInterface {
    Drawable generateBarcode(Context context, String type, String code, int width, int height);
}
