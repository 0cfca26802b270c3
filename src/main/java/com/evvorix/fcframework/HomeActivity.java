/*
 * Customizes the loyalty app's home screen. It adds a logo-only action bar that is re-centered
 * after layout, and a way back to the default titled bar. It also maps FC menu item ids to
 * fragment classes and menu icons. Both lookup methods switch on the id string and pass any id
 * they don't list to the base class. Fragment classes are resolved through
 * LinkingFactory.getFragmentClass rather than used directly.
 */
package com.evvorix.fcframework;

import android.graphics.Point;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewTreeObserver;

import com.evvorix.fcframework.assortment.view.AssortmentCategoryFragment;
import com.evvorix.stdlib.LinkingFactory;

public class HomeActivity extends com.evvorix.loyaltyapp.HomeActivity {
    /**
     * Inits fixed custom action bar view including app logo.
     */
    public void initActionBarIcon() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(com.evvorix.fcframework.R.layout.action_bar_icon);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // Returns the view inflated from action_bar_icon by setCustomView above.
        final View customActionBarView = actionBar.getCustomView();

        // The full display width in pixels stands in for the action bar width, so centering
        // assumes the bar spans the screen.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        final int actionBarWidth = size.x;

        final View logo = customActionBarView.findViewById(com.evvorix.fcframework.R.id.action_bar_logo);

        // The logo's width is 0 until it is measured, so the position is worked out in a layout
        // listener. The listener runs on each layout pass until the view reaches the target x.
        customActionBarView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Center the logo horizontally in the action bar
                        float x = customActionBarView.getX();
                        float logoImageWidth = logo.getWidth();
                        // Example: a 1080 px display and a 300 px logo give 540 - 150 = 390. The
                        // whole custom view moves there, so the logo ends up centered only if it
                        // sits at the view's left edge.
                        float logoPosition = (actionBarWidth * 0.5f) - (logoImageWidth * 0.5f);
                        boolean areTheSame = Float.compare(x, logoPosition) == 0;

                        if (!areTheSame) {
                            customActionBarView.setX(logoPosition);
                            // requestLayout triggers another pass, which calls this listener again
                            // to check the new x.
                            customActionBarView.requestLayout();
                        } else {
                            // Before JELLY_BEAN (API 16) only removeGlobalOnLayoutListener exists.
                            // Removing the listener stops later layouts from moving the bar.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                customActionBarView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                customActionBarView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    }

                });
    }

    /**
     * Shows the title and hides the custom logo view, which stays set. getSupportActionBar() must
     * not be null here.
     */
    public void initActionBarDefault() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(false);
    }

    @Override
    protected Class<?> getFragmentClassById(String fragmentId) {
        Class<?> fragmentClass;
        // A String switch compares with equals, so a null fragmentId throws NullPointerException.
        switch (fragmentId) {
            case "menu_item_contact":
                // LinkingFactory gets this activity and the default class and returns the class to
                // use.
                fragmentClass = LinkingFactory.getFragmentClass(this, ContactFragment.class);
                break;
            case "menu_item_assortment":
                fragmentClass = LinkingFactory.getFragmentClass(this, AssortmentCategoryFragment.class);
                break;
            default:
                fragmentClass = super.getFragmentClassById(fragmentId);
                break;
        }

        return fragmentClass;
    }

    @Override
    protected int getMenuItemDrawable(String menuItem) {
        int drawable;
        // Maps FC menu ids to this module's drawables, for example menu_item_faq to menu_icon_faq.
        switch (menuItem) {
            case "menu_item_start":
                drawable = R.drawable.menu_icon_home;
                break;
            case "menu_item_cashback":
                drawable = R.drawable.menu_icon_cashback;
                break;
            case "menu_item_earn":
                drawable = R.drawable.menu_icon_earn;
                break;
            case "menu_item_shop":
                drawable = R.drawable.menu_icon_shop;
                break;
            case "menu_item_image_recognition":
                drawable = R.drawable.menu_icon_image_recognition;
                break;
            case "menu_item_news":
                drawable = R.drawable.menu_icon_news;
                break;
            case "menu_item_assortment":
                drawable = R.drawable.menu_icon_assortment;
                break;
            case "menu_item_faq":
                drawable = R.drawable.menu_icon_faq;
                break;
            case "menu_item_contact":
                drawable = R.drawable.menu_icon_contact;
                break;
            case "menu_item_about":
                drawable = R.drawable.menu_icon_about;
                break;
            case "menu_item_account_account":
                drawable = R.drawable.menu_icon_account_overview;
                break;
            case "menu_item_orders":
                drawable = R.drawable.menu_icon_orders;
                break;
            case "menu_item_notifications":
                drawable = R.drawable.menu_icon_notifications;
                break;
            case "menu_item_settings":
                drawable = R.drawable.menu_icon_settings;
                break;
            default:
                // Any id not listed above gets the loyaltyapp base class's icon.
                drawable = super.getMenuItemDrawable(menuItem);
                break;
        }
        return drawable;
    }
}
