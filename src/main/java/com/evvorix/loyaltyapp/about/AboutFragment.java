/*
 * Builds the about screen, which shows a fixed message followed by the installed app version. It
 * also offers two buttons: one opens the app's store page and the other opens the configured
 * privacy policy URL, both through ACTION_VIEW intents. Screen views and button presses are
 * reported through the Utils GA helpers.
 */
package com.evvorix.loyaltyapp.about;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evvorix.lastdlib.Config;
import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.Utils;

public class AboutFragment extends BaseFragment {
    private static final String TAG = "AboutFragment";
    protected TextView mAboutTextView;
    protected String mVersionNumber;
    protected Button mRateButton;
    protected View mAboutView;
    protected Button mPrivacyPolicyButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String versionString = null;

        View view = inflater.inflate(R.layout.about_fragment, container, false);

        try {
            // Looks up this app's own package. A NameNotFoundException is treated as impossible,
            // so it is logged with wtf and rethrown unchecked rather than building a view without
            // a version.
            mVersionNumber = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionString = getString(R.string.la_about_version__, mVersionNumber);
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(TAG, "error", e);
            throw new RuntimeException(e);
        }
        mAboutView = view.findViewById(R.id.la_about_view);

        mAboutTextView = (TextView) view.findViewById(R.id.la_about_about);
        // A blank line separates the message from the formatted version string.
        mAboutTextView.setText(getString(R.string.la_about_message) + "\n\n" + versionString);

        mRateButton = (Button) view.findViewById(R.id.la_about_rate_button);
        mRateButton.setOnClickListener(new RateButtonHandler());

        mPrivacyPolicyButton = (Button) view.findViewById(R.id.la_about_privacy_policy_button);
        mPrivacyPolicyButton.setOnClickListener(new PrivacyPolicyButtonHandler());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen view is reported in onResume, so it is recorded on every return to the
        // screen, not only on creation.
        Utils.createGAScreenView(getActivity(), R.string.ga_customerservices_about);
    }

    protected class RateButtonHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Utils.createGAEventButtonPress(getActivity(), R.string.ga_customerservices_about_rate_app_button);
            // la_loading_market_url is a format pattern filled with the package name, and the
            // system picks the app that handles the resulting ACTION_VIEW URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(getActivity().getString(R.string.la_loading_market_url), getActivity().getPackageName()))));
        }
    }

    protected class PrivacyPolicyButtonHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Utils.createGAEventButtonPress(getActivity(), R.string.ga_customerservices_privacypolicy_button);
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(Config.getInstance(getActivity()).PRIVACY_POLICY_URL()));
            startActivity(intent);
        }
    }
}
