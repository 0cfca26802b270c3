package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

/**
 * Hosts the review form fragment under a toolbar with an up button.
 */
public class CreateReviewActivity extends BaseActivity {
	
	protected Typeface mTitleTypeface; 
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_review_activity);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();

		StylingUtils.styleHomeAsUpIndicator(actionBar, this);
		// The up button is handled as android.R.id.home in onOptionsItemSelected().
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.la_shop_review_label));

		final FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState == null) {
			final FragmentTransaction ft = fm.beginTransaction();

			// On recreation the fragment manager restores the existing fragment, so a new one
			// is only added on first creation.
			final Fragment fragment = LinkingFactory.getFragment(getApplicationContext(),CreateReviewFragment.class);
			ft.replace(R.id.la_create_review_fragment, fragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		super.onCreateOptionsMenu(menu);
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.shop_review, menu);

		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

		case android.R.id.home: {
			// Up navigation goes to the parent declared for this activity. A new task is built
			// when this activity runs outside the app's own task.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
	        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
	            // This activity is NOT part of this app's task, so create a new task
	            // when navigating up, with a synthesized back stack.
	            TaskStackBuilder.create(this)
	                    // Add all of this activity's parents to the back stack
	                    .addNextIntentWithParentStack(upIntent)
	                    // Navigate up to the closest parent
	                    .startActivities();
	        } else {
	            // This activity is part of this app's task, so simply
	            // navigate up to the logical parent activity.
	        	NavUtils.navigateUpTo(this, upIntent);
	        }
			handled = true;
			break;
		}
		default: {
			handled = super.onOptionsItemSelected(item);
		}
		}

		return handled;
	}
	
	protected void setTitleTypeface(final Typeface font){
		mTitleTypeface = font;
	}
}
