/*
 * Exercises Home, its drawer, dashboard, banners, back navigation, session expiry and analytics
 * hits under Robolectric against the test backend. Each test starts from AppHost.freshProcess and
 * reaches Home through home, which first skips the onboarding tutorial and can log in, so Home
 * opens on its start section. The drawer is read through its adapter, where position 0 is the
 * header: menu renders the rows from position 1 on and joins their texts, and select matches the
 * adapter items against a title. section runs the pending fragment transactions before naming the
 * fragment in the content frame, so it reflects the last drawer choice.
 */
package com.evvorix.fcframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.host.AppHost;
import com.evvorix.loyaltyapp.EarnActivity;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.account.AccountActivity;
import com.evvorix.loyaltyapp.coupons.CouponActivity;
import com.evvorix.loyaltyapp.notifications.NotificationActivity;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.shop.ShopActivity;
import com.evvorix.stdlib.BaseApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home and navigation jobs H1 - H8, and the session (S6) and analytics (S7) jobs. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * One host per test instance; JUnit makes a new instance for each test method.
     */
    private final AppHost host = new AppHost();

    @Before
    public void newProcess() {
        // Runs before each test, so each test starts from AppHost's fresh-process state; launches
        // made within one test share state.
        AppHost.freshProcess();
    }

    /** Home as a returning user sees it: the tutorial skipped before, logged in or not. */
    private HomeActivity home(boolean loggedIn) {
        // Skipping the tutorial marks it as seen, so the Home launch below opens Home itself and
        // not onboarding.
        host.launch(OnboardingActivity.class).findViewById(R.id.std_learn_skip_button).performClick();
        if (loggedIn) {
            // login returns an empty string on success, and any other text fails the assertion and
            // shows up in its message.
            assertEquals("", host.login("demo@example.com", "Welkom123"));
        }
        HomeActivity home = host.launch(HomeActivity.class);
        // settle lets the work started by the launch finish before the caller reads the screen.
        host.settle();
        return home;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ListView drawer(HomeActivity home) {
        return home.findViewById(R.id.std_left_drawer);
    }

    /** The drawer's rows as the user reads them: title, and the badge where the row has one. */
    private static List<String> menu(HomeActivity home) {
        ListView drawer = drawer(home);
        List<String> rows = new ArrayList<>();
        // Starts at 1 to leave out the header at position 0; the row's texts are joined with
        // spaces, so a badge of 2 on Berichten reads as "Berichten 2".
        for (int position = 1; position < drawer.getAdapter().getCount(); position++) {
            // With a null convertView the adapter builds a fresh row on each call, so the texts
            // reflect the adapter's current data.
            rows.add(String.join(" ", AppHost.texts(drawer.getAdapter().getView(position, null, drawer))));
        }
        return rows;
    }

    private static void select(HomeActivity home, String title) {
        ListView drawer = drawer(home);
        for (int position = 1; position < drawer.getAdapter().getCount(); position++) {
            // Compares the adapter item itself with the title, so the items have to be the title
            // strings; the header at position 0 is never clicked.
            if (title.equals(drawer.getAdapter().getItem(position))) {
                drawer.performItemClick(null, position, 0);
                return;
            }
        }
        // Reached when no row matches, so a missing or renamed item fails with its title in the
        // message.
        throw new AssertionError("no menu item " + title);
    }

    private static String section(HomeActivity home) {
        home.getSupportFragmentManager().executePendingTransactions();
        // The package prefix is cut so tests compare short names like fcframework.HomeFragment; an
        // empty content frame makes getClass throw.
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().getName()
                .replace("com.evvorix.", "");
    }

    @Test
    public void drawerSwitchesSectionsAndTheHeaderMenu() {
        HomeActivity home = home(false);
        assertEquals("fcframework.HomeFragment", section(home));
        // Logged out, the account item is absent from the drawer.
        assertFalse(menu(home).contains("Mijn account"));
        select(home, "Winkel");
        assertEquals("loyaltyapp.shop.ShopFragment", section(home));
        assertEquals("Winkel", home.getSupportActionBar().getTitle().toString());
        // Logged out, the header asks to log in.
        View header = drawer(home).getAdapter().getView(0, null, drawer(home));
        assertEquals("Inloggen", text(header, R.id.menu_header_title));
        // Tapping the logged-out header opens registration.
        header.performClick();
        assertNotNull(host.waitFor(RegisterActivity.class, 5000));

        assertEquals("", host.login("demo@example.com", "Welkom123"));
        // Coming back to the same Home after the login lets the drawer pick up the new login
        // state.
        host.returnTo(home);
        assertTrue(menu(home).contains("Mijn account"));
        // Logged in, the header opens the account menu.
        header.performClick();
        // After the header tap the drawer lists the account menu; the regex cuts a trailing badge
        // count, so the titles compare whatever the counts are.
        assertEquals(List.of("Mijn account", "Mijn bestellingen", "Berichten", "Instellingen"),
                menu(home).stream().map(row -> row.replaceAll(" \\d+$", "")).collect(java.util.stream.Collectors.toList()));
        select(home, "Instellingen");
        assertEquals("fcframework.settings.SettingsFragment", section(home));
    }

    @Test
    public void startRefreshesBadgesAndPoints() {
        HomeActivity home = home(true);
        // The notifications badge counts the two unread ones; the header shows the person and the points.
        assertTrue(host.runUntil(() -> menu(home).contains("Berichten 2"), 15000));
        // The header row is built anew from the adapter, so it shows the loaded person and their
        // balance.
        View header = drawer(home).getAdapter().getView(0, null, drawer(home));
        assertEquals("Demi Jansen", text(header, R.id.menu_header_title));
        assertEquals("5.000,00 spaarpunten", text(header, R.id.menu_header_subtitle));

        // Points earned elsewhere show after the next start of Home.
        Map<String, Integer> balances = AppHost.backendState("balances");
        // backendState gives a map the test changes in place; adding 25000 to each balance turns
        // the shown 5.000,00 into 5.250,00, so stored points are hundredths of the shown figure.
        balances.replaceAll((account, points) -> points + 25000);
        host.returnTo(home);
        // Polled because the new balance only shows after the next start of Home has loaded it.
        assertTrue(host.runUntil(() -> "5.250,00 spaarpunten".equals(text(drawer(home).getAdapter().getView(0, null, drawer(home)),
                R.id.menu_header_subtitle)), 15000));
    }

    @Test
    public void dashboardLoggedOutPitchesJoining() {
        HomeActivity home = home(false);
        // Logged out, the pitch layout shows and the dashboard is hidden.
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_pitch_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.home_dashboard_layout).getVisibility());
        home.findViewById(R.id.home_pitch_join_button).performClick();
        RegisterActivity register = host.waitFor(RegisterActivity.class, 5000);
        // The join button opens registration at page 1 of its pager, not page 0.
        assertEquals(1, ((ViewPager) register.findViewById(R.id.la_register_view_pager)).getCurrentItem());
    }

    @Test
    public void dashboardLoggedInGreetsAndLeadsOn() {
        HomeActivity home = home(true);
        View dashboard = home.findViewById(R.id.home_dashboard_layout);
        assertEquals(View.VISIBLE, dashboard.getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.home_pitch_layout).getVisibility());
        // The unread count arrives after the start, so the button label is polled until it reports
        // the two unread messages.
        assertTrue(host.runUntil(() -> text(dashboard, R.id.home_dashboard_notifications_button).equals("2 nieuwe berichten"), 15000));
        assertEquals("Hallo Demi", text(dashboard, R.id.home_dashboard_welcome_text_view));
        assertEquals("Je hebt 5.000,00 / gespaard", text(dashboard, R.id.home_dashboard_points_text_view));

        // Each pair maps a view on the dashboard to the activity its tap must open; the unchecked
        // cast of the class below holds only for these entries.
        Object[][] shortcuts = {{R.id.home_dashboard_shop_button, ShopActivity.class},
                {R.id.home_dashboard_notifications_button, NotificationActivity.class},
                {R.id.home_fab, EarnActivity.class},
                {R.id.home_dashboard_avatar, AccountActivity.class}};
        for (Object[] shortcut : shortcuts) {
            home.findViewById((Integer) shortcut[0]).performClick();
            Activity opened = host.waitFor((Class<? extends Activity>) shortcut[1], 5000);
            assertNotNull(shortcut[1].toString(), opened);
            // The opened screen is finished and Home brought back, so each shortcut is tapped from
            // Home.
            opened.finish();
            host.returnTo(home);
        }
        assertTrue(host.front() instanceof HomeActivity);
    }

    @Test
    public void bannersShowAndATapOpensTheirLink() {
        HomeActivity home = home(false);
        RecyclerView banners = home.findViewById(R.id.home_recycler_view);
        // Banners are loaded after the start, and exactly two attached children are expected.
        assertTrue(host.runUntil(() -> banners.getChildCount() == 2, 15000));
        // A call-to-action banner shows its label; a tap on a banner follows its link.
        assertEquals(List.of("Code invoeren"), AppHost.texts(banners.getChildAt(1)));
        // The first banner's link leads to the coupon screen.
        banners.getChildAt(0).performClick();
        assertNotNull(host.waitFor(CouponActivity.class, 5000));
    }

    @Test
    public void backReturnsToTheStartSectionThenCloses() {
        HomeActivity home = home(false);
        select(home, "Veelgestelde vragen");
        assertEquals("loyaltyapp.faq.FaqListFragment", section(home));
        // Back from a section other than the start section returns to the start section instead of
        // closing Home.
        home.onBackPressed();
        assertEquals("fcframework.HomeFragment", section(home));
        assertFalse(home.isFinishing());
        // A second back at the start section finishes Home.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void expiredSessionLogsOut() {
        HomeActivity home = home(true);
        // The backend forgets the session (a restart): the next call that needs it answers 401.
        com.evvorix.backend.BackendServer.reset();
        // Goes through the earn screen because submitting a code makes a call the backend rejects
        // with 401 once the session is gone.
        home.findViewById(R.id.home_fab).performClick();
        EarnActivity earn = host.waitFor(EarnActivity.class, 5000);
        android.support.design.widget.TextInputLayout code = earn.findViewById(R.id.la_earn_code_text_input_layout);
        code.getEditText().setText("ABCD1234");
        earn.findViewById(R.id.la_earn_submit_button).performClick();
        // The rejected submit has to show the session-expired dialog within the limit.
        assertTrue(host.runUntil(() -> AppHost.dialog() != null, 15000));
        assertTrue(AppHost.texts(AppHost.dialog().getWindow().getDecorView())
                .contains(AppHost.app().getString(R.string.la_error_login_session_expired)));
        // After the 401 both the login flag and the loaded person are cleared.
        assertFalse(Account.isLoggedIn(earn));
        assertNull(new PersonController(earn).getLoadedPerson());
    }

    @Test
    public void screenViewsAndEventsReachTheTracker() {
        HomeActivity home = home(true);
        // The account id of the logged-in person is expected as the user id on both hits.
        String account = new PersonController(home).getLoadedPerson().accountId;
        home.findViewById(R.id.home_dashboard_avatar).performClick();
        assertNotNull(host.waitFor(AccountActivity.class, 5000));
        host.settle();
        // settle lets both hits be sent; the last two are the tap event and then the account
        // screen's screen view, in that order.
        List<Map<String, String>> hits = BaseApplication.getTracker().getSentHits();
        // The hit is read by its parameter keys: hit type, then category, action, label and user
        // id.
        Map<String, String> tap = hits.get(hits.size() - 2);
        assertEquals(List.of("event", "ui_action", "button_press", "home_account_button", account),
                List.of(tap.get("&t"), tap.get("&ec"), tap.get("&ea"), tap.get("&el"), tap.get("&uid")));
        Map<String, String> screen = hits.get(hits.size() - 1);
        assertEquals(List.of("screenview", "account_profile", account),
                List.of(screen.get("&t"), screen.get("&cd"), screen.get("&uid")));
    }
}
