package com.evvorix.stdlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

/**
 * Styling utility class.
 * Provides methods for styling some parts of GUI elements.
 */
public final class StylingUtils {

    private static final String TAG = StylingUtils.class.getSimpleName();

    /**
     * Set the app's home as up indicator to the drawable set in the theme.
     * This method actually does nothing, if theme does not have specified <item name="std_home_as_up_indicator">
     *
     * @param actionBar {@code ActionBar} to set the home as up indicator
     */
    public static void styleHomeAsUpIndicator(ActionBar actionBar, Context context) {

        // getDrawable(0) returns null when the theme does not define std_home_as_up_indicator, so
        // the action bar keeps its current indicator.
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{R.attr.std_home_as_up_indicator});

        Drawable homeAsUpIndicator = typedArray.getDrawable(0);

        if (homeAsUpIndicator != null) {
            actionBar.setHomeAsUpIndicator(homeAsUpIndicator);
        }

        // The TypedArray must be recycled once and not read afterwards; the drawable has already
        // been taken from it.
        typedArray.recycle();
    }

    /**
     * This method provides a convenient way of adding the home as up indicator to an activity
     * which is defined with a toolbar with the id R.id.std_toolbar_actionbar.
     * If your activity contains a toolbar with a different id then it can not be used.
     *
     * @param activity {@code AppCompatActivity} to set the home as up indicator
     */
    public static void addHomeAsUpIndicator(AppCompatActivity activity) {

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.std_toolbar_actionbar);

        if (toolbar == null) {
            Log.e(TAG, "toolbar (R.id.std_toolbar_actionbar) not found on " + AppCompatActivity.class.getSimpleName());
            return;
        }

        // setSupportActionBar has to run first so that getSupportActionBar returns the bar backed
        // by this toolbar and not a null or previous one.
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        styleHomeAsUpIndicator(actionBar, activity);
    }

    /**
     * This method provides a convenient way of updating tabs in tab layout.
     *
     * @param tabLayout {@code TabLayout} with tabs to be updated
     * @param viewPager {@code viewPager} is required for checking current selected tab
     * @param resource - resource of tab to be replaced on each tab in tab layout
     */
    public static void updateTabLayoutTab(TabLayout tabLayout, ViewPager viewPager, @LayoutRes int resource) {
        // Every tab gets a new custom view inflated from resource, replacing any earlier one. Only
        // the tab at the pager's current item is marked selected, so call this again if the
        // layout's selected state should follow later page changes.
        for (int currentTabPosition = 0; currentTabPosition < tabLayout.getTabCount(); currentTabPosition++) {
            TabLayout.Tab currentTab = tabLayout.getTabAt(currentTabPosition);

            currentTab.setCustomView(resource);

            if (viewPager.getCurrentItem() == currentTabPosition) currentTab.getCustomView().setSelected(true);
        }
    }

    /**
     * This method provides a convenient way how to change default tabs in tab layout defined in theme.
     * In the theme must be specified item name="std_tab_layout_default_tab" with layout for tab.
     *
     * @param context {@code Context} context to get access to the theme object
     * @param tabLayout {@code TabLayout} with tabs to be updated
     * @param viewPager {@code viewPager} is required for checking current selected tab
     */
    public static void updateTabLayoutDefaultTab(Context context, TabLayout tabLayout, ViewPager viewPager) {
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{R.attr.std_tab_layout_default_tab});

        // 0 is returned when the theme has no std_tab_layout_default_tab, and the check below then
        // leaves the tabs untouched.
        int tabLayoutTabDefaultResource = typedArray.getResourceId(0, 0);

        // Safe to recycle here because the resource id has already been copied into an int.
        typedArray.recycle();

        if(tabLayoutTabDefaultResource != 0) updateTabLayoutTab(tabLayout, viewPager, tabLayoutTabDefaultResource);
    }
}
