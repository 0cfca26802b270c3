package com.evvorix.stdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Class representing a popup like tooltip.
 * The popup text and its orientation can be adapted freely.
 */
public class ToolTip extends LinearLayout implements ViewTreeObserver.OnPreDrawListener, View.OnClickListener {
    private static final String TAG = ToolTip.class.getName();
    private static final long ANIMATION_DURATION = 300;

    /**
     * Each tooltip name gets its own preference file holding a "run" counter, e.g. name "intro"
     * gives "TOOLTIP_intro".
     */
    protected static String PREF_PREFIX = "TOOLTIP_";

    protected Context context;
    protected String name;

    private final View anchorView;
    private final ViewGroup parentView;
    private final int gravity;

    private final TextView text;
    private final ImageView arrow;

    /**
     * True only when the constructor turned off the parent's clipping, so removeFromParent
     * restores exactly what was changed.
     */
    private boolean resetClipping;
    /**
     * Scale centre for the show and remove animations, in tooltip coordinates at the arrow. Both
     * stay 0 until onPreDraw has run once.
     */
    private float pivotX;
    private float pivotY;

    // click listener
    private OnToolTipClickListener listener;

    /**
     * Creates a new tooltip that is displayed next to the specified anchor view.
     *
     * @param anchorView view where the tooltip is related to
     * @param parentView where the tooltip should be added to
     *                   or {@code null} to add the tooltip into the parent of the anchor view
     * @param gravity    {@link Gravity#LEFT}, {@link Gravity#RIGHT}, {@link Gravity#TOP} or {@link Gravity#BOTTOM}
     * @param message    text shown inside the tooltip
     * @param context    activity Context
     * @param name       uniqe name for assiciated preference file
     */
    public ToolTip(Context context,
                   String name,
                   View anchorView,
                   @Nullable ViewGroup parentView,
                   int gravity,
                   String message) {
        super(context);

        this.context = context;
        this.name = name;
        this.anchorView = anchorView;
        // With no parentView the anchor must already be attached to a ViewGroup, otherwise this
        // cast fails or stores null.
        this.parentView = parentView == null ? (ViewGroup) anchorView.getParent() : parentView;
        this.gravity = gravity;

        setOnClickListener(this);
        // The layout's children are added into this LinearLayout, so the findViewById calls below
        // must come after this line.
        inflate(context, R.layout.tooltip, this);

        text = (TextView) findViewById(R.id.std_tooltip_text);
        text.setText(message);

        arrow = (ImageView) findViewById(R.id.std_tooltip_arrow);

        // View elevation and its getter exist only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            arrow.setElevation(text.getElevation());

            if (this.parentView.getClipChildren()) {
                // for elevation to work parent views should not clip children
                this.parentView.setClipChildren(false);
                resetClipping = true;
            }
        }

