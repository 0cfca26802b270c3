/*
 * Plays a circular reveal of a full-screen colored overlay, growing from the center of a given
 * view over the activity's content view, then calls the listener. The overlay is removed 600 ms
 * after the callback. Before Lollipop no overlay is drawn and the listener is called at once. The
 * context must be an Activity.
 */
package com.evvorix.stdlib.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * Reveal
 * <p/>
 * Class to provide a circular reveal animation in Android 5
 */
@SuppressLint("NewApi")
public class Reveal {

    /**
     * Uses the default color of the view's background tint; the pre-Lollipop branch passes 0,
     * which the other overload never reads there.
     */
    @SuppressWarnings("SameParameterValue")
    public static void show(Context context, View view, RevealListener revealListener) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            ColorStateList colorStateList = view.getBackgroundTintList();
            int color = colorStateList.getDefaultColor();

            Reveal.show(context, view, color, revealListener);

        } else {
            Reveal.show(context, view, 0, revealListener);
        }

    }

    public static void show(Context context, View view, int color, RevealListener revealListener) {

        final View revealView;
        final ViewGroup parent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The cast requires an Activity context; the overlay is added to the window's content
            // view.
            parent = (ViewGroup) ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);

            //Radius that covers the whole content view
            int finalRadius = (int) Math.sqrt(parent.getWidth() * parent.getWidth() + parent.getHeight() * parent.getHeight());

            // Both locations are screen coordinates; subtracting the parent's makes the center
            // parent-relative: a 200x100 view at (100, 300) under a parent at (0, 75) gives center
            // (200, 275).
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int[] parentLocation = new int[2];
            parent.getLocationOnScreen(parentLocation);
            //get the position on the button pressed to pass as the center point for the animation
            int cx = location[0] - parentLocation[0] + view.getWidth() / 2;
            int cy = location[1] - parentLocation[1] + view.getHeight() / 2;

            revealView = new View(context);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            revealView.setLayoutParams(params);
            // Kept invisible until the animator is ready so the full overlay never flashes before
            // the circle starts at radius 0.
            revealView.setVisibility(View.INVISIBLE);
            revealView.setBackgroundColor(color);

            parent.addView(revealView);

            Animator animator = ViewAnimationUtils.createCircularReveal(
                    revealView,
                    cx, cy,
                    0, finalRadius
            );

            animator.setInterpolator(new DecelerateInterpolator());
            animator.setDuration(600);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The overlay keeps covering the content for another 600 ms after the callback
                    // before it is detached.
                    revealListener.onRevealed();

                    //Remove delayed after 600 ms
                    revealView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            parent.removeView(revealView);
                        }
                    }, 600);
                }
            });

            revealView.setVisibility(View.VISIBLE);
            animator.start();

        } else {
            //Don't show animation, just call the listener immediately
            revealListener.onRevealed();
        }

    }

    /**
     * Called once, at the end of the animation or immediately when there is none.
     */
    public interface RevealListener {
        void onRevealed();
    }
}
