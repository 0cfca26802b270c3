/*
 * A NetworkImageView that scales its image to fill the view's width, anchored at the top-left, so
 * a taller image is cut off at the bottom. The constructors switch to the MATRIX scale type so
 * that the matrix set in setFrame takes effect. The scale is recomputed whenever the view's bounds
 * are set.
 */
package com.evvorix.lastdlib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * ImageView with cropping on top by default
 */
public class ImageViewTopCrop extends NetworkImageView {

    public ImageViewTopCrop(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTopCrop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {

        boolean setFrame;
        Drawable drawable = getDrawable();
        // With no drawable yet there is nothing to measure, so framing falls back to the default.
        if (drawable == null) {
            setFrame = super.setFrame(l, t, r, b);
        } else {
            Matrix matrix = getImageMatrix();
            // A 1080 px wide view showing a 540 px wide image gives 2.0. Both axes use this
            // factor, so height keeps the image's proportions and overflows the bottom.
            float scaleFactor = (r - l) / (float) drawable.getIntrinsicWidth();

            matrix.setScale(scaleFactor, scaleFactor, 0, 0);
            setImageMatrix(matrix);
            setFrame = super.setFrame(l, t, r, b);
        }
        return setFrame;
    }
}
