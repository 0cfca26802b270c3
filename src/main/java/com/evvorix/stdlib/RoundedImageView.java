package com.evvorix.stdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;

/**
 * {@link NetworkImageView} with rounded corners. The radius comes from the cornerRadius attribute
 * of styleable std_rounded_image_view, in pixels once read; without it the corners stay square.
 * A radius of half the view's size gives a circle, as for avatars.
 */
public class RoundedImageView extends NetworkImageView {

    private float mCornerRadius;
    private final Path mClipPath = new Path();
    private final RectF mClipRect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.std_rounded_image_view, defStyle, 0);
        mCornerRadius = a.getDimension(R.styleable.std_rounded_image_view_cornerRadius, 0);
        a.recycle();

        // Before API 18 clipPath is not supported on hardware-accelerated canvases.
        if (Build.VERSION.SDK_INT < 18) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * @return the corner radius in pixels
     */
    public float getCornerRadius() {
        return mCornerRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCornerRadius <= 0) {
            super.onDraw(canvas);
            return;
        }

        // Drawing is clipped to the rounded rectangle of the view's bounds, so every scale type
        // and drawable gets the same corners.
        mClipRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mClipRect, mCornerRadius, mCornerRadius, Path.Direction.CW);

        int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
