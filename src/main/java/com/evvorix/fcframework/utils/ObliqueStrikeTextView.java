/*
 * Draws the normal TextView text, then one straight line across the full width that rises from
 * below the vertical centre on the left to the same distance above it on the right, forming a
 * slanted strike-through. The two setters change the separate line Paint and redraw the view.
 */
package com.evvorix.fcframework.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.TextView;

public class ObliqueStrikeTextView extends TextView {


    private Paint mLinePaint;

    public ObliqueStrikeTextView(Context context) {
        super(context);
        init();
    }

    public ObliqueStrikeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ObliqueStrikeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mLinePaint = new Paint();
        mLinePaint.setAntiAlias(true);
        // The colour is copied only once, so later text colour changes do not recolour the line
        // unless setLineColor is also called.
        mLinePaint.setColor(getCurrentTextColor());
        mLinePaint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int lineheight = getLineHeight();
        // Integer halving comes first: a line height of 41 gives 20, and 20 times 0.6 gives 12, so
        // the line spans 24 px vertically, centred on h/2.
        int linedif = (int) (lineheight/2 * 0.6f);//<-- adjust this 0.6 to change
                                                  //the line angle depending on the
                                                  //height of the actual layout
        int h = getHeight();
        int hv = h/2;
        canvas.drawLine(0, hv+linedif, getWidth(), hv-linedif, mLinePaint);
    }

    public void setLineColor(@ColorInt int color) {
        mLinePaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float width) {
        mLinePaint.setStrokeWidth(width);
        invalidate();
    }
}
