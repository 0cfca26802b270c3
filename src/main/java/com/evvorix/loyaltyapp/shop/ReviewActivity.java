package com.evvorix.loyaltyapp.shop;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

/**
 * Hosts ReviewFragment under a toolbar with Up navigation.
 */
public class ReviewActivity extends BaseActivity {

   protected Typeface mTitleTypeface;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.review_activity);

      Toolbar toolbar = (Toolbar)findViewById(R.id.std_toolbar_actionbar);
      setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);
      StylingUtils.styleHomeAsUpIndicator(actionBar, this);

      // Only set through setTitleTypeface, so a subclass must call it before this code runs.
      // Otherwise the plain title is used.
      if (mTitleTypeface != null) {
         SpannableString t = new SpannableString(getString(R.string.la_shop_review_label));
         // The span covers the whole title so every character uses the custom typeface.
         t.setSpan(new CustomTypefaceSpan("", mTitleTypeface), 0, t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         actionBar.setTitle(t);
      } else {
         actionBar.setTitle(getString(R.string.la_shop_review_label));
      }

      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction transaction = fm.beginTransaction();
      Fragment fragment = LinkingFactory.getFragment(getApplicationContext(), ReviewFragment.class);
      // replace drops any fragment restored into the container on recreation, so only one review
      // fragment is shown.
      transaction.replace(R.id.la_review_fragment, fragment);
      transaction.commit();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case android.R.id.home:
            // Respond to the action bar's Up/Home button
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
               // This activity is NOT part of this app's task, so create a new task
               // when navigating up, with a synthesized back stack.
               TaskStackBuilder.create(this)
                    // Add all of this activity's parents to the back stack
                    .addNextIntentWithParentStack(upIntent)
                    // Navigate up to the closest parent
                    .startActivities();
            } else {
               // This activity is part of this app's task, so simply
               // navigate up to the logical parent activity.
               NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Must be called before onCreate sets the title to have any effect.
    */
   protected void setTitleTypeface(Typeface font) {
      mTitleTypeface = font;
   }
}
