/*
 * Drives the loading screen's start-up under Robolectric against the test backend, whose answers
 * each test sets through BackendServer before a launch. The order checked is the version answer,
 * then the location offer, then push registration, after which the loading screen closes and
 * onboarding follows; no connection and maintenance take other paths. dialogBefore is the common
 * step: it runs the start until a dialog shows or the loading screen finishes, so each step
 * answers the current dialog with press and then calls it again. What one launch stores, such as a
 * refused permission or a shown announcement, decides what later launches in the same test ask.
 */
package com.evvorix.fcframework;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evvorix.backend.BackendServer;
import com.evvorix.geofencing.PlotProject;
import com.evvorix.host.AppHost;
import com.evvorix.loyaltyapp.geofencing.GeofenceController;
import com.evvorix.stdlib.MaintenanceActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up jobs S1 - S3: version check, location offer, push registration. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    private final AppHost host = new AppHost();

    @Before
    public void newProcess() {
        // Runs before each test; the launches within one test share state, which the once-only
        // checks rely on.
        AppHost.freshProcess();
    }

    private static String message() {
        // Reads the standard message view of the current dialog; with no dialog showing, this
        // throws.
        TextView view = AppHost.dialog().findViewById(android.R.id.message);
        return view.getText().toString();
    }

    private static String string(int id) {
        return AppHost.app().getString(id);
    }

    /** Runs the start until it shows a dialog (true) or the loading screen closes (false). */
    private boolean dialogBefore(Activity loading) {
        // Fails with "the start stalls" when neither happens within the limit; the return value
        // tells which of the two ended the wait.
        assertTrue("the start stalls", host.runUntil(() -> AppHost.dialog() != null || loading.isFinishing(), 15000));
        return AppHost.dialog() != null;
    }

    private static boolean locationEnabled() {
        // A new PlotProject, set up on the app context, reports whether location ended up enabled.
        PlotProject plot = new PlotProject();
        plot.init(AppHost.app());
        return plot.isEnabled();
    }

    @Test
    public void startOffersLocationRegistersPushOnceAndOpensHome() {
        LoadingActivity loading = host.launch(LoadingActivity.class);
        assertTrue(((TextView) loading.findViewById(R.id.la_loading_text)).getText().toString().startsWith("Goede"));
        // Geofencing is active on the backend: the rationale, then the system's permission dialog.
        assertTrue(dialogBefore(loading));
        assertEquals(string(R.string.la_plot_project_controller_dialog_message), message());
        // Yes on the rationale leads to the system's permission request, which answerPermissions
        // grants.
        host.press(BUTTON_POSITIVE);
        host.answerPermissions(true);
        assertTrue(locationEnabled());
        // The push token goes to the backend, and "RegistrationComplete" moves the screen on to Home.
        assertFalse(dialogBefore(loading));
        assertNotNull(host.waitFor(OnboardingActivity.class, 5000));
        Map<String, ?> pushes = AppHost.backendState("pushes");
        // Exactly one push registration is recorded in the backend's state.
        assertEquals(1, pushes.size());

        // A second start asks nothing and sends the same token no more.
        BackendServer.reset();
        assertFalse(dialogBefore(host.launch(LoadingActivity.class)));
        assertTrue(pushes.isEmpty());
    }

    @Test
    public void locationRefusedIsNotAskedAgain() {
        LoadingActivity loading = host.launch(LoadingActivity.class);
        assertTrue(dialogBefore(loading));
        host.press(BUTTON_POSITIVE);
        // Refusing the permission sets the user-disabled flag, which keeps later starts from
        // offering location.
        host.answerPermissions(false);
        assertTrue(GeofenceController.getUserDisabled(AppHost.app()));
        assertFalse(dialogBefore(loading));

        // A new launch also asks nothing and leaves location off.
        assertFalse(dialogBefore(host.launch(LoadingActivity.class)));
        assertFalse(locationEnabled());
    }

    @Test
    public void versionAnswersShowTheirDialogs() {
        // A newer version: "no" goes on with the start (the location offer follows; not now).
        BackendServer.version("{\"latest\": \"1.1\"}");
        // The backend names 1.1 as latest, so the newer-version dialog comes first; the press lets
        // the start go on to the location offer, which is then declined.
        LoadingActivity loading = host.launch(LoadingActivity.class);
        assertTrue(dialogBefore(loading));
        assertEquals("Er is een nieuwe versie van de app beschikbaar.", message());
        host.press(BUTTON_POSITIVE);
        assertTrue(dialogBefore(loading));
        assertEquals(string(R.string.la_plot_project_controller_dialog_message), message());
        host.press(BUTTON_NEGATIVE);
        assertFalse(dialogBefore(loading));

        // This version is no longer supported: download opens the store and closes the app.
        BackendServer.version("{\"minimum\": \"1.1\", \"latest\": \"1.1\"}");
        // With minimum 1.1 the running version is below it, so the positive button starts the
        // store intent and finishes the loading screen.
        loading = host.launch(LoadingActivity.class);
        assertTrue(dialogBefore(loading));
        assertTrue(message().startsWith("Deze versie wordt niet meer ondersteund"));
        host.press(BUTTON_POSITIVE);
        // Read from Robolectric's record of started activities, not from the host's record of
        // outgoing intents.
        Intent market = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("market://details?id=com.evvorix.appelsientje", market.getDataString());
        assertTrue(loading.isFinishing());

        // An announcement shown once is not shown on the next start; one shown always is.
        BackendServer.version("{\"announcement\": {\"type\": \"showOnce\", \"id\": \"a1\", \"message\": \"Nieuw!\"}}");
        // The showOnce announcement with id a1 shows on this start and is closed with the neutral
        // button; the next start with the same answer shows nothing.
        loading = host.launch(LoadingActivity.class);
        assertTrue(dialogBefore(loading));
        assertEquals("Nieuw!", message());
        host.press(BUTTON_NEUTRAL);
        assertFalse(dialogBefore(loading));
        assertFalse(dialogBefore(host.launch(LoadingActivity.class)));
        BackendServer.version("{\"announcement\": {\"type\": \"showAlways\", \"message\": \"Let op\"}}");
        // showAlways carries no id and shows on each of two starts in a row.
        for (int run = 0; run < 2; run++) {
            loading = host.launch(LoadingActivity.class);
            assertTrue(dialogBefore(loading));
            assertEquals("Let op", message());
            host.press(BUTTON_NEUTRAL);
            assertFalse(dialogBefore(loading));
        }
    }

    @Test
    public void noConnectionOffersRetryOrQuit() {
        // With the backend stopped the start cannot reach it and shows the no-connection dialog;
        // negative quits by finishing the loading screen.
        BackendServer.stop();
        LoadingActivity loading = host.launch(LoadingActivity.class);
        assertTrue(dialogBefore(loading));
        assertEquals(string(R.string.la_loading_no_connection), message());
        host.press(BUTTON_NEGATIVE);
        assertTrue(loading.isFinishing());

        loading = host.launch(LoadingActivity.class);
        assertTrue(dialogBefore(loading));
        // The backend is started before retry is pressed, so the retried request gets through and
        // the start goes on.
        BackendServer.start();
        host.press(BUTTON_POSITIVE);
        // The retry reaches the backend: the start goes on with the location offer.
        assertTrue(dialogBefore(loading));
        assertEquals(string(R.string.la_plot_project_controller_dialog_message), message());
    }

    @Test
    public void maintenanceOpensTheMaintenanceScreen() {
        // Maintenance opens its own screen, and the loading screen shows no dialog.
        BackendServer.maintenance(true);
        host.launch(LoadingActivity.class);
        MaintenanceActivity screen = host.waitFor(MaintenanceActivity.class, 10000);
        assertNotNull(screen);
        assertEquals(string(R.string.std_maintenance_message),
                ((TextView) screen.findViewById(R.id.std_maintenance_message)).getText().toString());
        assertNull(AppHost.dialog());
    }
}
