/*
 * Hosts the shop fragment under a toolbar with up navigation. On recreation, the fragment already
 * registered under SHOP_FRAGMENT_TAG is looked up and reused rather than created again. The up
 * button either rebuilds the parent task stack or navigates up within the current task.
 */
package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

public class ShopActivity extends BaseActivity {

    protected static final String SHOP_FRAGMENT_TAG = "shopFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shop_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        StylingUtils.styleHomeAsUpIndicator(actionBar, this);

        actionBar.setTitle(getString(R.string.la_shop_label));

        Fragment menuFragment;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager still holds the earlier fragment, so
        // it is found by tag and kept with its state.
        menuFragment = fragmentManager.findFragmentByTag(SHOP_FRAGMENT_TAG);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (menuFragment == null) {
            menuFragment = LinkingFactory.getFragment(getApplicationContext(), ShopFragment.class);
        }
        // Replacing with the same tag keeps the lookup above working on the next recreation.
        fragmentTransaction.replace(R.id.la_shop_fragment, menuFragment, SHOP_FRAGMENT_TAG).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            case android.R.id.home:
                Intent upIntent =  LinkingFactory.getIntent(getApplicationContext(), NavUtils.getParentActivityIntent(this));

                // Create a new task stack when needed
                if(NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This screen belongs to another task, so a new stack ending at the parent is
                    // started.
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    // Returns to the parent within this task.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                handled = true;
                break;

            default:
                // Let the super class handle the other buttons
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
