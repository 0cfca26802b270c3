/*
 * Robolectric tests of the scanner section that Home opens from the drawer's "Scannen" entry,
 * checking what happens before and around the camera request. The scanner() helper marks the intro
 * as seen, opens Home through the inherited openHome and waits until a permission request is
 * recorded; each test then answers that request through the shared host or checks what was shown
 * instead. The test named for no active campaign calls BackendServer.yearLater() before opening
 * the section, and the intro test writes no first-run flag, so the intro activity opens instead of
 * the scanner.
 */
package com.evvorix.fcframework.imagerecognition;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.evvorix.backend.BackendServer;
import com.evvorix.fcframework.HomeActivity;
import com.evvorix.fcframework.HomeFragment;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.Screens;
import com.evvorix.fcframework.utils.SplashHelper;
import com.evvorix.host.AppHost;
import com.evvorix.loyaltyapp.account.JobTestBase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Image recognition jobs IR1 and IR2: campaign ir1, its dataset of three packs. */
@RunWith(RobolectricTestRunner.class)
public class ImageRecognitionJobsTest extends JobTestBase {

    /**
     * The Robolectric application; its files directory holds the stored dataset and its shared
     * preferences hold the first-run flag.
     */
    private final Context app = AppHost.app();

    /** Home, then the scanner from the drawer, its intro seen before. */
    private HomeActivity scanner() {
        // Without this flag the section opens the intro activity instead, as
        // introShowsOnFirstVisitOnlyAndAgainFromInfo shows, and no camera request would ever be
        // recorded.
        SplashHelper.writeImageRecognitionFirstRunDoneSharedPref(app);
        HomeActivity home = (HomeActivity) openHome();
        Screens.section(host, home, "Scannen");
        // A recorded request means loading is done, since the dataset files are stored before the
        // camera is asked for; the looper runs for up to 10 seconds of real time.
        assertTrue(host.runUntil(() -> shadowOf(home).getLastRequestedPermission() != null, 10000));
        return home;
    }

    /**
     * ISO-8859-1 maps every byte to one char, so a binary file such as the packed data can still
     * be checked with startsWith.
     */
    private String stored(String file) throws IOException {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), file).toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void scanLoadsCampaignAndDatasetAsksCameraThenLicenceRefusesScanning() throws IOException {
        HomeActivity home = scanner();
        // Exactly one permission is asked for, the camera.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);
        // Both dataset files are stored before the camera is asked for: the targets and the packed data.
        assertTrue(stored("vuforia.xml").contains("pak_sinaasappel"));
        // "PK" is the signature at the start of a zip archive.
        assertTrue(stored("vuforia.dat").startsWith("PK"));

        host.answerPermissions(true);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.la_image_recognition_progress_bar).getVisibility());
        // The recognition engine refuses the licence key: no scan starts, nothing is claimed.
        assertTrue(ShadowLog.getLogsForTag("VuforiaActivityControl").stream()
                .anyMatch(log -> log.msg.contains("licence key refused")));
        assertNull(AppHost.dialog());
    }

    @Test
    public void deniedCameraExplainsThenGoesBackToStart() {
        HomeActivity home = scanner();
        host.answerPermissions(false);
        // The denied-camera explanation is shown in a dialog read through the inherited
        // dialogText().
        assertTrue(dialogText().contains(app.getString(R.string.la_image_recognition_permission_denied_message)));
        host.press(DialogInterface.BUTTON_NEGATIVE);
        assertNull(AppHost.dialog());
        // The switch back to the start screen is a fragment transaction, so it is run here before
        // findFragmentById can see it.
        home.getSupportFragmentManager().executePendingTransactions();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        // Going back to the start swaps the fragment in Home and does not finish the activity.
        assertFalse(home.isFinishing());
    }

    @Test
    public void noActiveCampaignSaysSoAndAsksNoCamera() {
        BackendServer.yearLater();
        SplashHelper.writeImageRecognitionFirstRunDoneSharedPref(app);
        HomeActivity home = (HomeActivity) openHome();
        Screens.section(host, home, "Scannen");
        // The section's answer to this state is the fatal-error toast; the loop waits up to 10
        // seconds for it.
        assertTrue(host.runUntil(() -> app.getString(R.string.la_error_fatal_error).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Pending work is let land first, so a camera request posted late would still be caught by
        // the next check.
        host.settle();
        assertNull(shadowOf(home).getLastRequestedPermission());
    }

    @Test
    public void introShowsOnFirstVisitOnlyAndAgainFromInfo() {
        HomeActivity home = (HomeActivity) openHome();
        Screens.section(host, home, "Scannen");
        ImageRecognitionFirstRun intro = host.waitFor(ImageRecognitionFirstRun.class, 5000);
        assertEquals("Scan en ontdek", text(intro, R.id.fc_image_recognition_first_run_title));

        // The exit menu item both finishes the intro and writes the first-run flag checked below.
        shadowOf(intro).clickMenuItem(R.id.fc_cashback_run_exit);
        assertTrue(intro.isFinishing());
        assertTrue(SplashHelper.imageFirstRunDone(app));
        // Home was stopped while the intro covered it; returnTo restarts and resumes it as Android
        // would.
        host.returnTo(home);
        host.settle();
        assertSame(home, host.front());

        // The info menu item opens the intro again even with the flag written, as a new instance.
        shadowOf(home).clickMenuItem(R.id.image_recognition_info);
        ImageRecognitionFirstRun again = host.waitFor(ImageRecognitionFirstRun.class, 5000);
        assertNotNull(again);
        assertNotSame(intro, again);
    }
}
