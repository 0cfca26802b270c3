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
        AccountEditEmailFragment fragment = (AccountEditEmailFragment) LinkingFactory.getFragment(getApplicationContext(), AccountEditEmailFragment.class);
        // Must come before commit, because the fragment uses these views as soon as its view is
        // created.
        fragment.setCustomActionBar(cancelActionView, doneActionView);
        // replace swaps out whatever fragment is currently in the container.
        ft.replace(R.id.la_account_edit_fragment, fragment).commit();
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
