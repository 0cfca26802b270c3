package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;

/**
 * Hosts AccountEditPhoneFragment and gives it the cancel and done views from this activity's
 * layout.
 */
public class AccountEditPhoneActivity extends BaseActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_edit_activity);

        View cancelView = this.findViewById(R.id.action_cancel);
        View doneView = this.findViewById(R.id.action_done);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // After a rotation the fragment manager has restored the fragment; it is kept and gets
        // the new action views.
        AccountEditPhoneFragment fragment = (AccountEditPhoneFragment) fragmentManager.findFragmentById(R.id.la_account_edit_fragment);
        if (fragment == null) {
            fragment = (AccountEditPhoneFragment)LinkingFactory.getFragment(getApplicationContext(), AccountEditPhoneFragment.class);
            fragmentTransaction.replace(R.id.la_account_edit_fragment, fragment).commit();
        }
        // The action views must be handed over before the fragment's view is created (the commit
        // runs later), because its onCreateView enables them.
        fragment.setCustomActionBar(cancelView, doneView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The up button leaves without saving, the same as cancel.
		case android.R.id.home:
			finish();
			return true;

        default:
            return super.onOptionsItemSelected(item);
		}
	}
}
