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
        AccountEditAddressFragment accountEditAddressFragment = (AccountEditAddressFragment)LinkingFactory.getFragment(getApplicationContext(), AccountEditAddressFragment.class);
        // The views are handed over before the transaction is committed. Commit runs later, so the
        // fragment already holds them when its views are created.
        accountEditAddressFragment.setCustomActionBar(actionCancel, actionDone);

        transaction.replace(R.id.la_account_edit_fragment, accountEditAddressFragment).commit();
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
