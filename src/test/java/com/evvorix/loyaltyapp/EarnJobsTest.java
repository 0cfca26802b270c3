/*
 * One UI test tracing job E1: Home's floating button opens the earn screen, where a typed code is
 * shown upper-cased and submit enables only once the code is long enough. A logged-out submit
 * first goes through the login screen; back on the earn screen the same code earns points once and
 * is refused the second time. The menu count stays unchanged after the refusal, and Home's
 * dashboard shows the new balance once resumed.
 */
package com.evvorix.loyaltyapp;

import static com.evvorix.loyaltyapp.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evvorix.loyaltyapp.account.JobTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job E1: redeem a savings code (E2, the balance shown, is in AccountJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class EarnJobsTest extends JobTestBase {

    @Test
    public void redeemASavingsCodeFromHome() {
        HomeActivity home = openHome();
        click(home, home_fab);
        EarnActivity earn = host.waitFor(EarnActivity.class, 5000);
        View submit = earn.findViewById(la_earn_submit_button);
        // Five characters keep submit disabled; eight, below, enable it.
        type(earn, la_earn_code_text_input_layout, "sap12");
        assertFalse(submit.isEnabled());
        type(earn, la_earn_code_text_input_layout, "sap12345");
        assertTrue(submit.isEnabled());
        // The field shows the code upper-cased, whatever case was typed.
        assertEquals("SAP12345", text(earn, la_earn_code_text_input_layout));
        // logged out, the code leads to the login screen first
        submit.performClick();
        RegisterActivity register = host.waitFor(RegisterActivity.class, 5000);
        type(register, la_login_user_name_edit_text, DEMO);
        type(register, la_login_password_edit_text, PASSWORD);
        click(register, la_login_button);
        // A successful login finishes the register screen; returnTo then resumes the earn screen
        // it covered, whose submit view is reused.
        assertTrue(host.runUntil(register::isFinishing, 10000));
        host.returnTo(earn);

        submit.performClick();
        assertTrue(host.runUntil(() -> dialogText().contains("Je hebt 100 punten gespaard."), 5000));
        // The count of the menu item at index 3 after the first redeem; the refused second try
        // below leaves it the same.
        assertEquals(510000, MenuCountItemHelper.getCount(earn, 3));
        clickDialog(la_earn_feedback_dialog_ok_button);
        // Closing the feedback dialog clears the field, which disables submit again.
        assertEquals("", text(earn, la_earn_code_text_input_layout));
        assertFalse(submit.isEnabled());

        type(earn, la_earn_code_text_input_layout, "SAP12345");
        submit.performClick();
        assertTrue(host.runUntil(() -> dialogText().contains("Deze code is al gebruikt."), 5000));
        assertEquals(510000, MenuCountItemHelper.getCount(earn, 3));
        earn.finish();
        host.returnTo(home);
        // Home only picks up the new balance once resumed, shown there with a dot as thousands
        // separator.
        assertTrue(host.runUntil(() -> text(home, home_dashboard_points_text_view).contains("5.100"), 5000));
    }
}
