/*
 * Drives the login, Facebook login, sign-up, activation and password-reset screens as a user
 * would, through the Robolectric host, then checks both what the screens show and what the backend
 * holds, read over HTTP with get(). Each test starts from the fresh process that the base class
 * sets up before it. signUp() builds the intent that opens the register pager on its sign-up page.
 * fill() types the sign-up fields in one fixed order, and assertErrors() checks pairs of a layout
 * and its expected error. Waits go through host.runUntil with time limits, so a screen that never
 * reaches the state fails its assert.
 */
package com.evvorix.loyaltyapp.account;

import static com.evvorix.loyaltyapp.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.evvorix.backend.BackendServer;
import com.evvorix.host.AppHost;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.AccountActiveActivity;
import com.evvorix.loyaltyapp.HomeActivity;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.PasswordResetActivity;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.customercard.CustomerCardController;
import com.evvorix.stdlib.volley.RequestManager;
import com.facebook.GraphRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs A1-A6 (login, Facebook login, sign-up, activation, password reset) and E2. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends JobTestBase {

    /**
     * Opens the login page from the drawer header of Home. It first shows that a user name without
     * a full domain keeps the button disabled. After login, Home's anonymous card must appear
     * among the account's cards, and the balance must show in the header and on the dashboard.
     */
    @Test
    public void loginFromDrawerHeaderShowsPersonAndPoints() {
        HomeActivity home = openHome();
        ((View) home.findViewById(menu_header_image).getParent()).performClick(); // the drawer's header
        // The header click starts RegisterActivity; page 0 of its pager is the login page.
        RegisterActivity r = host.waitFor(RegisterActivity.class, 5000);
        assertEquals(0, ((ViewPager) r.findViewById(la_register_view_pager)).getCurrentItem());
        type(r, la_login_user_name_edit_text, "demo@example");
        type(r, la_login_password_edit_text, PASSWORD);
        // The user name has no top-level domain, so the button stays off even though the password
        // is valid.
        assertFalse(r.findViewById(la_login_button).isEnabled());
        // Mixed case is typed on purpose; the login that follows still succeeds.
        type(r, la_login_user_name_edit_text, "Demo@Example.com");
        click(r, la_login_button);
        assertTrue(host.runUntil(r::isFinishing, 10000));
        // A condition that never holds, so the host runs the full second and any queued follow-up
        // request can finish.
        host.runUntil(() -> false, 1000); // a follow-up: Home's anonymous card is bound to the account
        // The server's card list for the new token must contain the card number Home held before
        // the login.
        assertTrue(get("/loyalty/v1/customercard", token()).contains(CustomerCardController.getCustomerCard(home)));

        // E2: back on Home, the balance (hundredths) in the drawer header and on the dashboard
        host.returnTo(home);
        // 500000 hundredths is 5000 points, which the text checks below expect to read as "5.000".
        assertTrue(host.runUntil(() -> MenuCountItemHelper.getCount(home, MenuCountItemHelper.POINTS) == 500000, 5000));
        host.runUntil(() -> false, 500);
        assertEquals("Demi Jansen", text(home, menu_header_title));
        assertTrue(text(home, menu_header_subtitle).startsWith("5.000"));
        assertTrue(text(home, home_dashboard_points_text_view).contains("5.000"));
    }

    /**
     * The sign-up intent opens the pager on page 1. On the login page a one-character password
     * keeps the button off, and a wrong password gives the invalid-credentials dialog with no
     * token stored.
     */
    @Test
    public void signUpTabAndWrongPassword() {
        RegisterActivity r = host.launch(RegisterActivity.class, signUp());
        ViewPager pager = r.findViewById(la_register_view_pager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        type(r, la_login_user_name_edit_text, DEMO);
        type(r, la_login_password_edit_text, "x");
        assertFalse(r.findViewById(la_login_button).isEnabled());
        type(r, la_login_password_edit_text, "Fout1234");
        click(r, la_login_button);
        assertTrue(host.runUntil(() -> dialogText().contains(r.getString(R.string.la_error_invalid_credentials_login)), 10000));
        // An empty token means the failed attempt left the user logged out.
        assertEquals("", token());
        // the failed try raised the server's delay: the app waits it out and logs in
        clickDialog(la_custom_dialog_positive_button);
        type(r, la_login_password_edit_text, PASSWORD);
        click(r, la_login_button);
        assertTrue(host.runUntil(r::isFinishing, 10000));
    }

    /**
     * host.login returns "" on success and the error text otherwise. The hashfunctionid query
     * shows the legacy account's hash id as 0 after the first login, and a second login still
     * works with the lower-case name.
     */
    @Test
    public void loginMovesALegacyHashAndUndoesAFailedCartBinding() {
        // this account has a hash of function 2 only: the app sends both, the server keeps function 1
        assertEquals("", host.login("Legacy@Example.com", "Oud-wachtwoord1"));
        assertTrue(get("/auth/auth/password/login/hashfunctionid?userName=legacy@example.com", "")
                .contains("\"legacyHashFunctionId\":0"));
        Account.logout(AppHost.app());
        assertEquals("", host.login("legacy@example.com", "Oud-wachtwoord1"));
        Account.logout(AppHost.app());
        // a stored cart the server does not know: the login is undone
        AppHost.app().getSharedPreferences("Cart", 0).edit().putString("cartId", "gone").commit();
        // The login fails with the generic unknown-error string, and the account is then reported
        // as not logged in.
        assertEquals(AppHost.app().getString(R.string.la_error_an_unknown_error_occured), host.login(DEMO, PASSWORD));
        assertFalse(SXAuth.isLoggedIn(AppHost.app()));
    }

    /**
     * GraphRequest.setLocalUserField feeds the e-mail the Facebook SDK reports back to the app. An
     * unknown Facebook user is asked whether to create or connect: the negative button prefills
     * sign-up, and the positive one prefills login. A known user is logged in at once. Once the
     * account is made inactive, the sign-up page's Facebook button gives a toast and leaves the
     * form usable.
     */
    @Test
    public void facebookLoginConnectsAnAccountOrPrefillsSignUp() throws ReflectiveOperationException {
        GraphRequest.setLocalUserField("email", DEMO);
        RegisterActivity r = host.launch(RegisterActivity.class);
        // unknown Facebook user: create (sign-up prefilled) or connect (password login)
        click(r, la_login_facebook_button);
        assertTrue(host.runUntil(() -> dialogText().contains("Facebook"), 5000));
        // The negative button leads to the sign-up page (pager item 1) with the Facebook e-mail
        // already in the user-name field.
        clickDialog(la_custom_dialog_negative_button);
        ViewPager pager = r.findViewById(la_register_view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(DEMO, text(r, la_create_account_user_name_edit_text));
        pager.setCurrentItem(0);
        click(r, la_login_facebook_button);
        assertTrue(host.runUntil(() -> dialogText().contains("Facebook"), 5000));
        clickDialog(la_custom_dialog_positive_button);
        // The e-mail field is cleared only after the login page has been filled.
        GraphRequest.setLocalUserField("email", null);
        assertEquals(DEMO, text(r, la_login_user_name_edit_text));
        type(r, la_login_password_edit_text, PASSWORD);
        click(r, la_login_button);
        assertTrue(host.runUntil(r::isFinishing, 10000));
        // The password login also links the Facebook user, as the person record now reports it.
        assertTrue(get("/loyalty/v1/person", token()).contains("\"hasFacebook\":true"));

        // a known Facebook user is logged in at once
        Account.logout(AppHost.app());
        RegisterActivity again = host.launch(RegisterActivity.class);
        click(again, la_login_facebook_button);
        assertTrue(host.runUntil(again::isFinishing, 10000));
        assertTrue(get("/loyalty/v1/person", token()).contains(DEMO));

        // the sign-up page's button and a linked account that is not active: the form comes back
        Account.logout(AppHost.app());
        // Reflection flips the private "active" flag on the first account in the backend's map,
        // which the test treats as the demo account.
        Object demo = AppHost.<Map<?, ?>>backendState("accounts").values().iterator().next();
        java.lang.reflect.Field active = demo.getClass().getDeclaredField("active");
        active.setAccessible(true);
        active.set(demo, false);
        RegisterActivity signUp = host.launch(RegisterActivity.class, signUp());
        // Clears earlier toasts, so the check below only sees a toast raised by this click.
        ShadowToast.reset();
        click(signUp, la_create_account_facebook_button);
        assertTrue(host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
        // The create button is enabled again, which shows the form was handed back to the user.
        assertTrue(signUp.findViewById(la_create_account_create_button).isEnabled());
    }

    /**
     * Creates an account, with the address filled by the postal-code lookup and the newsletter
     * opt-in on. It then waits on AccountActiveActivity, which finishes only after the mail's
     * activation link has been followed. Its RESULT_OK, fed back to RegisterActivity, closes the
     * register screen.
     */
    @Test
    public void signUpThenActivationLogsIn() {
        RegisterActivity r = host.launch(RegisterActivity.class, signUp());
        // Waits until the opt-in text has been loaded before it is clicked.
        assertTrue(host.runUntil(() -> text(r, fc_create_account_optin).startsWith("Ja, ik ontvang"), 5000));
        // In fill()'s order: user name, password, first name, infix, last name, postal code, house
        // number, house-number addition.
        fill(r, "Sanne@Example.com", "Geheim123", "Sanne", "", "Visser", "3511 LX", "5", "");
        click(r, la_create_account_gender_radio_button_female);
        // DatePickerDialog months count from 0, so month 4 is May; the server later reports
        // 1995-05-12.
        pickDate(r, la_create_account_dob_edit_text, 1995, 4, 12);
        // Leaving the house-number field starts the address lookup, whose result fills the city
        // and street text.
        blur(r, la_create_account_house_number_edit_text);
        assertTrue(host.runUntil(() -> text(r, la_create_account_city_street_text).equals("Oudegracht 5, Utrecht"), 5000));
        click(r, fc_create_account_optin);
        click(r, la_create_account_create_button);
        assertTrue(host.runUntil(() -> dialogText().contains("Account aangemaakt"), 10000));
        clickDialog(la_custom_dialog_positive_button);

        AccountActiveActivity active = host.waitFor(AccountActiveActivity.class, 5000);
        // Moves the main looper's clock 3 seconds forward, so the screen's first scheduled
        // activation check runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.runUntil(() -> false, 500); // the first check: not active yet
        // The first check finds the account not active, so the screen stays open.
        assertFalse(active.isFinishing());
        String mail = BackendServer.lastMail("sanne@example.com");
        get(mail.substring(mail.indexOf("/auth/")).trim(), ""); // the user follows the mail's link
        // Another 5 seconds on the clock lets the next check see the active account and finish the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(host.runUntil(active::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(active).getResultCode());
        // Robolectric does not deliver the result by itself, so it is handed to RegisterActivity,
        // which finishes on it.
        shadowOf(r).receiveResult(active.getIntent(), Activity.RESULT_OK, null);
        assertTrue(r.isFinishing());
        String person = get("/loyalty/v1/person", token());
        assertTrue(person, person.contains("\"dateOfBirth\":\"1995-05-12\"") && person.contains("\"street\":\"Oudegracht\"")
                && person.contains("\"appelsientje_newsletter\":true"));
    }

    /**
     * Shows each sign-up validation message. An empty submit, a phone number checked on blur, a
     * birth date too young and one too old, and a set of malformed fields all give errors, and no
     * account is created. It then shows that an address the lookup does not find can be typed by
     * hand and is stored with overruledAddress set.
     */
    @Test
    public void signUpFormChecksEveryField() {
        RegisterActivity r = host.launch(RegisterActivity.class, signUp());
        click(r, la_create_account_create_button);
        assertErrors(r, la_create_account_user_name_layout, R.string.la_create_account_username_required,
                la_create_account_dob_text_input_layout, R.string.la_create_account_date_of_birth_required,
                la_create_account_city_text_input_layout, R.string.la_create_account_city_required);
        type(r, la_create_account_phone_edit_text, "12345");
        blur(r, la_create_account_phone_edit_text); // checked on leaving the field only
        assertErrors(r, la_create_account_phone_text_input_layout, R.string.la_account_edit_phonenumber_not_valid);
        // Calendar field 1 is Calendar.YEAR; 1 January fifteen years back is under the minimum
        // age.
        pickDate(r, la_create_account_dob_edit_text, java.util.Calendar.getInstance().get(1) - 15, 0, 1);
        assertErrors(r, la_create_account_dob_text_input_layout, R.string.la_create_account_date_of_birth_min_signup_feedback);
        // Month 11 is December, so 31 December 1899 trips the maximum-age check.
        pickDate(r, la_create_account_dob_edit_text, 1899, 11, 31);
        assertErrors(r, la_create_account_dob_text_input_layout, R.string.la_create_account_date_of_birth_max_signup_feedback);
        fill(r, "sanne@", "Kort123", "S4nne", "v4n", "-Visser", "0123 AB", "5a", "toolong");
        click(r, la_create_account_create_button);
        assertErrors(r, la_create_account_user_name_layout, R.string.la_create_account_username_not_valid,
                la_create_account_password_layout, R.string.la_create_account_password_not_valid,
                la_create_account_infix_layout, R.string.la_create_account_infix_not_valid,
                la_create_account_postal_code_text_input_layout, R.string.la_create_account_postal_code_not_valid,
                la_create_account_house_number_text_input_layout, R.string.la_create_account_housenumber_not_valid);
        // Still two accounts in the backend, so none of the invalid submits created one.
        assertEquals(2, AppHost.<Map<?, ?>>backendState("accounts").size());

        // an address the lookup does not know is typed in by hand and sent as overruled
        fill(r, "sanne@example.com", "Geheim123", "Sanne", "", "Visser", "1234 AB", "5", "");
        // The bad phone number from above is cleared so it does not block this submit.
        type(r, la_create_account_phone_edit_text, "");
        pickDate(r, la_create_account_dob_edit_text, 1995, 4, 12);
        blur(r, la_create_account_house_number_edit_text);
        assertTrue(host.runUntil(() -> text(r, la_create_account_city_street_text).equals(r.getString(R.string.la_create_account_address_not_found)), 5000));
        type(r, la_create_account_street_edit_text, "Nieuwe Weg");
        type(r, la_create_account_city_edit_text, "Ergens");
        click(r, la_create_account_create_button);
        assertTrue(host.runUntil(() -> dialogText().contains("Account aangemaakt"), 10000));
        String persons = AppHost.<Map<?, ?>>backendState("persons").toString();
        // The whole persons map is printed, so the message shows which field is missing.
        assertTrue(persons, persons.contains("\"street\":\"Nieuwe Weg\"") && persons.contains("\"overruledAddress\":true"));
    }

    /**
     * The user name typed on login is carried to the reset screen. An address without a full
     * domain, and an empty one, each raise the no-valid-email dialog without a request being sent.
     * A valid address sends the mail with its confirm token.
     */
    @Test
    public void passwordResetRefusesAnInvalidAddressWithoutARequest() {
        RegisterActivity r = host.launch(RegisterActivity.class);
        type(r, la_login_user_name_edit_text, "demo@example");
        click(r, la_login_forgot_password_button);
        PasswordResetActivity reset = host.waitFor(PasswordResetActivity.class, 5000);
        assertEquals("demo@example", text(reset, la_password_reset_email_edit_text));
        List<String> sent = new ArrayList<>();
        // Records the URL of each request the reset screen's queue finishes, so an empty list
        // proves nothing was sent.
        RequestManager.getRequestQueue(reset).addRequestFinishedListener(request -> sent.add(request.getUrl()));
        for (String address : new String[]{"demo@example", ""}) {
            type(reset, la_password_reset_email_edit_text, address);
            click(reset, la_password_reset_button);
            host.runUntil(() -> false, 500);
            assertTrue(dialogText().contains(reset.getString(R.string.la_error_no_valid_email)));
            clickDialog(la_custom_dialog_positive_button);
        }
        assertEquals("[]", sent.toString());
        type(reset, la_password_reset_email_edit_text, DEMO);
        click(reset, la_password_reset_button);
        assertTrue(host.runUntil(() -> dialogText().contains("We hebben een e-mail gestuurd naar " + DEMO), 5000));
        assertTrue(BackendServer.lastMail(DEMO).contains("/password/reset/confirm?token="));
    }

    /**
     * RegisterActivity reads the "showSignUp" extra and opens on its sign-up page (pager item 1).
     */
    static Intent signUp() {
        return new Intent(AppHost.app(), RegisterActivity.class).putExtra("showSignUp", true);
    }

    /**
     * Needs at least eight values, in the order of ids; missing ones throw
     * ArrayIndexOutOfBoundsException, and extra ones are ignored. An empty string clears the
     * field.
     */
    static void fill(Activity r, String... values) {
        int[] ids = {la_create_account_user_name_edit_text, la_create_account_password_edit_text,
                la_create_account_first_name_edit_text, la_create_account_infix_edit_text, la_create_account_last_name_edit_text,
                la_create_account_postal_code_edit_text, la_create_account_house_number_edit_text,
                la_create_account_house_number_addition_edit_text};
        for (int k = 0; k < ids.length; k++) {
            type(r, ids[k], values[k]);
        }
    }

    /** Pairs of a TextInputLayout and the string of the error it shows. */
    static void assertErrors(Activity r, int... layoutAndString) {
        // Walks the pairs two at a time: layout id at k, string resource at k + 1. An odd count
        // would read past the end.
        for (int k = 0; k < layoutAndString.length; k += 2) {
            assertEquals(r.getString(layoutAndString[k + 1]), error(r, layoutAndString[k]));
        }
    }
}
