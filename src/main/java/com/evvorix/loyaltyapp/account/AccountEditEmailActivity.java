package com.evvorix.loyaltyapp.account;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;

/**
 * Activity to edit the email address.
 */
public class AccountEditEmailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shared with the other account editors; it must provide both action views
        // and the fragment container.
        setContentView(R.layout.account_edit_activity);

        // action bar
        final View cancelActionView = findViewById(R.id.action_cancel);
        final View doneActionView  = findViewById(R.id.action_done);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // After a rotation the fragment manager has restored the fragment; it is kept and gets
        // the new action views.
        AccountEditEmailFragment fragment = (AccountEditEmailFragment) getSupportFragmentManager().findFragmentById(R.id.la_account_edit_fragment);
        if (fragment == null) {
            fragment = (AccountEditEmailFragment) LinkingFactory.getFragment(getApplicationContext(), AccountEditEmailFragment.class);
            ft.replace(R.id.la_account_edit_fragment, fragment).commit();
        }
        // Must come before the fragment's view is created (the commit runs later), because the
        // fragment uses these views as soon as its view is created.
        fragment.setCustomActionBar(cancelActionView, doneActionView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            // The home button closes the editor without saving.
            case android.R.id.home:
                finish(); //close activity
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }
}
