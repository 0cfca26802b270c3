/*
 * Replaces the loading screen text with a greeting for the time of day. The greeting includes the
 * logged-in person's first name when there is one.
 */
package com.evvorix.fcframework;

import android.os.Bundle;

import com.evvorix.fcframework.utils.SplashHelper;

import java.util.Calendar;
import java.util.Date;

public class LoadingActivity extends com.evvorix.loyaltyapp.LoadingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        String firstName = SplashHelper.getLoggedInPersonFirstName(this);
        // Set in onStart, so the greeting matches the current hour each time the screen becomes
        // visible.
        mText.setText(getTimeMessage(firstName));
    }

    private String getTimeMessage(String firstName) {
        String format;
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Each range is half-open, so hour 6 counts as morning and hour 14 picks
        // fc_welcome_afternoon.
        if ((hour >= 0) && (hour < 6)) {
            format = getString(R.string.fc_welcome_night);
        } else if ((hour >= 6) && (hour < 12)) {
            format = getString(R.string.fc_welcome_morning);
        } else if ((hour >= 12) && (hour < 18)) {
            format = getString(R.string.fc_welcome_afternoon);
        } else if ((hour >= 18) && (hour < 24)) {
            format = getString(R.string.fc_welcome_evening);
        } else {
            format = "";
        }

        // A non-empty name gets a leading space, so a %s placed right after a word reads correctly
        // with or without a name. firstName must not be null.
        if (!firstName.equals("")) {
            firstName = String.format(" %s", firstName);
        }

        return String.format(format, firstName);
    }
}
