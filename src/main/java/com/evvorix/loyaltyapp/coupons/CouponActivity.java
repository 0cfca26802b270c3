package com.evvorix.loyaltyapp.coupons;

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

public class CouponActivity extends BaseActivity {

    /**
     * Tag used to find the existing coupon fragment when the activity is recreated.
     */
    protected static final String COUPON_FRAGMENT_TAG = "couponFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.coupon_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar only after setSupportActionBar above, so these
        // calls must stay in this order.
        actionBar.setDisplayHomeAsUpEnabled(true);
        StylingUtils.styleHomeAsUpIndicator(actionBar, this);
        actionBar.setTitle(getString(R.string.la_coupon_label));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager already holds the tagged fragment.
        // Reusing it avoids building a second instance.
        Fragment frag = fragmentManager.findFragmentByTag(COUPON_FRAGMENT_TAG);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (frag == null) {
            frag = LinkingFactory.getFragment(getApplicationContext(), CouponFragment.class);
        }
        fragmentTransaction.replace(R.id.la_coupon_fragment, frag, COUPON_FRAGMENT_TAG).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true tells the framework the item was handled. Only unrecognised items fall back to the
        // superclass result.
        boolean returnVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                Intent upIntent = LinkingFactory.getIntent(getApplicationContext(), NavUtils.getParentActivityIntent(this));
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when we navigate up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity IS part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                returnVal = super.onOptionsItemSelected(item);

        }

        return returnVal;
    }

}
