package com.evvorix.loyaltyapp;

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

import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

/**
 * Hosts EarnFragment under a toolbar with Up navigation. The fragment is looked up by tag so a
 * recreated activity puts the restored instance back instead of adding a second one.
 */
public class EarnActivity extends BaseActivity
{
    private static final String EARN_FRAGMENT_TAG = "EarnFragmentTag";

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.earn_activity);

        // Get toolbar
        final Toolbar toolbar = (Toolbar)findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar() returns this toolbar only after setSupportActionBar above, so
        // these two steps must stay in this order.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        StylingUtils.styleHomeAsUpIndicator(actionBar, this);
        actionBar.setTitle(getString(R.string.la_earn_label));

        // Reuse an existing fragment or create a new one
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the fragment
        // under this tag. Reusing it keeps its state.
        Fragment fragment = fragmentManager.findFragmentByTag(EARN_FRAGMENT_TAG);

        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragment == null)
        {
            fragment = LinkingFactory.getFragment(getApplicationContext(), EarnFragment.class);
        }
        // The tag here must match the lookup above. If they differ, every onCreate builds a new
        // fragment.
        transaction.replace(R.id.la_earn_fragment, fragment, EARN_FRAGMENT_TAG).
            commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // Resolves the parent declared for this activity. Both branches below navigate to
                // that same intent.
                final Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent))
                {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                        // Add all of this activity's parents to the back stack
                        .addNextIntentWithParentStack(upIntent)
                        // Navigate up to the closest parent
                        .startActivities();
                }
                else
                {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                // Returning true consumes the Up press so the superclass does not handle it as
                // well.
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
