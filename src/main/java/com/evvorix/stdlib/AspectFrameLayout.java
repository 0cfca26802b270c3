package com.evvorix.stdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout whose height follows its width by a fixed aspect ratio (width / height). The ratio
 * comes from the aspectRatio attribute of styleable std_aspect_frame_layout; the default 1 makes
 * the frame square. For example a ratio of 1.5 in a 300 px wide grid cell gives a height of 200 px.
 */
public class AspectFrameLayout extends FrameLayout {

    private float mAspectRatio = 1f;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.std_aspect_frame_layout, defStyle, 0);
        mAspectRatio = a.getFloat(R.styleable.std_aspect_frame_layout_aspectRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a known width, or with a ratio that is not positive, the frame measures as a
        // plain FrameLayout.
        if (mAspectRatio > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = Math.round(width / mAspectRatio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
