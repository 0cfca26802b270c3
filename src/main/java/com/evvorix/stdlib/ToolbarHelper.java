package com.evvorix.stdlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * This class allows to change colors of the toolbar.
 * In this case the title text of the action bar, overflow button and navigation button cannot be
 * colored from the theme.
 */
public class ToolbarHelper {

    protected static final String TAG = ToolbarHelper.class.getName();

    private static final String PREFS_NAME = "TOOLBARHELPER";

    /**
     * Colorize parts of the toolbar used in given view.
     *
     * @param toolbarForegroundColor the color to be used as foreground
     * @param toolbarBackgroundColor the color that is used as background for the toolbar. If
     *                               argument is null color does not change.
     */
    public static void colorizeToolbar(Activity activity, int toolbarForegroundColor, @Nullable Integer toolbarBackgroundColor) {
        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.std_toolbar_actionbar);

        // Passes a null elevation, so the toolbar's elevation is left as it is.
        colorizeToolbar(activity, toolbarForegroundColor, toolbarBackgroundColor, null);
    }

    /**
     * Colorize parts of the toolbar used in given view.
     *
     * @param  toolbarForegroundColor the color to be used as foreground
     * @param  toolbarBackgroundColor the color that is used as background for the toolbar. If
     *                                argument is null color does not change.
     * @param  elevation elevation of toolbar. If argument is null elevation does not change.
     */
    public static void colorizeToolbar(Activity activity, int toolbarForegroundColor, @Nullable Integer toolbarBackgroundColor, @Nullable Integer elevation) {
        // Only a toolbar with the fixed id R.id.std_toolbar_actionbar is found here.
        Toolbar toolbarView = (Toolbar)activity.findViewById(R.id.std_toolbar_actionbar);

        colorizeToolbar(activity, toolbarView, toolbarForegroundColor, toolbarBackgroundColor, elevation);
    }

    /**
     * Colorize parts of the toolbar used in given view.
     *
     * @param toolbarView Toolbar that holds values to be colored
     * @param  toolbarForegroundColor the color to be used as foreground
     * @param  toolbarBackgroundColor the color that is used as background for the toolbar. If
     *                                argument is null color does not change.
     * @param  elevation elevation of toolbar. If argument is null elevation does not change.
     */
    public static void colorizeToolbar(Activity activity, Toolbar toolbarView, int toolbarForegroundColor, @Nullable Integer toolbarBackgroundColor, @Nullable Integer elevation) {
        // save default value so that toolbar can be changed easily and back to defaults again.
        setToolbarDefaults(activity, toolbarView);

        // Menu item icons use MULTIPLY, while the navigation and overflow icons use SRC_ATOP.
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(toolbarForegroundColor, PorterDuff.Mode.MULTIPLY);

        for (int j = 0; j < toolbarView.getChildCount(); j++) {
            // change the color of navigation drawer
            final View v = toolbarView.getChildAt(j);

            // Any ImageButton child is treated as the navigation button; its drawable is filtered
            // in place and set as the home-as-up indicator.
            if (v instanceof ImageButton) {
                Drawable drawerArrowDrawable = ((ImageButton) v).getDrawable();
                setDrawerButtonColor(activity, toolbarForegroundColor, drawerArrowDrawable);
            }

            if (v instanceof ActionMenuView) {
                for (int i = 0; i < ((ActionMenuView) v).getChildCount(); i++) {
                    //Step 2: Change the color of any ActionMenuViews - icons that are not back button, nor text, nor overflow menu icon.
                    //Colorize the ActionMenuViews, too
                    final View innerView = ((ActionMenuView) v).getChildAt(i);

                    if (innerView instanceof ActionMenuItemView) {
                        // A TextView returns four compound drawables (left, top, right, bottom);
                        // empty slots are null and skipped.
                        int drawablesCount = ((ActionMenuItemView) innerView).getCompoundDrawables().length;

                        for (int k = 0; k < drawablesCount; k++) {
                            if (((ActionMenuItemView) innerView).getCompoundDrawables()[k] != null) {
                                // The index is copied to a final local for the anonymous Runnable.
                                // The drawable array is read again when the Runnable runs, not
                                // captured now.
                                final int finalK = k;

                                // set the color filter later on the view's message queue
                                innerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ActionMenuItemView) innerView).getCompoundDrawables()[finalK].setColorFilter(colorFilter);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

        // Step 3: Changing the color of title and subtitle.
        toolbarView.setTitleTextColor(toolbarForegroundColor);

        toolbarView.setSubtitleTextColor(toolbarForegroundColor);

        // Step 4: Change the color of the Overflow Menu icon.
        setOverflowButtonColor(activity, toolbarForegroundColor);

        // The activity must be an AppCompatActivity, or this cast throws ClassCastException.
        ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();

        if (actionBar != null) {
            // use the activity that has a toolbar as action bar
            if (toolbarBackgroundColor != null) {
                // only change colors if they are provided
                actionBar.setBackgroundDrawable(new ColorDrawable(toolbarBackgroundColor));
            }

            if (elevation != null) {
                // only change elevation if provided
                actionBar.setElevation(elevation);
            }
        }
    }
    /**
     * SRC_ATOP replaces the icon colour while keeping its alpha. The catch covers activities
     * without a support action bar.
     */
    private static void setDrawerButtonColor(Activity activity, int toolbarForegroundColor, Drawable drawerArrowDrawable) {
        drawerArrowDrawable.setColorFilter(toolbarForegroundColor, PorterDuff.Mode.SRC_ATOP);

        try {
            ((AppCompatActivity) activity).getSupportActionBar().setHomeAsUpIndicator(drawerArrowDrawable);
        } catch (NullPointerException e) {
            Log.d(TAG, "could not set drawer button color");
        }
    }

    private static void setOverflowButtonColor(final Activity activity, final int toolbarForegroundColor) {
        // The overflow button is found by its appcompat content description. The listener searches
        // the decor view on every global layout until a match appears.
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (!outViews.isEmpty()) {
                    // The overflow button's parent is assumed to be an ActionMenuView.
                    ActionMenuView overflowViewParent = (ActionMenuView) outViews.get(0).getParent();
                    try {
                        overflowViewParent.getOverflowIcon().setColorFilter(toolbarForegroundColor, PorterDuff.Mode.SRC_ATOP);
                    } catch (NullPointerException e) {
                        Log.d(TAG, "could not set overvlow icon color");
                    }
                    // The listener removes itself after the first match, so later layouts do not
                    // recolour.
                    removeOnGlobalLayoutListener(decorView, this);
                }
            }
        };

        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
    }

    private static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener){
        // Before API 16 the method has the older name removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT < 16) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Saves the toolbar's current state before it is colorized. The background must be a
     * ColorDrawable, or the cast below throws.
     */
    private static void setToolbarDefaults(Activity activity, Toolbar toolbarView) {
        int background;
        float elevation;
        // -1 is stored when no TextView child exists; as a colour int it is opaque white.
        int textColor = -1;

        ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();

        ColorDrawable colorDrawable = (ColorDrawable)toolbarView.getBackground();
        background = colorDrawable.getColor();

        // load the title color of the toolbar
        for (int i = 0; i < toolbarView.getChildCount(); i++) {
            final View v = toolbarView.getChildAt(i);

            // If several TextView children exist, the last one's colour wins.
            if(v instanceof TextView){
                TextView toolbarTitle = (TextView)v;
                textColor = toolbarTitle.getCurrentTextColor();
            }
        }

        // Stored as -1 when the activity has no support action bar.
        elevation = -1;

        if (actionBar != null) {
            elevation = actionBar.getElevation();
        }

        // Mode 0 is MODE_PRIVATE; commit writes synchronously.
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("background", background);
        editor.putFloat("elevation", elevation);
        editor.putInt("textColor", textColor);
        editor.commit();
    }

    /**
     * Restore the toolbar to the state that is was before calling colorizeToolbar the last time.
     */
    public static void resetToolbarToDefault(Activity activity) {
        Toolbar toolbarView = (Toolbar)activity.findViewById(R.id.std_toolbar_actionbar);
        resetToolbarToDefault(activity, toolbarView);
    }
    /**
     * Restore the toolbar to the state that is was before calling colorizeToolbar the last time.
     */
    public static void resetToolbarToDefault(Activity activity, Toolbar toolbarView) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Falls back to 1 for each value when nothing has been saved.
        final float elevation = prefs.getFloat("elevation", 1);
        final int textColor = prefs.getInt("textColor", 1);
        final int backgroundColor = prefs.getInt("background", 1);

        // colorizeToolbar saves the current state before applying these values, so a second reset
        // in a row reapplies the colours active before the first one. Elevation is truncated to an
        // int.
        ToolbarHelper.colorizeToolbar(activity, toolbarView, textColor, backgroundColor, (int) elevation);
    }

    /**
     * get the current background color of the toolbar
     */
    public static int getToolbarBackgroundColor(Activity activity) {
        Toolbar toolbarView = (Toolbar)activity.findViewById(R.id.std_toolbar_actionbar);
        // Throws ClassCastException when the background is not a ColorDrawable.
        ColorDrawable colorDrawable = (ColorDrawable)toolbarView.getBackground();

        return colorDrawable.getColor();
    }

    /**
     * ratio weights color1: 1 gives color1, 0 gives color2. Example: reds 200 and 100 at 0.25 give
     * 125. Fractions are truncated and alpha is dropped, so the result is opaque.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);

        return Color.rgb((int) r, (int) g, (int) b);
    }
}
