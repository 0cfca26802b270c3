package com.evvorix.stdlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager whose background scrolls slower than its pages. The background is scaled to the
 * pager's height and slides from its left edge on the first page to its right edge on the last
 * page. A background without an intrinsic size, such as a color, or one narrower than the pager
 * stands still.
 */
public class ParallaxViewPager extends ViewPager {

    /**
     * Set through setBackground, also from the View constructor, so it has no initializer that
     * would reset it afterwards.
     */
    private Drawable mParallaxBackground;

    public ParallaxViewPager(Context context) {
        super(context);
    }

    public ParallaxViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the background to draw it in {@link #onDraw}; the view itself draws no background.
     * setBackgroundResource and android:background both end up here.
     */
    @Override
    public void setBackground(Drawable background) {
        mParallaxBackground = background;
        // ViewPager already draws itself (setWillNotDraw(false)), so onDraw runs.
        super.setBackground(null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mParallaxBackground != null) {
            int width = getWidth();
            int height = getHeight();
            int backgroundWidth = width;

            int intrinsicWidth = mParallaxBackground.getIntrinsicWidth();
            int intrinsicHeight = mParallaxBackground.getIntrinsicHeight();
            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                backgroundWidth = Math.max(width, intrinsicWidth * height / intrinsicHeight);
            }

            // Progress runs from 0 on the first page to 1 on the last.
            float progress = 0;
            int pageCount = getAdapter() == null ? 0 : getAdapter().getCount();
            int scrollRange = (pageCount - 1) * (width + getPageMargin());
            if (scrollRange > 0) {
                progress = Math.max(0f, Math.min(1f, getScrollX() / (float) scrollRange));
            }

            // The canvas is scrolled with the pages, so the background is placed at the scroll
            // position and then moved left by its share of the extra width.
            int left = getScrollX() - Math.round(progress * (backgroundWidth - width));
            mParallaxBackground.setBounds(left, 0, left + backgroundWidth, height);
            mParallaxBackground.draw(canvas);
        }

        super.onDraw(canvas);
    }
}
