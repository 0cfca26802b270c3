package com.evvorix.loyaltyapp.saverbook;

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

/** Activity class that displays {@link SaverBookFragment}. */
public class SaverBookActivity extends BaseActivity
{
    protected final static String SAVER_BOOK_FRAGMENT_TAG = "saverBookFragmentTag";

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup returns null.
        setContentView(R.layout.saverbook_activity);

        // Standard actionbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        // Non-null here only because a toolbar was installed as the action bar just above.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true); // Back arrow
        StylingUtils.styleHomeAsUpIndicator(actionBar, this);
        actionBar.setTitle(getString(R.string.la_saver_book_label)); // Set title

        // Fragment
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Looks up the fragment by tag first, so after the activity is recreated the instance the
        // fragment manager restored is reused instead of adding a second new one.
        Fragment fragment = fragmentManager.findFragmentByTag(SAVER_BOOK_FRAGMENT_TAG);
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragment == null)
        {
            fragment = LinkingFactory.getFragment(getApplicationContext(), SaverBookFragment.class);
        }
        // Replacing with the same tag keeps one fragment in the container, and that tag is what
        // the lookup above finds next time.
        transaction.replace(R.id.la_saverbook_fragment, fragment, SAVER_BOOK_FRAGMENT_TAG).commit();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Returning true tells the framework the Up press was consumed; every other item is left
        // to the superclass.
        boolean returnValue = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
	    		// NavUtils shortcut for navigating up to parent activity.
                final Intent upIntent = LinkingFactory.getIntent(getApplicationContext(), NavUtils.getParentActivityIntent(this));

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
                    // This activity is part of this app's task, so simply navigate up to the
                    // logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }
}
