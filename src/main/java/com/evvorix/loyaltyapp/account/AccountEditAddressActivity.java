package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;

/**
 * Hosts the address editor, using the cancel and done views from this activity's layout in place
 * of a standard action bar.
 */
public class AccountEditAddressActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_edit_activity);

        View actionCancel = findViewById(R.id.action_cancel);
        View actionDone = findViewById(R.id.action_done);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // After a rotation the fragment manager has restored the fragment; it is kept and gets
        // the new action views.
        AccountEditAddressFragment accountEditAddressFragment = (AccountEditAddressFragment) getSupportFragmentManager().findFragmentById(R.id.la_account_edit_fragment);
        if (accountEditAddressFragment == null) {
            accountEditAddressFragment = (AccountEditAddressFragment)LinkingFactory.getFragment(getApplicationContext(), AccountEditAddressFragment.class);
            transaction.replace(R.id.la_account_edit_fragment, accountEditAddressFragment).commit();
        }
        // Commit runs later, and a restored fragment's views are created later too, so the
        // fragment already holds these when its views are created.
        accountEditAddressFragment.setCustomActionBar(actionCancel, actionDone);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes this activity directly.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
