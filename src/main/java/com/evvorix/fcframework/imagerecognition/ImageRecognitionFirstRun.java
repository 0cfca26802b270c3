/*
 * Shows the one-time scan-and-discover introduction with a toolbar and exit menu. Both the exit
 * menu item and the back key record through SplashHelper that it has been seen and then close the
 * screen, so either way out leaves the flag set.
 */
package com.evvorix.fcframework.imagerecognition;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.SplashHelper;
import com.evvorix.stdlib.BaseActivity;

public class ImageRecognitionFirstRun
        extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_run_scan_and_discover);

        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(R.string.fc_cashback_first_run_toolbar_title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Reuses the cashback introduction's menu, which is why the exit item is matched below by
        // the fc_cashback_run_exit id.
        getMenuInflater().inflate(R.menu.menu_cashback_first_run, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = true;
        int itemId = item.getItemId();
        if (itemId == R.id.fc_cashback_run_exit)
        {
            SplashHelper.writeImageRecognitionFirstRunDoneSharedPref(this);

            finish();
        }
        else
        {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onBackPressed()
    {
        // Back is handled here without calling super: the flag is written and finish closes the
        // screen, so leaving by back counts the same as the exit item.
        SplashHelper.writeImageRecognitionFirstRunDoneSharedPref(this);
        finish();
    }
}
