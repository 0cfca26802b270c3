/*
 * Shows a static saver book info screen from its layout, with a back-navigating toolbar.
 */
package com.evvorix.loyaltyapp.saverbook;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.StylingUtils;

public class SaverBookInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saver_book_info_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar set just above, so it is not null here.
        actionBar.setDisplayHomeAsUpEnabled(true);

        StylingUtils.styleHomeAsUpIndicator(actionBar, this);
    }
}
