/*
 * Screen that shows the customer card inside a toolbar layout with an up button. onCreate sets up
 * the action bar and title. It then reuses a fragment already registered under FRAGMENT_TAG or
 * creates one through LinkingFactory, and places it in the container. Pressing up finishes the
 * activity.
 */
package com.evvorix.loyaltyapp.customercard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

public class CustomerCardActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customercard_activity);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar is assumed non-null because the toolbar was just installed as the
		// action bar.
		actionBar.setDisplayHomeAsUpEnabled(true);
		StylingUtils.styleHomeAsUpIndicator(actionBar, this);
		
		actionBar.setTitle(getString(R.string.la_customercard));
				
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After recreation, such as a rotation, the fragment manager may still hold the fragment
		// under this tag; reusing it keeps its state instead of building a second instance.
		Fragment fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
		if (fragment == null) {
			fragment = LinkingFactory.getFragment(getApplicationContext(), CustomerCardFragment.class);
		}
		
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.la_customercard_fragment, fragment, FRAGMENT_TAG).commit();
	}
	private final static String FRAGMENT_TAG = "customerCardFragmentTag"; 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean		result = false;
		
		switch (item.getItemId()) {
		// Up simply closes this screen rather than navigating to a declared parent activity.
		case android.R.id.home:
			finish();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
}
