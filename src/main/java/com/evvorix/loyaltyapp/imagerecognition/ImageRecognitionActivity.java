package com.evvorix.loyaltyapp.imagerecognition;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;

/**
 * Hosts ImageRecognitionFragment, or the app's override of it found by LinkingFactory, under a
 * toolbar with Up navigation. This is the screen of the "imagereco" internal link.
 */
public class ImageRecognitionActivity extends BaseActivity {

    protected static final String IMAGE_RECOGNITION_FRAGMENT_TAG = "imageRecognitionFragmentTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_recognition_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        StylingUtils.styleHomeAsUpIndicator(actionBar, this);
        actionBar.setTitle(getString(R.string.la_image_recognition_label));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the restored fragment is found by tag and reused, so the container
        // keeps exactly one instance.
        Fragment fragment = fragmentManager.findFragmentByTag(IMAGE_RECOGNITION_FRAGMENT_TAG);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragment == null) {
            fragment = LinkingFactory.getFragment(getApplicationContext(), ImageRecognitionFragment.class);
        }
        fragmentTransaction.replace(R.id.la_image_recognition_fragment, fragment, IMAGE_RECOGNITION_FRAGMENT_TAG).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = LinkingFactory.getIntent(getApplicationContext(), NavUtils.getParentActivityIntent(this));
                // Opened from another task, the parent stack is built; otherwise up returns to
                // the parent in this task.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
