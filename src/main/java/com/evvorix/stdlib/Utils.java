/*
 * Static helpers used across the app: pixel conversion, view ids, nl-NL number formats, Google
 * Analytics hits through the tracker from BaseApplication, keyboard and enabled-state handling,
 * Volley error messages and IBAN grouping. Parsing a Volley error can log the user out or open the
 * maintenance screen, so the context's application must be a BaseApplication.
 */
package com.evvorix.stdlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils
 * <p/>
 * Static class to perform global application functionalities
 */
public class Utils {

    /**
     * Next id to hand out, starting at 1; all threads share it, so every update goes through
     * compare-and-set.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Rounds to the nearest pixel for positive values: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0,
     * so 5.
     */
    @SuppressWarnings("unused")
    public static int dpToPixels(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dp * metrics.density + 0.5f);
    }

    /**
     * Returns the current value and advances it, retrying when another thread won the
     * compare-and-set first; after 0x00FFFFFF comes 1, so 0 is never returned.
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static NumberFormat getEuroFormatter() {
        Locale locale = new Locale("nl", "NL");
        return NumberFormat.getCurrencyInstance(locale);
    }

    /**
     * Always exactly two decimals in nl-NL style, so 1234.5 becomes "1.234,50".
     */
    public static NumberFormat getPointsFormatter() {
        Locale locale = new Locale("nl", "NL");
        NumberFormat formatter = NumberFormat.getInstance(locale);
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);
        return formatter;
    }

    /**
     * Only spaces are replaced, so "Home Screen" becomes "home_screen"; Locale.US keeps
     * lowercasing independent of the device language.
     */
    public static String makeGALabel(String screenName) {
        return screenName.replace(" ", "_").toLowerCase(Locale.US);
    }

    public static void createGAEvent(Context context, @NonNull String category, @NonNull String action, @NonNull String label) {

        Tracker tracker = BaseApplication.getTracker();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());

    }

    public static void createGAScreenView(Context context, @StringRes int stringResId, Object... formatArgs) {
        // A pager page is told it is visible before it is attached: no context, no screen view.
        if (context == null) {
            return;
        }

        Tracker tracker = BaseApplication.getTracker();

        String screenName = context.getString(stringResId, formatArgs);

        // The name stays set on the shared tracker, so later hits without their own screen name
        // are attributed to it too.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Category and action are fixed, so every button press lands under ui_action/button_press with
     * the formatted resource as label.
     */
    public static void createGAEventButtonPress(Context context, @StringRes int stringResId, Object... formatArgs) {

        createGAEvent(
                context,
                "ui_action",
                "button_press",
                context.getString(stringResId, formatArgs)
        );
    }

    /**
     * Enable or disable all UI elements contained in the specified viewGroup to ensure the user can't interact with it
     *
     * @param viewGroup the group whose children are changed, recursively
     * @param disabled  true to disable the children, false to enable them
     */
    public static void disableUserInteraction(ViewGroup viewGroup, boolean disabled) {
        // Walks children depth-first; the group passed in keeps its own enabled state.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {

            View child = viewGroup.getChildAt(i);

            child.setEnabled(disabled == false);

            if (child instanceof ViewGroup) {
                Utils.disableUserInteraction((ViewGroup) child, disabled);
            }
        }
    }

    /**
     * Hides any open keyboard first so the following toggle, which flips the current state, ends
     * with the keyboard shown.
     */
    public static void showKeyboard(Activity activity, View view) {

        if (view == null) return;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        view.requestFocus();


    }

    public static void hideKeyboard(Activity activity, View view) {

        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);

        // Focus is cleared on whichever view the activity has focused, which need not be the view
        // passed in.
        View v = activity.getCurrentFocus();

        if (v != null) {
            v.clearFocus();
        }

    }

    public static void showMaintenance(Context context) {
        Intent intent = new Intent(context, MaintenanceActivity.class);
        // NEW_TASK with CLEAR_TASK ends the existing task so the maintenance screen is its only
        // activity, and lets a non-activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(LinkingFactory.getIntent(context, intent));
    }

    /**
     * Returns "SessionExpired", "Connection Error", "Unknown Error" or the body's "message" field,
     * testing connectivity errors first, then HTTP 401, then everything else.
     */
    public static String parseVolleyError(Context context, VolleyError volleyError) {
        String errorMsg = "";
        if (volleyError instanceof NoConnectionError || volleyError instanceof NetworkError) {

            String message = volleyError.getMessage();
            // A connectivity error with exactly this text counts as an expired session and logs
            // the user out.
            if (message != null && message.equalsIgnoreCase("java.io.IOException: No authentication challenges found")) {
                BaseApplication application = (BaseApplication) context.getApplicationContext();
                application.logout();

                errorMsg = "SessionExpired";
            } else {
                errorMsg = "Connection Error";
            }

        } else if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {

            BaseApplication application = (BaseApplication) context.getApplicationContext();
            application.logout();

            errorMsg = "SessionExpired";

        } else {

            // A 503 opens the maintenance screen yet still parses the body, so a 503 with
            // {"message":"Down"} returns "Down".
            if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 503) {
                Utils.showMaintenance(context);
            }

            errorMsg = "Unknown Error";

            // With no body "Unknown Error" stays; a body that is not JSON or lacks a "message" key
            // throws JSONException, which is swallowed and leaves the same text.
            try {
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {

                    String string = new String(volleyError.networkResponse.data, "utf-8");
                    JSONObject jsonObject = new JSONObject(string);
                    errorMsg = jsonObject.getString("message");
                }
            } catch (UnsupportedEncodingException | JSONException e) {
                //Nothing we can do here, doh
            }
        }
        return errorMsg;
    }

    /**
     * Needs exactly 18 non-space characters: "nl00bank0123456789" becomes "NL00 BANK 0123456789";
     * anything else yields "".
     */
    public static String formatIbanNl(String iban) {
        Pattern ibanPattern = Pattern.compile("^(\\S{2})(\\S{2})(\\S{4})(\\S{10})$");
        return formatIbanNlResult(iban, ibanPattern);

    }

    public static String formatMaskedIbanNl(String iban) {
        // Asterisks become bullets before matching, so "NL00BANK******6789" becomes "NL00 BANK
        // •••••• 6789".
        iban = iban.replace('*', '\u2022');
        Pattern ibanPattern = Pattern.compile("^(\\S{2})(\\S{2})(\\S{4})(\\S{6})(\\S{4})$");
        return formatIbanNlResult(iban, ibanPattern);
    }


    /**
     * Uppercases with Locale.ENGLISH so letters map the same on every device, then joins groups
     * 1..n with single spaces, skipping group 0, the whole match; no match gives "".
     */
    protected static String formatIbanNlResult(String iban, Pattern ibanPattern) {

        String result = "";
        Matcher ibanMatcher = ibanPattern.matcher(iban.toUpperCase(Locale.ENGLISH));
        if (ibanMatcher.find()) {
            for (int i = 0; i <= ibanMatcher.groupCount(); i++) {
                if (i != 0) {
                    if (i != 1) {
                        result += " ";
                    }
                    result += ibanMatcher.group(i);
                }
            }
        }
        return result;
    }


}
