/*
 * Shows one FAQ node, chosen by id, inside a container. The node is loaded through FaqController,
 * and its children go to a FaqListFragment while a leaf goes to a FaqAnswerFragment. The id comes
 * from saved state first, otherwise from the "faqId" intent extra. The progress bar doubles as the
 * "load still pending" flag. onPause cancels the request, and onResume restarts it only while the
 * bar is still visible. Failures hide the bar and show the message in the feedback TextView.
 */
package com.evvorix.loyaltyapp.faq;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;

public class FaqDetailActivity extends BaseActivity {

    private static final String TAG = "FaqDetailActivity";

    protected ActionBar mActionBar;

    protected FaqController mFaqController;

    /**
     * Node id requested from the server and matched against the returned nodes.
     */
    protected String mFaqId;

    protected ProgressBar mProgressBar;
    protected TextView mFeedback;
    protected View mContentView;

    /**
     * Set by onPause and cleared by onResume; on its own it does not trigger a reload.
     */
    private boolean mLoadCancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.faq_detail_activity);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        mActionBar = getSupportActionBar();
        StylingUtils.styleHomeAsUpIndicator(mActionBar, this);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setTitle(getString(R.string.la_faq_label));

        // get parameter from intent or from saved state
        if(savedInstanceState != null && savedInstanceState.containsKey("faqId")) {
            mFaqId = savedInstanceState.getString("faqId");
        } else {
            mFaqId = getIntent().getStringExtra("faqId");
        }

        // A missing id is only logged; the load below still starts.
        if(mFaqId == null) {
            Log.e(TAG, "no faqId set");
        }

        mProgressBar = (ProgressBar) findViewById(R.id.faq_detail_progress_bar);
        mFeedback = (TextView) findViewById(R.id.faq_detail_feedback);
        mContentView = findViewById(R.id.faq_detail_content);

        mFaqController = new FaqController(new FaqControllerListener());
        // The load starts at once. Results come back through the inner FaqControllerListener,
        // which swaps the content.
        mFaqController.loadFaqNodeChilds(this, mFaqId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same "faqId" key that onCreate checks first, so a recreated activity
        // reloads the same node.
        outState.putString("faqId", mFaqId);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cancels the pending load so no listener callback arrives while paused. onResume starts
        // it again if it had not finished.
        mFaqController.stop(this);
        mLoadCancelled = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only the success and failure callbacks hide the bar, so a visible bar means the
        // cancelled load never finished. Pausing mid-load and resuming reloads; pausing after the
        // content appeared does not.
        if(mLoadCancelled && mProgressBar.getVisibility() == View.VISIBLE) {
            mFaqController.loadFaqNodeChilds(this, mFaqId);
        }
        mLoadCancelled = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result;
        switch(item.getItemId()){
            // The home/up arrow closes this activity instead of navigating to a parent.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Each callback hides the progress bar, which stops onResume from reloading afterwards.
     */
    protected class FaqControllerListener implements FaqController.FaqControllerListener {
        @Override
        public void onNoConnection() {
            mProgressBar.setVisibility(View.INVISIBLE);
            mFeedback.setVisibility(View.VISIBLE);
            mFeedback.setText(getString(R.string.la_error_could_not_connect_to_the_server));
        }

        @Override
        public void onLoadingFailed(String errorString) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mFeedback.setVisibility(View.VISIBLE);
            mFeedback.setText(errorString);
        }

        @Override
        public void onLoadingCompleted(ArrayList<FaqModel> faqList) {
            mProgressBar.setVisibility(View.INVISIBLE);
            // use the node matching the requested id, else the first one
            FaqModel faqModel = faqList.get(0);
            // The loop does not break, so if several nodes carry the requested id, the last one
            // wins.
            for(int i=0; i<faqList.size(); i++) {
                if(mFaqId.equals(faqList.get(i).id)) {
                    faqModel = faqList.get(i);
                }
            }

            // populate layout
            Fragment detailFragment;
            // find out if it is a leaf or a list
            if(faqModel.childs != null) {
                // list
                mActionBar.setTitle(faqModel.question);
                // setFaqList must come before the transaction, so the fragment's onCreateView sees
                // data and skips its own root fetch.
                FaqListFragment faqListFragment = (FaqListFragment) LinkingFactory.getFragment(
                        getApplicationContext(), FaqListFragment.class);
                faqListFragment.setFaqList(faqModel.childs);
                detailFragment = faqListFragment;
                Utils.createGAScreenView(FaqDetailActivity.this,R.string.ga_customerservices_faq_overview,Utils.makeGALabel(faqModel.question));
            } else {
                // leaf
                mActionBar.setTitle(R.string.la_faq_answer_label);
                FaqAnswerFragment faqDetailFragment = (FaqAnswerFragment) LinkingFactory.getFragment(
                        getApplicationContext(), FaqAnswerFragment.class);
                // The model is set before commit because FaqAnswerFragment reads it as soon as its
                // view is created.
                faqDetailFragment.setFaqModel(faqModel);
                detailFragment = faqDetailFragment;
                Utils.createGAScreenView(FaqDetailActivity.this,R.string.ga_customerservices_faq__answer,Utils.makeGALabel(faqModel.question));
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            // replace drops whatever fragment the container held before, so each completed load
            // shows exactly one detail fragment.
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.faq_detail_content, detailFragment)
                    .commit();

            // The content view is revealed only on success; the failure callbacks leave it as it
            // was.
            mContentView.setVisibility(View.VISIBLE);
        }
    }
}
