/*
 * Shows and edits a person's newsletter opt-ins: one general switch plus one checkbox per brand
 * opt-in. onCreate starts three independent loads (the general opt-in text, the brand opt-in list
 * and the person), and each completion callback redraws what it can, so they may finish in any
 * order. The person's "private" misc map is the shared state: the switch and checkboxes are read
 * from it, and brand changes are written back into it. onStop halts both controllers, and onStart
 * reloads whatever had not arrived.
 */
package com.evvorix.fcframework.account;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvorix.fcframework.NewsletterOptinModel;
import com.evvorix.fcframework.OptinController;
import com.evvorix.fcframework.R;
import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.AccountActiveActivity;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class AccountEditNewsletterActivity extends BaseActivity {
    protected static final String TAG = AccountActiveActivity.class.getSimpleName();

    protected TextView mNewsletterOptinTextView;
    protected LinearLayout mOptinLayout;

    protected SwitchCompat mNewsletterSwitch;

    protected PersonController mPersonController;
    protected OptinController mOptinController;

    protected PersonModel mPerson;
    protected ArrayList<NewsletterOptinModel> mOptinList;

    /**
     * Set in onStop and read in onStart, so the reload runs only when returning from a stop and
     * not on the first start after onCreate, which has already issued the loads.
     */
    private boolean mStopped;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_edit_newsletter_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            StylingUtils.styleHomeAsUpIndicator(actionBar, this);
            actionBar.setTitle(getString(R.string.account_edit_newsletter_label));
        }

        mNewsletterSwitch = (SwitchCompat)findViewById(R.id.account_edit_newsletter_optin_switch);
        mNewsletterOptinTextView = (TextView)findViewById(R.id.account_edit_newsletter_optin_textview);
        mOptinLayout = (LinearLayout)findViewById(R.id.account_edit_newsletter_optin_view);

        mOptinController = new OptinController(this);
        mOptinController.getOptin(new OptinListener());
        mOptinController.getBrandOptins(new BrandsOptinListener());

        mPersonController = new PersonController(this);
        mPersonController.loadPerson(new PersonUpdateHandler(), true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // After a stop, the general opt-in text is always fetched again, but the brand list and
        // the person are fetched only if they never arrived.
        if(mStopped) {
            mStopped = false;
            mOptinController.getOptin(new OptinListener());
            if(mOptinList == null) {
                mOptinController.getBrandOptins(new BrandsOptinListener());
            }
            if(mPerson == null) {
                mPersonController.loadPerson(new PersonUpdateHandler(), true);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStopped = true;
        if(mOptinController != null) {
            mOptinController.stop();
        }
        if(mPersonController != null) {
            mPersonController.stop();
        }
    }

    protected void setupNewsletterOptin() {
        if(mPerson != null) {
            // Assumes the "private" entry exists in misc. An absent opt-in key counts as off; a
            // present value is cast to Boolean.
            Map<String, Object> miscPrivate = mPerson.misc.get("private");
            String optinString = Config.getInstance(this).OPTIN();
            Object optinObject = miscPrivate.get(optinString);
            boolean z = optinObject == null ? false : ((Boolean) optinObject).booleanValue();
            mNewsletterSwitch.setChecked(z);
            // The listener is attached after setChecked, so restoring the stored state does not
            // send an update through OnNewsletterCheckedChangeListener.
            mNewsletterSwitch.setOnCheckedChangeListener(new OnNewsletterCheckedChangeListener());
        }
    }

    protected void setupBrandsOptin() {
        // Reached from both load callbacks and from the switch listener. This guard makes
        // whichever load callback finishes first do nothing, so the rows are drawn once both the
        // person and the list exist.
        if(mPerson != null && mOptinList != null) {
            Map<String, Object> miscPrivate = mPerson.misc.get("private");

            // Clears the old rows so that each call rebuilds the list instead of appending a
            // second copy.
            mOptinLayout.removeAllViews();

            // Sorts in place, by name, ignoring case; for example "beta", "Alpha" becomes "Alpha",
            // "beta".
            Collections.sort(mOptinList, new OptinCompatorator());

            for(NewsletterOptinModel item : mOptinList) {
                boolean checked = false;
                // A brand with no stored entry is shown unchecked.
                if(miscPrivate.containsKey(item.optin)) {
                    checked = (boolean)miscPrivate.get(item.optin);
                    // While the general switch is off, each stored brand value is forced to false
                    // in the local map only. The checkbox is built checked before its listener
                    // exists, so no brand update is sent.
                    if(!mNewsletterSwitch.isChecked()) {
                        miscPrivate.put(item.optin, false);
                        checked = false;
                    }
                }
                setupOptinCheckbox(item, checked);
            }
        }
    }

    protected void setupOptinCheckbox(final NewsletterOptinModel optinItem, boolean checked) {
        View view = getLayoutInflater().inflate(R.layout.account_edit_newsletter_optin_item, null);
        CheckBox cb = (CheckBox)view.findViewById(R.id.account_edit_newsletter_optin_checkbox);
        cb.setText(optinItem.name);
        // Set before the listener is attached, so building a row does not fire a brand update.
        cb.setChecked(checked);

        cb.setOnCheckedChangeListener(new OnOptinCheckedChangeListener(optinItem));

        mOptinLayout.addView(view);
    }

    // ---------------------------------------------------------------------------------------------
    // NETWORK ACTIONS
    // ---------------------------------------------------------------------------------------------

    private void updateBrandOptin(String optinName, Boolean isChecked, String personId, OptinController.SetBrandOptinListener listener) {
        mOptinController.setBrandOptin(optinName, isChecked, personId, listener);
    }

    /**
     * Runs after the server accepts a brand change. It stores the new value locally and then works
     * out whether any brand is still on. Turning a brand on gives true. Turning one off scans
     * mOptinList, stopping at the first stored true. Otherwise hasOptinOn ends as the last stored
     * value seen. Example: A=true, B=false; unchecking A stores A=false, the scan sees false,
     * false, and the switch is turned off. If mPerson is null, hasOptinOn stays false.
     */
    private void updateNewsLetterSwitch(NewsletterOptinModel mOptinItem, boolean isChecked) {
        Boolean hasOptinOn = false;

        if(mPerson != null) {
            final Map<String, Object> miscPrivate = mPerson.misc.get("private");
            miscPrivate.put(mOptinItem.optin, isChecked);

            hasOptinOn = true;
            if (!isChecked) {
                for (NewsletterOptinModel item : mOptinList) {
                    if (miscPrivate.containsKey(item.optin)) {
                        hasOptinOn = (boolean) miscPrivate.get(item.optin);
                        if (hasOptinOn) {
                            break;
                        }
                    }
                }
            }
        }

        // setChecked fires OnNewsletterCheckedChangeListener, which sends the general opt-in and
        // rebuilds the brand rows. Turning the switch off this way also shows every brand as
        // unchecked.
        if(!mNewsletterSwitch.isChecked() && hasOptinOn) {
            mNewsletterSwitch.setChecked(true);
        } else if(mNewsletterSwitch.isChecked() && !hasOptinOn) {
            mNewsletterSwitch.setChecked(false);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // INTERNAL CLASSES
    // ---------------------------------------------------------------------------------------------

    /**
     * Listener that handles change of newsletter opt in.
     */
    protected class OnNewsletterCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // mPerson is not null here, because this listener is attached only by
            // setupNewsletterOptin after it has checked for a person.
            mPersonController.updateOptin(new UpdateOptinHandler(), mPerson.id, isChecked);
            // Rebuilds the rows so that turning the switch off clears all brand checkboxes at
            // once, and turning it on shows the stored brand values again.
            setupBrandsOptin();
        }
    }

    // ---------------------------------------------------------------------------------------------

    private class OnOptinCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private NewsletterOptinModel mOptinItem;

        public OnOptinCheckedChangeListener(NewsletterOptinModel optin) {
            mOptinItem = optin;
        }

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            // Called with true here and with false in both callbacks, so the layout is restored
            // whether the update succeeds or fails.
            Utils.disableUserInteraction(mOptinLayout, true);
            updateBrandOptin(mOptinItem.optin, isChecked, mPerson.id, new OptinController.SetBrandOptinListener() {
                @Override
                public void onFailed(String errorString) {
                    Log.e(TAG, errorString);
                    Utils.disableUserInteraction(mOptinLayout, false);
                    // The listener is removed while the checkbox is reverted, so undoing the
                    // change does not send another update, and it is then attached again.
                    buttonView.setOnCheckedChangeListener(null);
                    buttonView.setChecked(!isChecked);
                    buttonView.setOnCheckedChangeListener(OnOptinCheckedChangeListener.this);
                }

                @Override
                public void onCompleted() {
                    Log.e("edit", mOptinItem.name + " " + isChecked);
                    Utils.disableUserInteraction(mOptinLayout, false);
                    // The general switch is brought in line only after the server has confirmed
                    // the brand change.
                    updateNewsLetterSwitch(mOptinItem, isChecked);
                }
            });
        }
    }

    /**
     * A raw Comparator; both arguments are cast, so every list element must be a
     * NewsletterOptinModel with a non-null name.
     */
    protected class OptinCompatorator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            NewsletterOptinModel a = (NewsletterOptinModel) lhs;
            NewsletterOptinModel b = (NewsletterOptinModel) rhs;
            return a.name.compareToIgnoreCase(b.name);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // LISTENERS
    // ---------------------------------------------------------------------------------------------
    protected class OptinListener implements OptinController.OptinControllerListener {
        @Override
        public void onLoadingFailed(String errorString) {
            Log.e(TAG, errorString);
        }

        @Override
        public void onLoadingCompleted(String optin) {
            mNewsletterOptinTextView.setText(optin);
        }
    }

    // ---------------------------------------------------------------------------------------------

    protected class BrandsOptinListener implements OptinController.OptinBrandsListener {
        @Override
        public void onFailed(String errorString) {
            Log.e(TAG, errorString);
        }

        @Override
        public void onCompleted(ArrayList<NewsletterOptinModel> optinList) {
            // If the person has not loaded yet, setupBrandsOptin does nothing, and
            // PersonUpdateHandler draws the rows later.
            mOptinList = optinList;

            setupBrandsOptin();
        }
    }

    // ---------------------------------------------------------------------------------------------

    protected class PersonUpdateHandler implements PersonController.PersonControllerListener {
        @Override
        public void onNoConnection() { }

        @Override
        public void onLoadingFailed(String errorString) { }

        @Override
        public void onLoadingCompleted() {
            // Order matters: setupBrandsOptin reads mNewsletterSwitch.isChecked(), which
            // setupNewsletterOptin has just set from the stored value.
            mPerson = mPersonController.getLoadedPerson();
            setupNewsletterOptin();
            setupBrandsOptin();
        }
    }

    // ---------------------------------------------------------------------------------------------

    protected class UpdateOptinHandler implements PersonController.EditPersonOptinControllerListener {
        @Override
        public void onLoadingFailed(String errorString) {
            Log.e(TAG, errorString);
        }

        @Override
        public void onLoadingCompleted(boolean optinValue) {
            Log.e("###", "letter algemeen " + optinValue);
        }
    }
}
