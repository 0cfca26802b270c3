/*
 * Activity that shows one category's flavors as swipeable tabs. It reads the category from the
 * intent extra under ASSORTMENT_TAG and titles the toolbar with its name. It then gives the
 * ViewPager a pager adapter built from that category, and the TabLayout mirrors the pages. The
 * toolbar's up arrow acts as the back button.
 */
package com.evvorix.fcframework.assortment.view;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.assortment.model.AssortmentCategoryModel;
import com.evvorix.stdlib.BaseActivity;

public class AssortmentFlavorActivity extends BaseActivity
{

    /**
     * Extra key shared with the category fragment, which puts the tapped model under it.
     */
    public static final String ASSORTMENT_TAG = "assortment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.assortment_flavor_pager_activity);

        Toolbar bar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(bar);

        ActionBar actionBar = getSupportActionBar();
        ViewPager vp = (ViewPager) findViewById(R.id.assortment_flavor_pager_viewpager);
        TabLayout tl = (TabLayout) findViewById(R.id.assortment_flavor_pager_tabbar);

        // Fetch parcel - in case we have none then leave it to be null.
        AssortmentCategoryModel model = null;
        // A missing extra leaves model null; the pager then has no pages and the title is not set.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            model = (AssortmentCategoryModel) extras.getParcelable(ASSORTMENT_TAG);
        }

        // Set title - if any and enable back buttons.
        if ( actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            if ( model != null )
            {
                actionBar.setTitle(model.getName());
            }

        }

        // Both views are checked, so a layout without them just shows no pager.
        if (vp != null && tl != null) {

            vp.setAdapter(new AssortmentFlavorPagerAdapter(getSupportFragmentManager(), model));
            // setupWithViewPager builds the tabs from the adapter's page titles, so the adapter
            // must be set first.
            tl.setupWithViewPager(vp);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info_icon, menu);

        // Returning true makes the inflated menu show.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The up arrow goes back like the back key; result stays false on this path.
                onBackPressed();
                break;
            default:
                result =  super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
