/*
 * Drives the customer card flows on Robolectric against the test backend. Each test launches Home,
 * waits until CustomerCardController reports a stored card, and then checks that card against the
 * backend's card map read through cards(). The first test follows one card across a second start
 * and then across a login and logout. The second logs in from the drawer header and opens the card
 * section. The third opens the card section while logged out and follows its sign-up button.
 * showCard and text are the shared helpers for reaching the card fragment and reading its views.
 */
package com.evvorix.loyaltyapp.customercard;

import static com.evvorix.loyaltyapp.coupons.MemberSteps.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.host.AppHost;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The customer card (jobs CC1-CC3): made on start, linked on login, shown from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class CustomerCardJobsTest {

    private final AppHost host = new AppHost();
    private final Context app = AppHost.app();

    /**
     * JUnit builds a new instance for every test method, so each test gets its own fresh process
     * before any of its steps run.
     */
    public CustomerCardJobsTest() {
        AppHost.freshProcess();
    }

    @Test
    public void anAnonymousCardOnFirstStartAndANewOneAfterLogout() {
        host.launch(HomeActivity.class);
        host.runUntil(() -> CustomerCardController.hasCustomerCard(app), 5000);
        String first = CustomerCardController.getCustomerCard(app);
        // A new card is exactly thirteen digits: a shorter number, or one containing a letter,
        // fails the match.
        assertTrue(first.matches("\\d{13}"));
        assertEquals("barcode13", CustomerCardController.getCustomerCardType(app));
        // An empty account id in the backend map marks the card as anonymous, not yet tied to any
        // account.
        assertEquals("", cards().get(first));

        host.launch(HomeActivity.class); // a later start keeps the stored card
        host.settle();
        assertEquals(first, CustomerCardController.getCustomerCard(app));
        // The backend still holds a single card, so the second start neither made nor registered
        // another one.
        assertEquals(1, cards().size());

        // Logging in and then out is what drops the stored card. The wait below covers the app
        // making a replacement, which must differ from the first card and be anonymous again.
        logIn(host);
        Account.logout(app);
        host.runUntil(() -> CustomerCardController.hasCustomerCard(app), 5000);
        String second = CustomerCardController.getCustomerCard(app);
        assertNotEquals(first, second);
        assertEquals("", cards().get(second));
    }

    @Test
    public void theCardIsLinkedOnLoginAndShownWithTheMembersName() {
        HomeActivity home = host.launch(HomeActivity.class);
        host.runUntil(() -> CustomerCardController.hasCustomerCard(app), 5000);
        String card = CustomerCardController.getCustomerCard(app);
        ListView drawer = home.findViewById(com.evvorix.stdlib.R.id.std_left_drawer);
        ((HeaderViewListAdapter) drawer.getAdapter()).getView(0, null, drawer).performClick();
        // The header view at position 0 of the header-wrapping adapter is what opens the login
        // screen waited for here.
        RegisterActivity login = host.waitFor(RegisterActivity.class, 5000);
        ((TextView) login.findViewById(R.id.la_login_user_name_edit_text)).setText("demo@example.com");
        ((TextView) login.findViewById(R.id.la_login_password_edit_text)).setText("Welkom123");
        login.findViewById(R.id.la_login_button).performClick();
        // Success needs both the login screen finishing and the backend giving this card a
        // non-empty account id, so the wait also covers the link step that follows the login.
        assertTrue(host.runUntil(() -> login.isFinishing() && !"".equals(cards().get(card)), 10000));
        // The linked account id is checked only by its first letter.
        assertTrue(cards().get(card).startsWith("A"));

        CustomerCardFragment shown = showCard(home);
        assertEquals(card, text(shown, R.id.la_customercard_barcode_text));
        assertEquals("Demi", text(shown, R.id.la_customercard_name));
        // With an account present, the view that offers to create one stays hidden.
        assertEquals(View.GONE, shown.getView().findViewById(R.id.la_customercard_no_account_view).getVisibility());
    }

    @Test
    public void loggedOutTheCardScreenShowsTheStoredCardAndOffersAnAccount() {
        CustomerCardFragment shown = showCard(host.launch(HomeActivity.class));
        assertEquals(CustomerCardController.getCustomerCard(app), text(shown, R.id.la_customercard_barcode_text));
        // While logged out, the account part is hidden but the stored card's barcode is still
        // shown.
        assertEquals(View.GONE, shown.getView().findViewById(R.id.la_customercard_account_view).getVisibility());

        shown.getView().findViewById(R.id.la_customercard_activation_button).performClick();
        // Robolectric records started activities instead of running them, so the next started
        // intent is read from the application shadow.
        Intent next = Shadows.shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // The default of false makes this assert fail if the sign-up flag is missing from the
        // intent.
        assertTrue(next.getBooleanExtra(RegisterActivity.SHOW_SIGNUP_TAG, false));
    }

    /** Home's drawer section of the customer card, once Home has the card and the section shows it. */
    private CustomerCardFragment showCard(HomeActivity home) {
        // Waits for a stored card first, then picks the section by its drawer title and finds the
        // fragment by the tag Home gave it.
        host.runUntil(() -> CustomerCardController.hasCustomerCard(app), 5000);
        CustomerCardFragment shown = (CustomerCardFragment) pick(host, home, "Klantenkaart")
                .getSupportFragmentManager().findFragmentByTag("menu_item_customercard");
        // The fragment's content view turns visible once the section has loaded, and this wait
        // allows time for that.
        host.runUntil(() -> shown.mContentView.getVisibility() == View.VISIBLE, 10000);
        return shown;
    }

    private static String text(CustomerCardFragment fragment, int id) {
        // Reads a TextView from the fragment's own view tree as a plain string.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** The backend's cards: barcode to account id ("" for an anonymous card). */
    private static Map<String, String> cards() {
        // This is live backend state, so each call sees the map as it is now, which is what lets
        // the login wait poll it repeatedly.
        return AppHost.backendState("cards");
    }
}
