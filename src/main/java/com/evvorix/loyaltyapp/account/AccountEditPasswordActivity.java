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
 * Hosts AccountEditPasswordFragment in the shared account_edit_activity layout and passes it the
 * cancel and done views.
 */
public class AccountEditPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_edit_activity);

        View cancelActionView = findViewById(R.id.action_cancel);
        View doneActionView = findViewById(R.id.action_done);

        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragMan.beginTransaction();

        // After a rotation the fragment manager has restored the fragment; it is kept and gets
        // the new action views.
        AccountEditPasswordFragment myFragment = (AccountEditPasswordFragment) fragMan.findFragmentById(R.id.la_account_edit_fragment);
        if (myFragment == null) {
            myFragment = (AccountEditPasswordFragment) LinkingFactory.getFragment(getApplicationContext(), AccountEditPasswordFragment.class);
            fragTransaction.replace(R.id.la_account_edit_fragment, myFragment).commit();
        }

        // Done before the fragment's view is created: the commit and the restored fragment's view
        // both wait for onStart.
        myFragment.setCustomActionBar(cancelActionView, doneActionView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = true;

        switch (item.getItemId()) {
            // The up button closes the screen without saving.
            case android.R.id.home:
                finish();
                break;
            default:
                itemSelected = super.onOptionsItemSelected(item);
                break;
        }

        return itemSelected;
    }

}
