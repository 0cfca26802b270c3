/*
 * Extends the loyalty app's sign-up form with an opt-in checkbox. Its label text is fetched
 * through OptinController, and its state goes into the new user's private misc data. The fetch
 * starts in onCreate and is stopped in onStop. onStart restarts it only if it was stopped while
 * the label was still empty. Each OptinListener retries a failed fetch up to three times.
 * createUser lets the base class build mPerson, then replaces its misc map.
 */
package com.evvorix.fcframework;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CreateAccountFragment extends com.evvorix.loyaltyapp.CreateAccountFragment {

    protected CheckBox mOptinCheckBox;
    protected OptinController mOptinController;

    private boolean mOptinStopped;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOptinController = new OptinController(getActivity());
        mOptinController.getOptin(new OptinListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The layout that the base class inflates must contain fc_create_account_optin, because
        // the listener is set on the result without a check.
        mOptinCheckBox = (CheckBox)(view != null ? view.findViewById(R.id.fc_create_account_optin) : null);
        mOptinCheckBox.setOnCheckedChangeListener(new OnOptinCheckedListnener());

        return (view);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mOptinController != null) {
            mOptinController.stop();
            mOptinStopped = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // An opt-in text load cut off by onStop starts again.
        if (mOptinStopped && mOptinCheckBox.getText().length() == 0) {
            mOptinController.getOptin(new OptinListener());
        }
        // Cleared on each start, so an onStart with no onStop before it does not fetch again.
        mOptinStopped = false;
    }

    protected class OnOptinCheckedListnener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each check or uncheck reruns the base form's validateAdres(false).
            validateAdres(false);
        }
    }

    protected class OptinListener implements OptinController.OptinControllerListener {
        /**
         * Counts failures for this listener instance only; the new listener made in onStart starts
         * again at zero.
         */
        protected int mRetryCount = 0;

        @Override
        public void onLoadingFailed(String errorString) {
            // Trace: failures one to three see counts 0, 1 and 2 and each fetch again; the fourth
            // sees 3 and stops. That makes at most four fetches per listener.
            if (mRetryCount < 3) {
                mOptinController.getOptin(this);
            }
            mRetryCount++;
        }

        @Override
        public void onLoadingCompleted(String optin) {
            // The fetched text becomes the checkbox label, which onStart checks to see whether the
            // load finished.
            mOptinCheckBox.setText(optin);
        }
    }

    @Override
    protected void createUser() {
        super.createUser();

        // set optin and newsletter customer data preference
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. Fields are not zero-padded, so MONTH 2 and
        // DAY_OF_MONTH 5 give year-3-5.
        String dateString = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);

        Map<String, Object> miscPrivate = new HashMap<String, Object>();
        miscPrivate.put("agreePlatform", true);
        miscPrivate.put("agreePlatformDate", dateString);
        // The key comes from OPTIN(), which Config inherits from its lastdlib base; the value is
        // the checkbox state.
        miscPrivate.put(Config.getInstance(getActivity()).OPTIN(), mOptinCheckBox.isChecked());
        miscPrivate.put("subscriptionOrigin", "optimel_app_android");
        if (mOptinCheckBox.isChecked())
            miscPrivate.put(Config.getInstance(getActivity()).FC_NEWSLETTER_PLAFORM(), true);

        Map<String, Map<String, Object>> misc = new HashMap<String, Map<String, Object>>();
        misc.put("public", new HashMap<String, Object>());
        misc.put("private", miscPrivate);

        // Assigned after super.createUser(), so any misc the base class set is replaced; the
        // public map stays empty.
        mPerson.misc = misc;
    }
}
