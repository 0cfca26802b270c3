/*
 * Implements ZXingInterface so that generateBarcode returns null for every input, giving callers
 * no Drawable.
 */
package com.evvorix.barcode;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ZXing implements ZXingInterface {

    @Override
    public Drawable generateBarcode(Context context, String type, String code, int width, int height) {
        return null;
    }
}
