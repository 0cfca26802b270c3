/*
 * Shows up to three prices given in cents: a struck-through earlier price, the current price and a
 * points price. The constructor inflates the child layout into this frame, reads colours, sizes
 * and alpha from the PriceLayout attributes, and applies them with one loaded typeface to the
 * three children before hiding all three. Each price setter formats its amount, sets the text and
 * makes that child visible, so a price that is never set stays hidden. The inner span shrinks the
 * final two characters of the euro prices and lifts them toward the top of the full-size text.
 */
package com.evvorix.fcframework.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.SuperscriptSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evvorix.fcframework.R;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.typeface.TypeFaceLoaderFactory;

import java.text.NumberFormat;

public class PriceLayout extends FrameLayout {

    protected ObliqueStrikeTextView mFromPrice;
    protected TextView mActualPrice;
    protected TextView mPointsPrice;


    public PriceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.price_layout, this, true);

        // Set defaults:
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PriceLayout, 0, 0);
        int fpc = typedArray.getColor(R.styleable.PriceLayout_fromColor, ContextCompat.getColor(getContext(), R.color.debug_green));
        // The dimension defaults are raw pixel counts, not sp, because the sizes are later applied
        // with COMPLEX_UNIT_PX, so without the attribute the text is 14 px.
        int fpts = typedArray.getDimensionPixelSize(R.styleable.PriceLayout_fromTextSize, 14);
        float fpalpha = typedArray.getFloat(R.styleable.PriceLayout_fromAlpha, 0.5f);

        int apc = typedArray.getColor(R.styleable.PriceLayout_actualColor, ContextCompat.getColor(getContext(), R.color.debug_green));
        int apts = typedArray.getDimensionPixelSize(R.styleable.PriceLayout_actualTextSize, 18);

        int ppc = typedArray.getColor(R.styleable.PriceLayout_pointsColor, ContextCompat.getColor(getContext(), R.color.debug_green));
        int ppts = typedArray.getDimensionPixelSize(R.styleable.PriceLayout_pointsTextSize, 18);
        typedArray.recycle();

        Typeface roboto = TypeFaceLoaderFactory.getInstance(context)
                .loadFont(getContext().getString(R.string.font_roboto_regular));

        mFromPrice = findViewById(R.id.fc_price_layout_from_price);

        mFromPrice.setTextColor(fpc);
        mFromPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, fpts);
        mFromPrice.setLineColor(fpc);
        mFromPrice.setStrokeWidth(Utils.dpToPixels(getContext(), 1));
        mFromPrice.setAlpha(fpalpha);
        mFromPrice.setTypeface(roboto);

        mActualPrice = findViewById(R.id.fc_price_layout_actual_price);

        mActualPrice.setTextColor(apc);
        mActualPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, apts);
        mActualPrice.setTypeface(roboto);

        mPointsPrice = findViewById(R.id.fc_price_layout_points_price);

        mPointsPrice.setTextColor(ppc);
        mPointsPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, ppts);
        mPointsPrice.setTypeface(roboto);

        // Hiding happens last so that nothing appears until a setter supplies a value, and calling
        // init again later resets the layout to empty.
        init();
    }

    public void init() {
        mFromPrice.setVisibility(GONE);
        mActualPrice.setVisibility(GONE);
        mPointsPrice.setVisibility(GONE);
    }

    public void setFromPrice(final int price) {
        NumberFormat numberFormat = Utils.getEuroFormatter();
        // Amounts are in cents, so 1999 becomes 19.99 before formatting, and the final two
        // characters of the formatted text are then shrunk and raised.
        String p = numberFormat.format((double) price / 100.0);
        SpannableStringBuilder sb = new SpannableStringBuilder(p);
        sb.setSpan(new TopAlignSuperscriptSpan((float) 0.25),
                p.length() - 2, p.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mFromPrice.setText(sb, TextView.BufferType.SPANNABLE);
        mFromPrice.setVisibility(VISIBLE);
    }

    public void setActualPrice(final int price) {
        setActualPrice(price, false);
    }

    public void setActualPrice(final int price, boolean variantPrice) {
        NumberFormat numberFormat = Utils.getEuroFormatter();
        String p = numberFormat.format((double) price / 100.0);
        if (variantPrice) {
            // The span below is placed after this wrapping, so it covers the last two characters
            // of the whole resource string rather than of the bare amount.
            p = getContext().getString(R.string.fc_price_layout_from, p);
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(p);
        sb.setSpan(new TopAlignSuperscriptSpan((float) 0.25),
                p.length() - 2, p.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mActualPrice.setText(sb, TextView.BufferType.SPANNABLE);
        mActualPrice.setVisibility(VISIBLE);
    }

    public void setPointsPrice(final int price) {
        NumberFormat numberFormat = Utils.getPointsFormatter();
        String p = numberFormat.format((double) price / 100.0);
        mPointsPrice.setText(getContext().getString(R.string.fc_price_layout_points, p));
        mPointsPrice.setVisibility(VISIBLE);
    }

    public void setActualTextColor(@ColorInt int color) {
        mActualPrice.setTextColor(color);
    }

    /**
     * The line paint does not follow setTextColor, so both are set here to keep the strike the
     * same colour as the text.
     */
    public void setFromTextColor(@ColorInt int color) {
        mFromPrice.setTextColor(color);
        mFromPrice.setLineColor(color);
    }

    protected class TopAlignSuperscriptSpan extends SuperscriptSpan {
        protected int fontScale = 2;
        protected float shiftPercentage = 0;

        /**
         * Values outside the open range 0 to 1 leave the shift at 0, which puts the small text's
         * top level with the large text's top.
         */
        public TopAlignSuperscriptSpan(float shiftPercentage) {
            if (shiftPercentage > 0f && shiftPercentage < 1f)
                this.shiftPercentage = shiftPercentage;
        }

        @Override
        public void updateDrawState(TextPaint tp) {

            // Ascents are negative, and the shift works out to (original - after) * (1 - shift).
            // With an ascent of -20, halved to -10, and a shift of 0.25, the baseline moves by
            // -7.5, so the small text's top sits 2.5 px below the large text's top. super is not
            // called, so SuperscriptSpan's own lift is not added.
            float originalAscent = tp.ascent();
            tp.setTextSize(tp.getTextSize() / fontScale);
            float afterAscent = tp.getFontMetrics().ascent;
            tp.baselineShift += (originalAscent - originalAscent * shiftPercentage)
                    - (afterAscent - afterAscent * shiftPercentage);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // Measuring with the same shrunken size and shift keeps the laid-out width and height
            // matching what is drawn.
            updateDrawState(paint);
        }
    }
}
