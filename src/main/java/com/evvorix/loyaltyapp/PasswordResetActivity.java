/*
 * Hosts the password reset screen. It sets up the toolbar with a titled up arrow and places a
 * PasswordResetFragment in its container, and pressing up simply finishes the activity.
 */
package com.evvorix.loyaltyapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

public class PasswordResetActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_reset_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        ab.setTitle(getString(R.string.la_password_reset_label));
        StylingUtils.styleHomeAsUpIndicator(ab, PasswordResetActivity.this);

       //Fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The fragment is added only on first creation. After a configuration change the fragment
        // manager restores the existing fragment, and replacing it again would discard that
        // restored instance.
        if (savedInstanceState == null) {
            Fragment passwordResetFragment = LinkingFactory.getFragment(getApplicationContext(), PasswordResetFragment.class);
            fragmentTransaction.replace(R.id.la_password_reset_fragment, passwordResetFragment).commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up calls finish() rather than navigating to a parent, so the user returns to
            // whichever screen started this activity.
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
