/*
 * Shows the app's version and three buttons on the about screen: rate the app, privacy policy and
 * show tutorial. The fragment itself handles their clicks. onCreateView inflates this module's own
 * layout in place of the parent fragment's view and registers this fragment as the click listener
 * of each button. onClick routes by view id: the privacy and rate buttons record a button-press
 * event through Utils and then open a URL in a viewing app, and the tutorial button starts
 * OnboardingActivity.
 */
package com.evvorix.fcframework.about;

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

import com.evvorix.fcframework.OnboardingActivity;
import com.evvorix.fcframework.R;
import com.evvorix.lastdlib.Config;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;

public class AboutFragment extends com.evvorix.loyaltyapp.about.AboutFragment implements View.OnClickListener {

    private static final String TAG = AboutFragment.class.getSimpleName();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView_i = inflater.inflate(R.layout.about_fragment, container, false);
        // Stays empty if the package lookup fails, which leaves the version label blank rather
        // than stopping the screen.
        String version_name = "";
        try {
            String versionNumber = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0).versionName;
            // The package's versionName is placed into the la_about_version__ format string; for
            // versionName "2.3", that pattern is filled with "2.3".
            version_name = getString(R.string.la_about_version__,versionNumber);
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            Log.e(TAG,"version name not found");
        }
        TextView version_number_text_view = (TextView) rootView_i.findViewById(R.id.fc_about_version_number);
        version_number_text_view.setText(version_name);

        Button rate_button = (Button) rootView_i.findViewById(R.id.fc_about_rate_button);
        rate_button.setOnClickListener(this);

        Button privacy_policy_button = (Button) rootView_i.findViewById(R.id.fc_about_privacy_policy_button);
        privacy_policy_button.setOnClickListener(this);

        Button show_tutorial_button_i = (Button) rootView_i.findViewById(R.id.fc_about_show_tutorial_button);
        show_tutorial_button_i.setOnClickListener(this);

        return rootView_i;
    }

    @Override
    public void onClick(View v){
        // Clicks from any view other than these three buttons do nothing.
        if(v.getId() == R.id.fc_about_privacy_policy_button) {
            Utils.createGAEventButtonPress(getActivity(), R.string.ga_customerservices_privacypolicy_button);
            // The privacy policy address comes from the lastdlib Config, not the fcframework one.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.getInstance(getActivity()).PRIVACY_POLICY_URL()));
            startActivity(intent);
        }else if(v.getId() == R.id.fc_about_rate_button){
            Utils.createGAEventButtonPress(getActivity(), R.string.ga_customerservices_about_rate_app_button);
            // la_loading_market_url is a format pattern filled with this app's package name, which
            // gives the store listing URL to open.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(getActivity().getString(R.string.la_loading_market_url),getActivity().getPackageName()))));
        } else if(v.getId() == R.id.fc_about_show_tutorial_button){
            Intent intent = new Intent(getContext(), OnboardingActivity.class);
            // The explicit intent goes through LinkingFactory.getIntent, and the intent it returns
            // is the one started.
            startActivity(LinkingFactory.getIntent(getContext(), intent));
        }
    }
}
