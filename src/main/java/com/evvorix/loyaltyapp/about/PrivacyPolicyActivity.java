/*
 * Displays privacy policy text fetched by a PrivacyPolicyController. onCreate starts the load, and
 * the listener hides the progress bar and then shows either the text or a feedback message.
 * onPause cancels any pending request. onResume restarts the load only if the progress bar is
 * still visible, so the progress bar's visibility serves as the flag for a load that has not yet
 * finished.
 */
package com.evvorix.loyaltyapp.about;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.Utils;

public class PrivacyPolicyActivity extends BaseActivity {
    private static final String TAG = "PrivacyPolicyActivity";

    protected ProgressBar mProgressBar;
    protected TextView mFeedback;
    protected TextView mPrivacyPolicyText;
    protected PrivacyPolicyController mPrivacyPolicyController;

    /**
     * Set in onPause and cleared in onResume; together with the progress bar's visibility it
     * decides whether a reload is needed.
     */
    private boolean mLoadCancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_privacy_policy_activity);

        // set up action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        StylingUtils.styleHomeAsUpIndicator(actionBar, this);

        mProgressBar = (ProgressBar) findViewById(R.id.about_privacy_policy_progress_bar);

        mFeedback = (TextView) findViewById(R.id.about_privacy_policy_feedback);

        mPrivacyPolicyText = (TextView) findViewById(R.id.about_privacy_policy_text);

        mPrivacyPolicyController = new PrivacyPolicyController(new PrivacyPolicyControllerListener());
        mPrivacyPolicyController.loadPrivacyPolicy(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels the controller's pending request so no callback reaches a paused activity.
        // onResume starts it again if it had not finished.
        mPrivacyPolicyController.stop(this);
        mLoadCancelled = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume after onCreate this flag is still false, so no duplicate request is
        // sent. After a pause, the load restarts only if no callback had hidden the progress bar,
        // for example a pause during loading followed by a resume.
        if(mLoadCancelled && mProgressBar.getVisibility() == View.VISIBLE) {
            mPrivacyPolicyController.loadPrivacyPolicy(this);
        }
        mLoadCancelled = false;
        Utils.createGAScreenView(this, R.string.ga_customerservices_privacy_policy);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply finishes this activity, returning to whatever activity lies beneath
                // it.
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    protected class PrivacyPolicyControllerListener implements PrivacyPolicyController.PrivacyPolicyControllerListener {
        @Override
        public void onLoadingCompleted(PrivacyPolicyModel privacyPolicy) {
            // INVISIBLE keeps the bar's layout space and also tells onResume that loading has
            // finished.
            mProgressBar.setVisibility(View.INVISIBLE);
            mPrivacyPolicyText.setVisibility(View.VISIBLE);
            mPrivacyPolicyText.setText(privacyPolicy.content);
        }

        @Override
        public void onLoadingFailed(String error) {
            // The error text passed in is not shown; a fixed resource message is displayed
            // instead.
            mProgressBar.setVisibility(View.INVISIBLE);
            mFeedback.setVisibility(View.VISIBLE);
            mFeedback.setText(getString(R.string.la_privacy_policy_failed));
        }

        @Override
        public void onNoConnection() {
            mProgressBar.setVisibility(View.INVISIBLE);
            mFeedback.setVisibility(View.VISIBLE);
            mFeedback.setText(getString(R.string.la_error_could_not_connect_to_the_server));
        }
    }
}
