/*
 * Shows the one-time cashback introduction screen with its own toolbar and exit menu. The exit
 * item records through SplashHelper that the introduction has been seen and then closes the
 * screen. The question button instead opens HomeActivity and asks it to show the FAQ entry,
 * without recording anything, so this activity stays on the back stack beneath it.
 */
package com.evvorix.fcframework.cashback;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.utils.SplashHelper;
import com.evvorix.stdlib.BaseActivity;

public class CashbackFirstRun
        extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_run_cashback_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null when no action bar was installed, so the title is
        // set only when one exists.
        if (actionBar != null)
        {
            actionBar.setTitle(R.string.fc_cashback_first_run_toolbar_title);
        }

        Button mButtonToQuestions = (Button) findViewById(R.id.fc_cashback_first_run_question_button);
        mButtonToQuestions.setOnClickListener(new OnToQuestions());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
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
            // Only this exit item marks the introduction as done; the question button and the
            // default back handling leave the flag unset, so the introduction can be shown again.
            SplashHelper.writeCashbackFirstRunDoneSharedPref(this);

            finish();
        }
        else
        {
            // Every other item, such as home or up navigation, falls through to BaseActivity's
            // handling.
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    private class OnToQuestions
            implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Intent intent = new Intent(CashbackFirstRun.this, HomeActivity.class);
            // The extra pair "fragmentId" / "menu_item_faq" is what selects the page in
            // HomeActivity, so both strings must match what HomeActivity reads.
            intent.putExtra("fragmentId", "menu_item_faq");
            startActivity(intent);
        }
    }
}
