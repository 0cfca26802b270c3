/*
 * Draws an endlessly moving striped bar. The outer RelativeLayout reads priColor, secColor and
 * nrLines from XML attributes and creates one ProgressView child, which paints a primary-colour
 * background crossed by 45° secondary-colour stripes. Each time the layout bounds change, onLayout
 * shifts that child left by the bar's width through a negative margin and starts an infinite
 * linear animation moving it right by the same width every 5 seconds. Because the animation
 * restarts from 0 on each repeat, the stripes seem to scroll continuously.
 */
package com.evvorix.lastdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.evvorix.loyaltyapp.R;

public class CustomProgressBar extends RelativeLayout {

    private static final String PROGRESS_VIEW_TAG = "progressViewTag";

    private TranslateAnimation mProgressAnimation;

    private ProgressView mProgressView;

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    protected void init(AttributeSet attrs) {
        Context context = getContext();

        TypedArray array = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CustomProgressBar,
                0, 0);

        // A missing attribute leaves the colour as 0x0, which is fully transparent.
        int priColor = array.getColor(R.styleable.CustomProgressBar_priColor, 0x0);
        int secColor = array.getColor(R.styleable.CustomProgressBar_secColor, 0x0);
        int nrLines = array.getInt(R.styleable.CustomProgressBar_nrLines, 0);

        // Recycling hands the TypedArray back for reuse, so every attribute must be read before
        // this line.
        array.recycle();

        // If init runs again, the earlier child is found by its tag and removed, so two progress
        // views never stack.
        if (mProgressView != null) {
            View existingView = findViewWithTag(PROGRESS_VIEW_TAG);
            removeView(existingView);
        }

        // init ProgressView
        mProgressView = new ProgressView(context, priColor, secColor, nrLines);
        mProgressView.setTag(PROGRESS_VIEW_TAG);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mProgressView.setLayoutParams(params);
        // Index 0 places the stripes beneath any children declared for this layout in XML.
        addView(mProgressView, 0);
    }

    /**
     * tileImageWidth is the bar's width. For example, with 300 the child's left edge is pulled 300
     * px outside the bar and then slid 0 to 300 px over 5000 ms, repeating forever.
     */
    private void initAnimation(int tileImageWidth) {
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) mProgressView.getLayoutParams();
        params.setMargins(-tileImageWidth, 0, 0, 0);
        mProgressView.setLayoutParams(params);
        mProgressAnimation = new TranslateAnimation(0.0f, tileImageWidth, 0.0f, 0.0f);
        mProgressAnimation.setInterpolator(new LinearInterpolator());
        mProgressAnimation.setDuration(5000);
        mProgressAnimation.setRepeatCount(Animation.INFINITE);

        // The animation from an earlier layout pass is cleared so only the new one runs.
        mProgressView.clearAnimation();

        mProgressView.startAnimation(mProgressAnimation);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int newDimension = right - left;
        // The animation restarts only when the bounds actually change, not on every layout pass.
        if (changed) {
            initAnimation(newDimension);
        }
    }

    protected class ProgressView extends View {

        private Paint mPriPaint;

        private Paint mSecPaint;

        private int mNrLines;

        public ProgressView(Context context, @ColorInt int priColor, @ColorInt int secColor, int nrLines) {
            super(context);
            init(priColor, secColor, nrLines);
        }

        public void init(@ColorInt int priColor, @ColorInt int secColor, int nrLines) {
            mPriPaint = new Paint();
            mPriPaint.setColor(priColor);

            mSecPaint = new Paint();
            mSecPaint.setColor(secColor);

            // Each stripe is followed by a gap of equal width, so nrLines 5 gives 10 slots across
            // the width.
            mNrLines = nrLines*2;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int width = canvas.getWidth();
            int height = canvas.getHeight();

            // Integer division: a width of 300 with 10 slots gives 30 px per slot.
            int strokeWidthX = width/mNrLines;

            // stroke width of the diagonal lines, rotated by 45 degrees
            float strokeAngle = 0.5f * (float)strokeWidthX;
            // A slot of 30 gives strokeAngle 15 and a stroke of 15·√2 ≈ 21.2, truncated to 21 on
            // the next line, so that the stroke measured horizontally on a 45° line spans about
            // one slot.
            float strokeX = (float)Math.sqrt(strokeAngle*strokeAngle + strokeAngle*strokeAngle);
            strokeX = (int)strokeX;

            // background
            canvas.drawRect(0, 0, width, height, mPriPaint);

            // diagonal stripes
            mSecPaint.setStrokeWidth(strokeX);

            // Every line first advances the offset by two slots (one stripe plus one gap). With
            // height 40 and strokeAngle 15, the offset starts at -25, and the first two lines sit
            // at 35 and 95.
            int strokeXOffset = -height + (int)strokeAngle;

            // The loop draws mNrLines + 1 lines so that a stripe still covers the right edge.
            for (int line = 0; line <= mNrLines; line++) {
                strokeXOffset = (2*strokeWidthX)+strokeXOffset;

                // The line runs from (o−h, −h) to (o+2h, 2h), a 45° slope that reaches past the
                // top and bottom edges so each stripe crosses the full height.
                canvas.drawLine(
                        strokeXOffset-height,
                        -height,
                        strokeXOffset+height+height,
                        height+height,
                        mSecPaint);
            }
        }
    }
}