        // arrow has same color as view background
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{R.attr.std_tooltip_arrowColor});
        // Falls back to opaque white when the theme has no std_tooltip_arrowColor; MULTIPLY with
        // white leaves the arrow drawable unchanged.
        int arrowColor = typedArray.getColor(0, 0xFFFFFFFF);
        typedArray.recycle();
        arrow.setColorFilter(new PorterDuffColorFilter(arrowColor, PorterDuff.Mode.MULTIPLY));

        // The arrow points back at the anchor, so a tooltip LEFT of the anchor uses the right
        // arrow. Any other gravity keeps the layout's default orientation and arrow image.
        switch (gravity) {
            case Gravity.LEFT:
                setOrientation(HORIZONTAL);
                arrow.setImageResource(R.drawable.ic_tooltip_arrow_right);
                break;

            case Gravity.RIGHT:
                setOrientation(HORIZONTAL);
                arrow.setImageResource(R.drawable.ic_tooltip_arrow_left);
                removeView(arrow);
                addView(arrow, 0);
                break;

            case Gravity.TOP:
                setOrientation(VERTICAL);
                arrow.setImageResource(R.drawable.ic_tooltip_arrow_down);
                break;

            case Gravity.BOTTOM:
                setOrientation(VERTICAL);
                arrow.setImageResource(R.drawable.ic_tooltip_arrow_up);
                removeView(arrow);
                addView(arrow, 0);
                break;
        }
    }

    public void setOnToolTipClickListener(OnToolTipClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        // add tooltip to parent
        ViewGroup.MarginLayoutParams layoutParams = new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT);
        // Position is later set only through top and left margins, so the parent has to lay
        // children out by margin from its top-left corner.
        parentView.addView(this, layoutParams);

        // onPreDraw runs after measuring, when getWidth and getHeight of this view and the anchor
        // are known.
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    public void showDelayed(long milliseconds) {
        // Posting to the main looper keeps show() on the UI thread even when called from
        // elsewhere.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                show();
            }
        }, milliseconds);
    }

    /**
     * The view stays attached until the animation ends; removeFromParent then detaches it and
     * counts one more showing.
     */
    public void remove() {
        // animate the tooltip by fading out and shrinking
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(ANIMATION_DURATION);
        animationSet.addAnimation(new AlphaAnimation(1, 0));
        animationSet.addAnimation(new ScaleAnimation(1, 0, 1, 0, pivotX, pivotY));
        animationSet.setInterpolator(new DecelerateInterpolator());

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                removeFromParent();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        startAnimation(animationSet);
    }

    protected void removeFromParent() {
        ViewParent parent = getParent();

        if (parent != null) {
            if (resetClipping) {
                // set the original state of clipping to children
                parentView.setClipChildren(true);
            }

            ((ViewGroup) parent).removeView(ToolTip.this);
        }

        // This runs even when the tooltip had no parent, so every call adds one to the stored
        // count.
        updateShown(1);
    }

    @Override
    public boolean onPreDraw() {
        // position should be determined before the tooltip is actually drawn
        getViewTreeObserver().removeOnPreDrawListener(this);
        // The listener is removed first so positioning and the show animation happen only once.
        View parent = (View) getParent();

        if (parent == null)
            return false;

        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        int anchorTop = anchorView.getTop();
        int anchorLeft = anchorView.getLeft();
        int anchorWidth = anchorView.getWidth();
        int anchorHeight = anchorView.getHeight();

        int tooltipWidth = getWidth();
        int tooltipHeight = getHeight();

        if (gravity == Gravity.TOP || gravity == Gravity.BOTTOM) {
            // show tooltip above or below anchor
            MarginLayoutParams layoutParams = (MarginLayoutParams) getLayoutParams();

            // 10 px is the gap between anchor and tooltip. Example: anchorTop 200, tooltipHeight
            // 80 gives topMargin 110.
            if (gravity == Gravity.TOP)
                layoutParams.topMargin = anchorTop - tooltipHeight - 10;

            else if (gravity == Gravity.BOTTOM)
                layoutParams.topMargin = anchorTop + anchorHeight + 10;

            int anchorCenterX = anchorLeft + anchorWidth / 2;
            // Despite its name this is the tooltip's left edge. Example: anchorLeft 100,
            // anchorWidth 40 gives center 120; tooltipWidth 200 gives 20.
            int tooltipCenterX = anchorCenterX - tooltipWidth / 2;

            // if the tooltip flows to the right, right align it
            if (tooltipCenterX + tooltipWidth > parentWidth)
                tooltipCenterX = parentWidth - tooltipWidth;

            // Applied after the right-edge clamp, so a tooltip wider than the parent is pinned at
            // the left edge.
            int leftMargin = Math.max(0, tooltipCenterX);
            layoutParams.leftMargin = leftMargin;
            setLayoutParams(layoutParams);

            // the arrow should point to the center of the anchor
            layoutParams = (MarginLayoutParams) arrow.getLayoutParams();
            // Arrow margin is relative to the tooltip. Example: center 120, leftMargin 20, arrow
            // width 24 gives 88.
            layoutParams.leftMargin = anchorCenterX - leftMargin - arrow.getWidth() / 2;
            arrow.setLayoutParams(layoutParams);

            pivotX = anchorCenterX - leftMargin;
            // The pivot sits at the arrow: bottom edge above the anchor, top edge below it.
            pivotY = gravity == Gravity.TOP ? tooltipHeight - arrow.getHeight() : 0;
        } else {
            // show tooltip left or right to the the anchor
            MarginLayoutParams layoutParams = (MarginLayoutParams) getLayoutParams();

            if (gravity == Gravity.LEFT) {
                // The right margin keeps the 10 px gap before the anchor; the max width leaves
                // room for the arrow between leftMargin and the anchor.
                layoutParams.rightMargin = parentWidth - anchorLeft - 10;
                layoutParams.leftMargin = Math.max(0, anchorLeft - tooltipWidth);
                // the text has to fit between the left margin and the anchor
                text.setMaxWidth(anchorLeft - layoutParams.leftMargin - arrow.getWidth());
            }

            else if (gravity == Gravity.RIGHT) {
                // 10 px gap to the right of the anchor.
                layoutParams.leftMargin = anchorLeft + anchorWidth + 10;
                // the text has to fit between the anchor and the right edge of the parent
                text.setMaxWidth(parentWidth - layoutParams.leftMargin - arrow.getWidth());
            }

            int anchorCenterY = anchorTop + anchorHeight / 2;
            // Top edge centred on the anchor. Example: anchorTop 300, anchorHeight 60,
            // tooltipHeight 100 gives 280.
            int tooltipCenterY = anchorCenterY - tooltipHeight / 2;

            // if the tooltip flows down, bottom align it
            if (tooltipCenterY + tooltipHeight > parentHeight)
                tooltipCenterY = parentHeight - tooltipHeight;

            // Max is used to avoid the tooltip position to be on top of the top margin
            int topMargin = Math.max(0, tooltipCenterY);
            layoutParams.topMargin = topMargin;

            setLayoutParams(layoutParams);

            // arrow should point to the center of the anchor
            layoutParams = (MarginLayoutParams) arrow.getLayoutParams();
            // Arrow margin is relative to the tooltip's top, e.g. center 330, topMargin 280, arrow
            // height 20 gives 40.
            layoutParams.topMargin = anchorCenterY - topMargin - arrow.getHeight() / 2;
            arrow.setLayoutParams(layoutParams);

            pivotX = gravity == Gravity.LEFT ? tooltipWidth - arrow.getWidth() : 0;
            pivotY = anchorCenterY - topMargin;
        }

        // animate tooltip
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(ANIMATION_DURATION);
        animationSet.addAnimation(new AlphaAnimation(0, 1));
        animationSet.addAnimation(new ScaleAnimation(0, 1, 0, 1, pivotX, pivotY));
        animationSet.setInterpolator(new AccelerateInterpolator());
        startAnimation(animationSet);

        // Returning false cancels this draw pass, so the first drawn frame already uses the new
        // layout params.
        return false;
    }

    @Override
    public void onClick(View v) {
        // The listener is called before the fade-out starts. The tooltip removes itself on any
        // click, with or without a listener.
        if (null != listener)
            listener.onClicked(this);

        remove();
    }

    public interface OnToolTipClickListener {
        void onClicked(ToolTip toolTip);
    }

    /**
     * Adds runs to the stored count. Integer.MAX_VALUE is stored as is, which makes isShown true
     * for any threshold and avoids adding to it. commit writes synchronously.
     */
    public void updateShown(int runs) {
        String preferencesName = String.format("%s%s", PREF_PREFIX, name);

        if (runs != Integer.MAX_VALUE)
            // if not set max value - add value
            runs = (int) Math.min(Integer.MAX_VALUE, (long) runs + context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getInt("run", 0));

        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().putInt("run", runs).commit();
    }

    /**
     * Sets the stored count back to 0.
     */
    public static void resetShown(Context context, String name) {
        String preferencesName = String.format("%s%s", PREF_PREFIX, name);
        int runs = 0;
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().putInt("run", runs).commit();
    }

    /**
     * With nothing stored the count is 0, so a runs value of 0 or less returns true.
     */
    public static boolean isShown(Context context, String name, int runs) {
        String preferencesName = String.format("%s%s", PREF_PREFIX, name);
        int run = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getInt("run", 0);

        return run >= runs;
    }
}
