/*
 * HorizontalScrollView whose touch scrolling can be turned off through the scrollingEnabled XML
 * attribute or through isScrollingEnabled. When it is off, onTouchEvent reports each touch as
 * unhandled, and init sets clickable and focusable state to match. animateToPosition smoothly
 * scrolls to an x offset after a short delay.
 */
package com.evvorix.stdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class HorizontalScrollView extends android.widget.HorizontalScrollView {

    /**
     * Stays false for views made with the context-only constructor, which also skips init; views
     * inflated from XML default to true.
     */
    private boolean isScrollingEnabled = false;

    public HorizontalScrollView(Context context) {
        super(context);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.std_horizontal_scrollview, defStyle, 0);
        isScrollingEnabled = a.getBoolean(R.styleable.std_horizontal_scrollview_scrollingEnabled, true);
        a.recycle();
        init();
    }

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        setClickable(isScrollingEnabled);
        setFocusable(isScrollingEnabled);
        setFocusableInTouchMode(isScrollingEnabled);
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The short-circuit keeps super from seeing the event at all while scrolling is off.
        return isScrollingEnabled && super.onTouchEvent(ev);
    }

    public void isScrollingEnabled(boolean isScrollingEnabled) {
        this.isScrollingEnabled = isScrollingEnabled;
        init();
    }

    public void animateToPosition(final int position) {
        // Posts the scroll to run 100 ms later on the view's message queue; position is an x
        // offset and y stays 0.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(position, 0);
            }
        }, 100);
    }
}
