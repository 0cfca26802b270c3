/*
 * Browses the assortment section from Home: a category opens a flavour screen with one tab per
 * flavour, the page for each tab lists package sizes, and the info menu item hands the assortment
 * page to a browser, which the test fetches. packages reads a page's texts through the pager's
 * FragmentPagerAdapter, so the fragment it gets for that position must already have its view.
 */
package com.evvorix.fcframework.assortment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.Screens;
import com.evvorix.fcframework.assortment.view.AssortmentFlavorActivity;
import com.evvorix.host.AppHost;
import com.evvorix.loyaltyapp.account.JobTestBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Assortment jobs AS1 and AS2: categories Sappen and Smoothies. */
@RunWith(RobolectricTestRunner.class)
public class AssortmentJobsTest extends JobTestBase {

    /** The package sizes a flavour's page shows. */
    private static List<String> packages(AssortmentFlavorActivity flavors, int page) {
        ViewPager pager = flavors.findViewById(R.id.assortment_flavor_pager_viewpager);
        android.support.v4.app.FragmentPagerAdapter pages = (android.support.v4.app.FragmentPagerAdapter) pager.getAdapter();
        // Returns the texts in that page's package container in order; an empty list means the
        // flavour has no packages.
        return AppHost.texts(pages.getItem(page).getView().findViewById(R.id.assortment_flavor_fragment_package_container));
    }

    @Test
    public void browseCategoryToItsFlavoursAndPackagesThenInfoPage() throws IOException {
        HomeActivity home = (HomeActivity) openHome();
        RecyclerView categories = Screens.section(host, home, "Assortiment").getView()
                .findViewById(R.id.fc_assortment_recycler_categories);
        // Exactly two categories are expected, and the first is opened by tapping its image.
        assertTrue(host.runUntil(() -> categories.getChildCount() == 2, 10000));
        categories.getChildAt(0).findViewById(R.id.assortment_category_item_image).performClick();

        AssortmentFlavorActivity flavors = host.waitFor(AssortmentFlavorActivity.class, 5000);
        assertEquals("Sappen", flavors.getSupportActionBar().getTitle().toString());
        TabLayout tabs = flavors.findViewById(R.id.assortment_flavor_pager_tabbar);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(List.of("Sinaasappel", "Appel", "Multivruchten"), titles);
        assertEquals(List.of("Pak 1 liter", "Pak 1,5 liter"), packages(flavors, 0));
        // A flavour sold in no package shows an empty row.
        tabs.getTabAt(2).select();
        // Idling lets the tab change reach the pager before the third page is read.
        host.idle();
        assertEquals(List.of(), packages(flavors, 2));

        // Clicks the info action in the options menu; the intent this sends is recorded by the
        // host and its page fetched below.
        shadowOf(flavors).clickMenuItem(R.id.action_assortment_info);
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 5000));
        assertTrue(Screens.page(host.outside.get(0)).matches("200 .*<h1>Ons assortiment</h1>.*"));
    }
}
