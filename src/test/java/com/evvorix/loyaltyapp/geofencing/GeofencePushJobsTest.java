/*
 * Tests the push and location settings and the app's handling of Plot broadcasts. Every test
 * starts from a new AppHost and a fresh process, reaches screens through Home and its drawer, and
 * checks results in the backend's push and measurement state or in GeofenceController's stored
 * values. Plot events are simulated by broadcasting intents whose action is the Plot prefix plus
 * an event name, carrying a FilterableNotification or SentNotification as an extra. registerPush
 * runs the registration service and returns the single token the backend then holds, and g1 and g6
 * use that token to read the device's entry.
 */
package com.evvorix.loyaltyapp.geofencing;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.fcframework.OnboardingActivity;
import com.evvorix.geofencing.PlotProject;
import com.evvorix.host.AppHost;
import com.evvorix.lastdlib.gms.RegistrationIntentService;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.fcframework.news.NewsDetailActivity;
import com.evvorix.loyaltyapp.notifications.NotificationDetailActivity;
import com.google.gson.JsonObject;
import com.plotprojects.retail.android.FilterableNotification;
import com.plotprojects.retail.android.SentNotification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs G1-G6: push and location settings, and the Plot notifications the host hands over. */
@RunWith(RobolectricTestRunner.class)
public class GeofencePushJobsTest {

