package com.evvorix.lastdlib;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView that is as high as it is wide, so every cell of a grid gets a square image.
 */
public class GridSquareImageView extends NetworkImageView {

    public GridSquareImageView(Context context) {
        super(context);
    }

    public GridSquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridSquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width the grid column gives decides the height as well.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
