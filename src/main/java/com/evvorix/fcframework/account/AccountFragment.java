/*
 * Adds a newsletter status label and an edit button to the inherited account overview fragment.
 * The label reflects the person's general opt-in flag after each person update, and the button
 * opens AccountEditNewsletterActivity.
 */
package com.evvorix.fcframework.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvorix.fcframework.R;
import com.evvorix.lastdlib.Config;

import java.util.Map;

public class AccountFragment extends com.evvorix.loyaltyapp.account.AccountFragment {
    protected TextView mNewsletterStatusLabel;
    protected ImageButton mNewsletterButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up inside the layout the base class inflates, so this must come
        // after the super call.
        View view = super.onCreateView(inflater,container,savedInstanceState);

        mNewsletterStatusLabel = (TextView)view.findViewById(R.id.account_overview_header_newsletter_cell);
        mNewsletterButton = (ImageButton)view.findViewById(R.id.account_overview_newsletter_edit);
        mNewsletterButton.setOnClickListener(new OnEditNewsletterClickListener());

        return view;
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void updatePersonData() {
        // The base update runs first, and the newsletter label is filled only when a person is
        // present.
        super.updatePersonData();

        if(mPerson != null) {
            Map<String, Object> miscPrivate = mPerson.misc.get("private");
            String optinString = Config.getInstance(getContext()).OPTIN();
            // Same rule as the edit screen: a missing key shows "off". For example, a stored
            // Boolean true shows account_overview_newsletter_on, and an absent key shows
            // account_overview_newsletter_off.
            Object optinObject = miscPrivate.get(optinString);
            boolean optin = optinObject == null ? false : ((Boolean) optinObject).booleanValue();
            if(optin) {
                mNewsletterStatusLabel.setText(getResources().getString(R.string.account_overview_newsletter_on));
            } else {
                mNewsletterStatusLabel.setText(getResources().getString(R.string.account_overview_newsletter_off));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // LISTENERS
    // ---------------------------------------------------------------------------------------------

    protected class OnEditNewsletterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // No extras are passed; the edit screen loads the person itself.
            Intent intent = new Intent(getActivity(), AccountEditNewsletterActivity.class);
            startActivity(intent);
        }
    }
}