    /**
     * The campaign id that several tests use; g3 and the claim test append a digit to it to make a
     * near miss.
     */
    private static final String CAMPAIGN = "gf01evvorixamsterdam00001";
    /**
     * Action prefix for the Plot broadcasts; send and g3 append the event name to it.
     */
    private static final String PLOT = "com.evvorix.appelsientje.plot.";
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Set up in @Before, so the fresh process comes before the steps of every test.
        AppHost.freshProcess();
    }

    private static Map<String, JsonObject> pushes() {
        return AppHost.backendState("pushes");
    }

    /** The push registration the start screen runs; returns the device's token. */
    private String registerPush() {
        AppHost.app().startService(new Intent(AppHost.app(), RegistrationIntentService.class));
        // Exactly one entry must appear. In a fresh process that entry is this device, and its key
        // is the token the later lookups use.
        assertTrue(host.runUntil(() -> pushes().size() == 1, 10000));
        return pushes().keySet().iterator().next();
    }

    /** Home, as a user has it after the first start: the tutorial skipped. */
    private HomeActivity home() {
        HomeActivity home = host.launch(HomeActivity.class);
        OnboardingActivity tour = host.waitFor(OnboardingActivity.class, 2000);
        // The tutorial may not appear, and this null check covers a start without it; the skip
        // button is clicked only when the tutorial did show.
        if (tour != null) {
            tour.findViewById(com.evvorix.stdlib.R.id.std_learn_skip_button).performClick();
        }
        host.settle();
        return home;
    }

    private RecyclerView openSettings() {
        HomeActivity home = home();
        ListView drawer = home.findViewById(R.id.std_left_drawer);
        // Scans every row and clicks the one whose item equals the localized settings title. If
        // nothing matches, Home is left as it was and the lookups that follow fail.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (home.getString(R.string.menu_title_settings).equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(null, i, drawer.getItemIdAtPosition(i));
            }
        }
        host.settle();
        // The settings list is found on Home itself, because the section is shown inside Home's
        // layout.
        return home.findViewById(R.id.la_settings_recycler_view);
    }

    private static SwitchCompat settingsSwitch(RecyclerView list, String name) {
        // Only rows currently laid out as children are searched, so a switch scrolled out of view
        // is not found and ends in the AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            SwitchCompat item = list.getChildAt(i).findViewById(R.id.la_settings_list_item_switch);
            if (item != null && name.equals(item.getText().toString())) {
                return item;
            }
        }
        throw new AssertionError("no switch " + name);
    }

    private static void send(String action, String extra, android.os.Parcelable value) {
        // For example, send("SentNotification", "notification", n) broadcasts the prefix plus
        // SentNotification with n under the key notification.
        AppHost.app().sendBroadcast(new Intent(PLOT + action).putExtra(extra, value));
    }

    @Test
    public void g1_pushMessagesOnAndOffInSettings() {
        String token = registerPush();
        SwitchCompat push = settingsSwitch(openSettings(), "Pushberichten");
        assertTrue(push.isChecked());

        // Turning push off must reach the backend as an opt-out value of notifications on this
        // token's entry.
        push.performClick();
        assertTrue(host.runUntil(() -> "notifications".equals(pushes().get(token).get("optOuts").getAsString()), 10000));
        // The stored opt-out sets the switch the next time.
        assertFalse(settingsSwitch(openSettings(), "Pushberichten").isChecked());

        // This clicks the switch from the first list again to turn push back on; success shows as
        // an empty opt-out string.
        push.performClick();
        assertTrue(host.runUntil(() -> "".equals(pushes().get(token).get("optOuts").getAsString()), 10000));
    }

    @Test
    public void g2_locationOffersOnAndOff() {
        SwitchCompat location = settingsSwitch(openSettings(), "Aanbiedingen in de buurt");
        assertTrue(location.isChecked());
        location.performClick();
        // The user's choice to switch off is stored at once, so it is checked without waiting.
        assertTrue(GeofenceController.getUserDisabled(AppHost.app()));

        // Back on: geofencing is active on the backend, so the app asks for the location.
        location.performClick();
        // Turning it back on first shows a dialog; confirming it and granting the permission is
        // what lets the library turn on.
        assertTrue(host.runUntil(() -> AppHost.dialog() != null, 10000));
        host.press(DialogInterface.BUTTON_POSITIVE);
        host.answerPermissions(true);
        assertFalse(GeofenceController.getUserDisabled(AppHost.app()));
        assertTrue(host.runUntil(() -> new PlotProject().isEnabled(), 10000));

        location.performClick();
        // Switching off again must disable the library; isEnabled is polled on a new PlotProject
        // each time.
        assertTrue(host.runUntil(() -> !new PlotProject().isEnabled(), 10000));
    }

    @Test
    public void g3_filterKeepsCampaignIdsAndThisAppsPlatform() {
        // There are six candidates: the bare campaign id, a JSON link for this app's platform,
        // JSON for another platform, JSON without a platform, the id with a digit appended, and
        // text that is not JSON.
        String news = "{\"platform\":\"appelsientje\",\"internalLinkType\":\"news\",\"internalLink\":\"n1\"}";
        ArrayList<FilterableNotification> offered = new ArrayList<>();
        for (String data : new String[]{CAMPAIGN, news, "{\"platform\":\"other\"}", "{\"internalLinkType\":\"news\"}",
                CAMPAIGN + "0", "geen json"}) {
            // Each candidate gets an id from its position, plot-0 through plot-5.
            offered.add(new FilterableNotification("plot-" + offered.size(), data));
        }
        Bundle[] result = new Bundle[1];
        // An ordered broadcast lets the app's filter receiver change the result extras, and the
        // final receiver given here reads them after the other receivers have run.
        AppHost.app().sendOrderedBroadcast(new Intent(PLOT + "FilterNotifications").putParcelableArrayListExtra("notifications", offered),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // getResultExtras(true) returns an empty bundle instead of null, so the
                        // wait ends even if the filter set nothing.
                        result[0] = getResultExtras(true);
                    }
                }, null, Activity.RESULT_OK, null, null);
        assertTrue(host.runUntil(() -> result[0] != null, 10000));

        List<String> kept = new ArrayList<>();
        for (FilterableNotification notification : result[0].<FilterableNotification>getParcelableArrayList("notifications")) {
            kept.add(notification.getData());
        }
        // Only the exact campaign id and the JSON naming this app's platform survive, in their
        // original order; the id with an extra digit is dropped even though it starts with the
        // kept id.
        assertEquals(Arrays.asList(CAMPAIGN, news), kept);
    }

    @Test
    public void g4_openGeofenceNotification() {
        home();
        // A campaign id in JSON: stored as visited, its notification fetched and opened over Home.
        send("OpenNotification", "notification", new FilterableNotification("plot-1",
                "{\"internalLinkType\":\"geofenceCampaign\",\"internalLink\":\"" + CAMPAIGN + "\"}"));
        NotificationDetailActivity detail = host.waitFor(NotificationDetailActivity.class, 10000);
        assertTrue(host.runUntil(() -> "Bonus in de winkel".equals(((TextView) detail.findViewById(R.id.la_notification_detail_title)).getText().toString()), 10000));
        // Opening the notification also records the campaign as visited and unclaimed.
        assertEquals(CAMPAIGN, GeofenceController.getVisitedUnclaimedCampaignId(AppHost.app()));

        // Another internal link opens its screen over Home.
        send("OpenNotification", "notification", new FilterableNotification("plot-2",
                "{\"platform\":\"appelsientje\",\"internalLinkType\":\"news\",\"internalLink\":\"n1\"}"));
        NewsDetailActivity news = host.waitFor(NewsDetailActivity.class, 5000);
        assertEquals("n1", news.getIntent().getStringExtra(NewsDetailActivity.NEWS_ITEM_ID_TAG));

        // An unknown campaign: the detail opens with no id and closes, leaving Home.
        send("OpenNotification", "notification", new FilterableNotification("plot-3", "gf99unknowncampaign000001"));
        // The detail closes itself, so the test waits for Home and then checks that Home is in
        // front once the looper has settled.
        assertNotNull(host.waitFor(HomeActivity.class, 5000));
        host.settle();
        assertTrue(host.front() instanceof HomeActivity);
    }

    /** A visit counts as claimed only for a claimed campaign's own id, not for an id that one contains. */
    @Test
    public void g4_aVisitIsIgnoredOnlyForItsOwnClaimedCampaign() {
        // hasClaimedCampaign is called for the longer id, and the visit to the shorter id it
        // contains must still be stored.
        GeofenceController.hasClaimedCampaign(AppHost.app(), CAMPAIGN + "0");
        GeofenceController.addVisitedUnclaimedCampaign(AppHost.app(), CAMPAIGN);
        assertEquals(CAMPAIGN, GeofenceController.getVisitedUnclaimedCampaignId(AppHost.app()));
        // After the same call for the exact id, a new visit is not kept, so the stored id reads as
        // empty.
        GeofenceController.hasClaimedCampaign(AppHost.app(), CAMPAIGN);
        GeofenceController.addVisitedUnclaimedCampaign(AppHost.app(), CAMPAIGN);
        assertEquals("", GeofenceController.getVisitedUnclaimedCampaignId(AppHost.app()));
    }

    @Test
    public void g5_sentAndOpenedAreMeasured() {
        send("SentNotification", "notification", new SentNotification("plot-1", "match-1"));
        send("OpenedNotification", "notification", new SentNotification("plot-1", "match-1"));
        List<JsonObject> measurements = AppHost.backendState("measurements");
        // The list is filled asynchronously, so its order is not relied on; the event names are
        // sorted before they are compared.
        assertTrue(host.runUntil(() -> measurements.size() == 2, 10000));
        List<String> events = new ArrayList<>();
        for (JsonObject measurement : measurements) {
            events.add(measurement.get("event").getAsString());
            // Both measurements must carry the identifier and match identifier from the parcel.
            assertEquals("plot-1", measurement.getAsJsonObject("meta").get("identifier").getAsString());
            assertEquals("match-1", measurement.getAsJsonObject("meta").get("matchIdentifier").getAsString());
        }
        events.sort(null);
        assertEquals(Arrays.asList("geoNotificationOpened", "geoNotificationSent"), events);
    }

    @Test
    public void g6_pushEnabledAgainAfterLogin() {
        String token = registerPush();
        // Right after registration the token's entry has no account.
        assertFalse(pushes().get(token).has("accountId"));

        RegisterActivity login = host.launch(RegisterActivity.class);
        ((TextView) login.findViewById(R.id.la_login_user_name_edit_text)).setText("demo@example.com");
        ((TextView) login.findViewById(R.id.la_login_password_edit_text)).setText("Welkom123");
        login.findViewById(R.id.la_login_button).performClick();
        // Logging in through the real login screen attaches an account id to that same token's
        // entry.
        assertTrue(host.runUntil(() -> pushes().get(token).has("accountId"), 10000));
    }
}
