/*
 * Keeps a first name and two first-run flags in SharedPreferences through static write and read
 * pairs. The first name lives in the FCAuthPrefs file under a key equal to that file name, and
 * both name methods use that key. Each first-run flag uses its own file but the same boolean key,
 * so the two flags stay independent. Each flag reads false until its writer has run.
 */
package com.evvorix.fcframework.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SplashHelper {

    private static final String FC_PREFS_NAME = "FCAuthPrefs";
    private static final String USER_IMAGE_RUN = "account_run_image_recognition";
    private static final String USER_CASHBACK_RUN = "account_run_cashback";
    private static final String USER_FIRST_NAME = "account_first_name";

    public static void writePersonFirstNameToSharedPref(final String firstName, final Context context) {

        // A null name or a null context makes the call a no-op.
        if(firstName == null || context == null){
            return;
        }

        final SharedPreferences accountPrefs = context.getSharedPreferences(
                FC_PREFS_NAME, Context.MODE_PRIVATE);

        // The write is skipped only when the stored account_first_name entry already equals the
        // new name. Otherwise the name is written with apply, which stores it asynchronously.
        if (accountPrefs != null && accountPrefs.contains(USER_FIRST_NAME) && firstName.equals(accountPrefs.getString(USER_FIRST_NAME, ""))) {

        } else {
            final SharedPreferences.Editor editor = accountPrefs.edit();
            editor.putString(FC_PREFS_NAME, firstName);
            editor.apply();
        }

    }

    public static String getLoggedInPersonFirstName(final Context context) {

        return context.getSharedPreferences(
                FC_PREFS_NAME, Context.MODE_PRIVATE).getString(FC_PREFS_NAME, "");
    }

    public static void writeCashbackFirstRunDoneSharedPref(final Context context) {

        final SharedPreferences accountPrefs = context.getSharedPreferences(
                USER_CASHBACK_RUN, Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = accountPrefs.edit();
        editor.putBoolean(USER_CASHBACK_RUN, true);
        editor.apply();
    }

    public static void writeImageRecognitionFirstRunDoneSharedPref(final Context context) {

        final SharedPreferences accountPrefs = context.getSharedPreferences(
                USER_IMAGE_RUN, Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = accountPrefs.edit();
        editor.putBoolean(USER_CASHBACK_RUN, true);
        editor.apply();
    }


    public static Boolean imageFirstRunDone(final Context context) {

        return context.getSharedPreferences(
                USER_IMAGE_RUN, Context.MODE_PRIVATE).getBoolean(USER_CASHBACK_RUN, false);
    }

    public static Boolean CashbackFirstRunDone(final Context context) {

        return context.getSharedPreferences(
                USER_CASHBACK_RUN, Context.MODE_PRIVATE).getBoolean(USER_CASHBACK_RUN, false);
    }
}
