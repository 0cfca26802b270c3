/*
 * Hosts the pending order screen: it sets up the toolbar with a fixed title and places
 * PendingOrderFragment, obtained through LinkingFactory, into the layout's container. Back is
 * swallowed, so only the home item or the fragment itself can close the screen.
 */
package com.evvorix.loyaltyapp.shop;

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

public class PendingOrderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pending_order_activity);

        // TOOLBAR
	    Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
	    setSupportActionBar(toolbar);
	    
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        StylingUtils.styleHomeAsUpIndicator(actionBar, PendingOrderActivity.this);
        
        actionBar.setTitle(getString(R.string.la_shop_pending_orders));

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment pendingOrderFragment = LinkingFactory.getFragment(getApplicationContext(), PendingOrderFragment.class);
		// replace runs on every onCreate, including after recreation, so a fresh fragment instance
		// always takes the container.
		fragmentTransaction.replace(R.id.la_pending_order_fragment, pendingOrderFragment);
		fragmentTransaction.commit();
       
    }


    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home is the only menu item handled here; other items go to BaseActivity.
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}


    /**
     * Left empty so the back key never leaves the screen; the fragment finishes the activity after
     * pay or cancel, or when no order exists.
     */
    @Override
    public void onBackPressed() {
        // Do nothing, user cannot leave this page
    }
}
