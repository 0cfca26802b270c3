/*
 * Hosts the account screen. It sets the shared toolbar as the action bar, adds an up arrow and the
 * account title, and places the AccountFragment from LinkingFactory into the la_account_fragment
 * container. The up arrow finishes the activity instead of navigating to a parent; other menu
 * items go to BaseActivity.
 */
package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

public class AccountActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_activity);

        Toolbar myToolbar = (Toolbar)findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        // Styling and the title are skipped when the layout yields no action bar.
        if (actionBar != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar, this);
            actionBar.setTitle(getString(R.string.la_account_label));
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = LinkingFactory.getFragment(getApplicationContext(), AccountFragment.class);
        // replace runs on each onCreate, so after a recreation a new fragment takes the place of
        // the restored one.
        transaction.replace(R.id.la_account_fragment, fragment).commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
