/*
 * Hosts the cashback list screen: it sets up the toolbar with an up arrow and a title, places the
 * list fragment in its container and handles up navigation.
 */
package com.evvorix.loyaltyapp.cashback;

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

public class CashbackActivity extends BaseActivity {

    protected static final String CASHBACK_FRAGMENT_TAG = "cashbackFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cashback_activity);

        Toolbar mToolbar =  (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        StylingUtils.styleHomeAsUpIndicator(actionBar, this);
        actionBar.setTitle(getString(R.string.la_cashback_label));

        // add fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the fragment manager has already restored the fragment under this
        // tag, so it is reused rather than duplicated. A new one is built through LinkingFactory
        // only when none is found.
        Fragment cashbackFragment = fragmentManager.findFragmentByTag(CASHBACK_FRAGMENT_TAG);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (cashbackFragment == null) {
            cashbackFragment = LinkingFactory.getFragment(getApplicationContext(), CashbackListFragment.class);
        }
        // Adding the fragment under this tag is what lets the lookup above find it on the next
        // recreation.
        fragmentTransaction.replace(R.id.la_cashback_fragment, cashbackFragment, CASHBACK_FRAGMENT_TAG).commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent homeIntent = LinkingFactory.getIntent(getApplicationContext(), NavUtils.getParentActivityIntent(this));
                // When this screen runs in a task that is not the app's own, the parent is rebuilt
                // with its back stack in a new task. Otherwise the existing parent is brought
                // back.
                if (NavUtils.shouldUpRecreateTask(this, homeIntent)) {
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(homeIntent).startActivities();
                } else {
                    NavUtils.navigateUpTo(this, homeIntent);
                }
                // Returning true marks the up press as handled, so the base class does not act on
                // it as well.
                success = true;
                break;

            default:
                success = super.onOptionsItemSelected(item);
                break;
        }
        return success;
    }
}
