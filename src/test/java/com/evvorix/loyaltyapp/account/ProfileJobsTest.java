/*
 * Drives the logged-in profile screen and each of its edit screens: name, birth date, address,
 * phone, login e-mail and password. It also covers the Facebook switch, logout, account deletion
 * and newsletter opt-ins, and checks the profile cells and the backend state. The profile field
 * ties the helpers together. open() logs in and launches the profile, edit() opens it on first use
 * and taps a pencil, and save() presses done, waits for the saved toast and returns to the same
 * profile. This lets the test read the updated cells afterwards.
 */
package com.evvorix.loyaltyapp.account;

import static com.evvorix.loyaltyapp.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.evvorix.fcframework.account.AccountEditNewsletterActivity;
import com.evvorix.host.AppHost;
import com.evvorix.loyaltyapp.HomeActivity;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.customercard.CustomerCardController;
import com.evvorix.loyaltyapp.person.PersonController;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs A7-A17: the profile, its edits, Facebook, logout, deletion and the opt-ins. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends JobTestBase {

    /**
     * Set by open() or by the dashboard test; save() returns to this instance, so edits must be
     * started from it.
     */
    AccountActivity profile;

    /**
     * Logs in before Home opens, so the dashboard avatar leads to the filled profile. Logging out
     * there clears the token, the loaded person and the points badge. A new anonymous card
     * differing from the old one arrives, and the drawer title returns to its default.
     */
    @Test
    public void profileFromDashboardThenLogout() {
        assertEquals("", host.login(DEMO, PASSWORD));
        HomeActivity home = openHome();
        String card = CustomerCardController.getCustomerCard(home);
        click(home, home_dashboard_avatar);
        profile = host.waitFor(AccountActivity.class, 5000);
        // The name cell includes a title prefix taken from the stored gender.
        assertTrue(host.runUntil(() -> text(profile, la_account_overview_name_cell).equals("Mevr. Demi Jansen"), 5000));
        assertEquals("7 March 1990", text(profile, la_account_overview_dob_cell));
        assertEquals("0612345678", text(profile, la_account_overview_phone_cell));
        assertEquals(profile.getString(R.string.account_overview_newsletter_off), text(profile, account_overview_header_newsletter_cell));

        // A15: token, person and badges go, a new anonymous card comes, the menu follows
        click(profile, la_account_overview_logout_button);
        // Checked straight after the click, so the profile finishes without waiting on a request.
        assertTrue(profile.isFinishing());
        assertEquals("", token());
        assertNull(new PersonController(home).getLoadedPerson());
        assertEquals(0, MenuCountItemHelper.getCount(home, MenuCountItemHelper.POINTS));
        // The new anonymous card comes from a request, so it is waited for; it must differ from
        // the card held before logout.
        assertTrue(host.runUntil(() -> CustomerCardController.getCustomerCard(home) != null, 5000));
        assertFalse(card.equals(CustomerCardController.getCustomerCard(home)));
        assertEquals(home.getString(R.string.std_menu_header_title), text(home, menu_header_title));
    }

    @Test
    public void editName() {
        // An empty last name gives the required error on done. After it is refilled, the male
        // radio button turns the shown prefix into "Dhr.".
        Activity edit = edit(la_account_overview_name_edit, AccountEditNameActivity.class);
        type(edit, la_account_edit_firstname, "Demetria");
        type(edit, la_account_edit_infix, "van");
        type(edit, la_account_edit_lastname, "");
        click(edit, la_account_edit_gender_male);
        click(edit, action_done);
        assertEquals(edit.getString(R.string.la_account_edit_lastname_required), error(edit, la_account_edit_lastname_layout));
        type(edit, la_account_edit_lastname, "Jansen");
        save(edit);
        assertEquals("Dhr. Demetria van Jansen", text(profile, la_account_overview_name_cell));
    }

    @Test
    public void editDateOfBirth() {
        Activity edit = edit(la_account_overview_dob_edit, AccountEditDobActivity.class);
        // The date sixteen years back plus one day leaves the user one day short of 16, which is
        // refused.
        Calendar sixteenTomorrow = Calendar.getInstance();
        sixteenTomorrow.add(Calendar.YEAR, -16);
        sixteenTomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pickDate(edit, la_account_edit_dob_layout, sixteenTomorrow.get(Calendar.YEAR),
                sixteenTomorrow.get(Calendar.MONTH), sixteenTomorrow.get(Calendar.DAY_OF_MONTH));
        click(edit, action_done);
        assertEquals(edit.getString(R.string.la_account_edit_date_of_birth_min_signup_feedback), error(edit, la_account_edit_dob_layout));
        // 1 January 2020 is refused with the same under-age message.
        pickDate(edit, la_account_edit_dob_layout, 2020, 0, 1);
        click(edit, action_done);
        assertEquals(edit.getString(R.string.la_account_edit_date_of_birth_min_signup_feedback), error(edit, la_account_edit_dob_layout));
        // Month 5 is June, so the server stores 1985-06-01 and the profile shows "1 June 1985".
        pickDate(edit, la_account_edit_dob_layout, 1985, 5, 1);
        save(edit);
        assertTrue(get("/loyalty/v1/person", token()).contains("\"dateOfBirth\":\"1985-06-01\""));
        assertEquals("1 June 1985", text(profile, la_account_overview_dob_cell));
    }

    @Test
    public void editAddress() {
        Activity edit = edit(la_account_overview_address_edit, AccountEditAddressActivity.class);
        // A postal code and house number filled, then blurred, start the lookup; the city field
        // fills from its result.
        type(edit, la_account_edit_postalcode, "3011 AD");
        type(edit, la_account_edit_housenumber, "10");
        blur(edit, la_account_edit_housenumber);
        assertTrue(host.runUntil(() -> text(edit, la_account_edit_city_layout).equals("Rotterdam"), 5000));
        save(edit);
        assertEquals("Coolsingel 10 ", text(profile, la_account_overview_address1_cell));
        assertEquals("3011AD Rotterdam", text(profile, la_account_overview_address2_cell));
    }

    @Test
    public void editPhone() {
        Activity edit = edit(la_account_overview_phone_edit, AccountEditPhoneActivity.class);
        // Two digits are refused on done with the phone-not-valid error.
        type(edit, la_account_edit_phone, "12");
        click(edit, action_done);
        assertEquals(edit.getString(R.string.la_account_edit_phonenumber_not_valid), error(edit, la_account_edit_phone_layout));
        type(edit, la_account_edit_phone, "020-1234567");
        save(edit);
        assertEquals("020-1234567", text(profile, la_account_overview_phone_cell));
    }

    @Test
    public void editLoginEmail() {
        Activity edit = edit(la_account_overview_login_email_edit, AccountEditEmailActivity.class);
        // The repeat field differs, so done shows the mismatch error on the new-email layout;
        // after matching, the new address is used to log in again.
        type(edit, la_account_edit_email, "demi@example.com");
        type(edit, la_account_edit_new_email, "demi@example.org");
        type(edit, la_account_edit_current_password, PASSWORD);
        click(edit, action_done);
        assertEquals(edit.getString(R.string.la_account_edit_email_repeat_mismatch), error(edit, la_account_edit_new_email_layout));
        type(edit, la_account_edit_new_email, "demi@example.com");
        save(edit);
        assertEquals("demi@example.com", text(profile, la_account_overview_login_email_cell));
        Account.logout(AppHost.app());
        assertEquals("", host.login("demi@example.com", PASSWORD));
    }

    @Test
    public void editPassword() {
        Activity edit = edit(la_account_overview_login_password_edit, AccountEditPasswordActivity.class);
        // recreate() rebuilds the screen as on rotation; the returned instance replaces the old
        // one for the rest of the test.
        edit = host.recreate(edit); // the phone turns: the restored screen keeps working
        type(edit, la_account_edit_current_password_layout, PASSWORD);
        // A five-character password is refused with the not-valid error on the first new-password
        // field.
        type(edit, la_account_edit_new_password_1_layout, "Kort1");
        click(edit, action_done);
        assertEquals(edit.getString(R.string.la_account_edit_new_password_not_valid), error(edit, la_account_edit_new_password_1_layout));
        type(edit, la_account_edit_new_password_1_layout, "NieuwWachtwoord1");
        type(edit, la_account_edit_new_password_2_layout, "NieuwWachtwoord1");
        save(edit);
        Account.logout(AppHost.app());
        assertEquals("", host.login(DEMO, "NieuwWachtwoord1"));
    }

    @Test
    public void connectAndDisconnectFacebook() {
        // Turning the switch on and off connects and removes Facebook; each step is confirmed by
        // its toast and by hasFacebook in the person record.
        SwitchCompat facebook = open().findViewById(la_account_overview_facebook_switch);
        facebook.setChecked(true);
        assertTrue(host.runUntil(() -> profile.getString(R.string.la_account_overview_facebook_connect_connected)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(get("/loyalty/v1/person", token()).contains("\"hasFacebook\":true"));
        facebook.setChecked(false);
        assertTrue(host.runUntil(() -> profile.getString(R.string.la_account_overview_facebook_connect_removed)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(get("/loyalty/v1/person", token()).contains("\"hasFacebook\":false"));
    }

    @Test
    public void deleteAccountWithAReason() {
        // an empty "other" reason is sent as no reason; a typed one as reason 0 with its text
        for (String[] user : new String[][]{{"legacy@example.com", "Oud-wachtwoord1", ""}, {DEMO, PASSWORD, "Te duur"}}) {
            assertEquals("", host.login(user[0], user[1]));
            Intent intent = new Intent(AppHost.app(), AccountActivity.class);
            click(host.launch(AccountActivity.class, intent), la_account_overview_delete_button);
            Activity delete = host.waitFor(AccountDeleteActivity.class, 5000);
            // Waits until all four reason buttons have been added from the server's list.
            assertTrue(host.runUntil(() -> ((ViewGroup) delete.findViewById(la_account_delete_reason_radiogroup)).getChildCount() == 4, 5000));
            // Picks the reason button whose view id is 0; the second deletion is expected to carry
            // deleteReasonId 0.
            delete.findViewById(0).performClick();
            type(delete, la_account_delete_reason_custom, user[2]);
            click(delete, la_account_delete_delete_button);
            assertTrue(host.runUntil(() -> dialogText().contains(delete.getString(R.string.la_account_delete_confirm_title)), 5000));
            // The token is already empty while the confirm dialog is up, so the account is logged
            // out before the user presses OK.
            assertEquals("", token());
            clickDialog(la_custom_dialog_positive_button);
            // OK closes the delete screen and Home comes up.
            assertTrue(delete.isFinishing() && host.waitFor(HomeActivity.class, 5000) != null);
        }
        // Deletions are kept in order: index 0 is the legacy account, index 1 the demo account.
        List<?> deletions = AppHost.backendState("deletions");
        assertFalse(deletions.get(0).toString().contains("deleteReason"));
        assertTrue(deletions.get(1).toString().contains("\"deleteReasonId\":\"0\",\"deleteReasonCustom\":\"Te duur\""));
    }

    @Test
    public void newsletterAndBrandOptins() {
        // Opens the newsletter editor, whose opt-in list has three brand rows. Checking one brand
        // switches the newsletter on and stores both flags; switching the newsletter off clears
        // the brand and stores it as off.
        click(open(), account_overview_newsletter_edit);
        AccountEditNewsletterActivity edit = host.waitFor(AccountEditNewsletterActivity.class, 5000);
        ViewGroup brands = edit.findViewById(account_edit_newsletter_optin_view);
        assertTrue(host.runUntil(() -> brands.getChildCount() == 3
                && text(edit, account_edit_newsletter_optin_textview).startsWith("Ja, ik ontvang"), 5000));
        // The second row is the juice brand; its checkbox sits inside the row view.
        CheckBox juice = brands.getChildAt(1).findViewById(account_edit_newsletter_optin_checkbox);
        assertEquals("Evvorix Sappen", juice.getText().toString());
        SwitchCompat all = edit.findViewById(account_edit_newsletter_optin_switch);
        assertFalse(all.isChecked() || juice.isChecked());
        // a brand on turns the newsletter on; the newsletter off turns every brand off
        juice.performClick();
        assertTrue(host.runUntil(all::isChecked, 5000));
        host.runUntil(() -> false, 500);
        // The short run gives the opt-in request time to reach the backend first.
        assertTrue(optins().contains("\"brand_sappen\":true") && optins().contains("\"appelsientje_newsletter\":true"));
        all.performClick();
        host.runUntil(() -> false, 500);
        // The checkbox is looked up again from the row rather than reusing the juice reference.
        assertFalse(((CheckBox) brands.getChildAt(1).findViewById(account_edit_newsletter_optin_checkbox)).isChecked());
        assertTrue(optins().contains("\"appelsientje_newsletter\":false"));
    }

    /** Logged in, the profile as the dashboard's avatar opens it. */
    AccountActivity open() {
        assertEquals("", host.login(DEMO, PASSWORD));
        // The finishOnLogout extra is passed as it is when the dashboard avatar opens the profile.
        Intent intent = new Intent(AppHost.app(), AccountActivity.class).putExtra("finishOnLogout", true);
        profile = host.launch(AccountActivity.class, intent);
        // A non-empty name cell shows the person has loaded, so later reads see real values.
        assertTrue(host.runUntil(() -> !text(profile, la_account_overview_name_cell).isEmpty(), 5000));
        return profile;
    }

    <T extends Activity> T edit(int pencil, Class<T> type) {
        // Uses the existing profile or opens one, then taps the given pencil and waits for that
        // edit screen.
        click(profile == null ? open() : profile, pencil);
        return host.waitFor(type, 5000);
    }

    /** Done: the change is saved, the screen closes, and the profile shows it on return. */
    void save(Activity edit) {
        click(edit, action_done);
        assertTrue(host.runUntil(edit::isFinishing, 5000));
        // The saved toast is read right after finishing, so it must come from this save.
        assertEquals(edit.getString(R.string.la_account_edit_saved_toast), ShadowToast.getTextOfLatestToast());
        // Returning to the profile refreshes it; the short run lets the cells update before the
        // caller reads them.
        host.returnTo(profile);
        host.runUntil(() -> false, 500);
    }

    static String optins() {
        // The whole persons state as text; callers search it for individual opt-in flags.
        return AppHost.backendState("persons").toString();
    }
}
