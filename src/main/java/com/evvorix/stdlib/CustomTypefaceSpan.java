package com.evvorix.stdlib;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Span that sets a {@link Typeface} object, such as a font loaded from assets, on the text it
 * covers. The plain {@link TypefaceSpan} only takes a family name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;

    /**
     * @param family   family name kept by the parent span; it is not used to pick the font
     * @param typeface the typeface to draw with
     */
    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        mTypeface = typeface;
    }

    /**
     * Span for the given typeface, with an empty family name.
     */
    public static CustomTypefaceSpan from(Typeface typeface) {
        return new CustomTypefaceSpan("", typeface);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyCustomTypeface(ds, mTypeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeface(paint, mTypeface);
    }

    /**
     * Keeps the bold or italic style the text already has: a style the typeface lacks is faked
     * with a bold stroke or a skew. A null typeface, as a typeface loader returns for an unknown
     * font, leaves the paint as it is.
     */
    private static void applyCustomTypeface(Paint paint, Typeface typeface) {
        if (typeface == null) {
            return;
        }

        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        int fake = oldStyle & ~typeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }
}
