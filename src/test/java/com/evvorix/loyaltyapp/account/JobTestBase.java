/*
 * Holds the shared host and the helpers a test uses as the user's hands: typing, clicking,
 * blurring fields, picking dates, pressing dialog buttons. It also reads the backend directly over
 * HTTP. Each test gets a new AppHost and a fresh process in @Before. Helpers that wait for queued
 * work (pickDate, clickDialog) call host.idle, so they are instance methods; the rest are static.
 */
package com.evvorix.loyaltyapp.account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import com.evvorix.host.AppHost;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.HomeActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

/** The host and the user's hands for the account and earn job tests. */
public abstract class JobTestBase {

    /**
     * The demo account's login; tests log in with this pair unless they switch accounts.
     */
    public static final String DEMO = "demo@example.com", PASSWORD = "Welkom123";

    protected AppHost host;

    @Before
    public void startHost() {
        // The host is made first and the process reset after it, in this order, before each test.
        host = new AppHost();
        AppHost.freshProcess();
    }

    /** Home as the launcher opens it, the first-run tutorial skipped. */
    protected HomeActivity openHome() {
        // Starts the framework's HomeActivity; the onboarding screen appears first, and skipping
        // it leads to the app's HomeActivity.
        host.launch(com.evvorix.fcframework.HomeActivity.class);
        Activity tutorial = host.waitFor(com.evvorix.fcframework.OnboardingActivity.class, 5000);
        click(tutorial, com.evvorix.stdlib.R.id.std_learn_skip_button);
        HomeActivity home = host.waitFor(HomeActivity.class, 10000);
        // A condition that never holds, so the host runs a full second and Home's start-up
        // requests can settle.
        host.runUntil(() -> false, 1000);
        return home;
    }

    /**
     * Empty when logged out, as the logout and failed-login checks rely on.
     */
    protected static String token() {
        return SXAuth.getAuthToken(AppHost.app());
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** A text view, or the field of a TextInputLayout. */
    protected static TextView field(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Any other view type must be a TextView, or the cast throws ClassCastException.
        return view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (TextView) view;
    }

    protected static void type(Activity activity, int id, String text) {
        field(activity, id).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return field(activity, id).getText().toString();
    }

    protected static String error(Activity activity, int layoutId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        // Null when the layout shows no error.
        return error == null ? null : error.toString();
    }

    /** The user leaves a field: it had the focus and loses it. */
    protected static void blur(Activity activity, int id) {
        // Gaining then losing focus fires the field's focus-change listener, where on-leave checks
        // such as the phone number and address lookup run.
        field(activity, id).requestFocus();
        field(activity, id).clearFocus();
    }

    protected void pickDate(Activity activity, int id, int year, int month, int day) {
        // Clicking the date field is expected to open a DatePickerDialog; the latest dialog is
        // then cast to it.
        field(activity, id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month counts from 0, as in DatePickerDialog.
        picker.updateDate(year, month, day);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Lets the date-set callback and any validation it posts run before the caller checks
        // errors.
        host.idle();
    }

    protected static String dialogText() {
        Dialog dialog = AppHost.dialog();
        // "" when no dialog is open, so contains() checks can be polled in runUntil without null
        // handling.
        return dialog == null ? "" : AppHost.texts(dialog.getWindow().getDecorView()).toString();
    }

    protected void clickDialog(int buttonId) {
        // Presses a button on the latest dialog, then idles so the action it posts has run.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        host.idle();
    }

    /** The backend's answer to a GET with this token: the state it now holds. */
    protected static String get(String path, String token) {
        try {
            // The port comes from the backend.port system property, 8089 if unset.
            URL url = new URL("http://localhost:" + Integer.getInteger("backend.port", 8089) + path);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestProperty("Auth-Token", token);
            // For status 400 and up it reads the error stream, so refusals come back as their body
            // instead of throwing.
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        } catch (java.io.IOException e) {
            // IOException is wrapped unchecked so callers can use get() inside lambdas and
            // asserts.
            throw new IllegalStateException(e);
        }
    }
}
