/*
 * Walks the cashback flow on three offers: one available at a fixed amount, one where the user
 * enters an amount, and one expired. It covers the list and its state labels, the intro, the
 * detail with terms, code entry, the amount screen, the IBAN screen and the completion screen.
 * Screens are mostly reached through link(), which routes a push-message link through GcmActivity,
 * so each test gets the screen under test directly. Waits use host.runUntil on a visible state
 * (content shown, spinner gone, dialog up). Expected texts are the literal labels and amounts the
 * screens print.
 */
package com.evvorix.loyaltyapp.cashback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.fcframework.OnboardingActivity;
import com.evvorix.fcframework.cashback.CashbackFirstRun;
import com.evvorix.fcframework.utils.SplashHelper;
import com.evvorix.host.AppHost;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.lastdlib.gms.GcmActivity;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.cashback.model.CashbackModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Cashback jobs CB1-CB7: offers cb1 (1 euro), cb2 (amount up to 5 euro), cb3 (expired). */
@RunWith(RobolectricTestRunner.class)
public class CashbackJobsTest {

    /**
     * The demo user, its stored IBAN, a replacement IBAN and an account-holder name used on the
     * IBAN screen.
     */
    private static final String DEMO = "demo@example.com", DEMO_IBAN = "NL91ABNA0417164300", NEW_IBAN = "NL20INGB0001234567", LEX = "L. van Dijk";

    private final AppHost host = new AppHost();
    /**
     * The application context is taken once, when the test instance is built.
     */
    private final Context app = AppHost.app();

    @Before
    public void newProcess() {
        // Each test starts from a fresh process, so no login or first-run flag carries over.
        AppHost.freshProcess();
    }

    @Test
    public void cb1_browseOffersFromTheMenu() {
        // Marks the cashback intro as already seen, so the list opens without it.
        SplashHelper.writeCashbackFirstRunDoneSharedPref(app);
        host.launch(HomeActivity.class);
        host.waitFor(OnboardingActivity.class, 5000).findViewById(R.id.std_learn_skip_button).performClick();
        HomeActivity home = host.waitFor(HomeActivity.class, 5000);
        // The menu badge counts the two offers still available; viewing the list clears it to 0.
        assertTrue(host.runUntil(() -> MenuCountItemHelper.getCount(app, MenuCountItemHelper.CASHBACK) == 2, 10000));
        ListView drawer = home.findViewById(R.id.std_left_drawer);
        // Walks the drawer entries from index 1 and clicks the one labelled "Cashback".
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            if ("Cashback".equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(null, i, 0);
            }
        }
        // The drawer click only schedules the fragment; executing pending transactions puts it in
        // content_frame now.
        home.getSupportFragmentManager().executePendingTransactions();
        CashbackListFragment list = (CashbackListFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView rows = loaded(list);
        assertEquals("[1 euro terug op een pak sap Beschikbaar, Geld terug op je smoothie Beschikbaar, Wintercashback Verlopen]",
                labels(rows).toString());
        assertEquals(0, MenuCountItemHelper.getCount(app, MenuCountItemHelper.CASHBACK));

        // The expired row starts nothing; the first row starts the detail screen with cashbackId
        // cb1.
        assertNull(tap(rows, 2));
        Intent detail = tap(rows, 0);
        assertEquals(CashbackDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("cb1", detail.getStringExtra("cashbackId"));
    }

    @Test
    public void cb1_listShowsEveryStateAndOpensOnlyAvailableOffers() {
        SplashHelper.writeCashbackFirstRunDoneSharedPref(app);
        assertEquals("", host.login(DEMO, "Welkom123"));
        // A participation for cb1 is stored with a null value, and cb2's count is set to 500, so
        // both change their state labels.
        AppHost.<Map<String, Map<String, Object>>>backendState("participations")
                .computeIfAbsent(accountId(), k -> new HashMap<>()).put("cb1", null);
        AppHost.<Map<String, Integer>>backendState("cashbackCount").put("cb2", 500);

        CashbackListFragment list = list();
        RecyclerView rows = loaded(list);
        assertEquals("[1 euro terug op een pak sap Meegedaan, Geld terug op je smoothie Uitverkocht, Wintercashback Verlopen]",
                labels(rows).toString());
        for (int i = 0; i < 3; i++) {
            // None of the three rows opens a screen in these states.
            assertNull(tap(rows, i));
        }

        ArrayList<CashbackModel> offers = new ArrayList<>();
        // A paused offer gets the same label as the second offer above and does not open either.
        offers.add(new CashbackModel("cb9", "cb9", "Zomeractie", "", false, "android", "", "paused", new Date(),
                "fixedAmount", 100, "", "", ""));
        // Replaces the adapter's data directly, without a request.
        list.mAdapter.setRenewData(offers);
        assertEquals("[Zomeractie Uitverkocht]", labels(rows).toString());
        assertNull(tap(rows, 0));
    }

    @Test
    public void cb2_introShowsUntilClosedAndAgainFromTheInfoIcon() {
        host.launch(OnboardingActivity.class).findViewById(R.id.std_learn_skip_button).performClick();
        link(null, CashbackActivity.class);
        CashbackFirstRun intro = host.waitFor(CashbackFirstRun.class, 5000);

        intro.findViewById(R.id.fc_cashback_first_run_question_button).performClick();
        HomeActivity faq = host.waitFor(HomeActivity.class, 5000);
        faq.getSupportFragmentManager().executePendingTransactions();
        assertEquals("FaqListFragment",
                faq.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass().getSimpleName());
        assertFalse(SplashHelper.CashbackFirstRunDone(app));

        shadowOf(intro).clickMenuItem(R.id.fc_cashback_run_exit);
        assertTrue(intro.isFinishing());
        assertTrue(SplashHelper.CashbackFirstRunDone(app));

        CashbackActivity again = link(null, CashbackActivity.class);
        host.settle();
        assertSame(again, host.front());
        shadowOf(again).clickMenuItem(R.id.action_assortment_info);
        assertNotNull(host.waitFor(CashbackFirstRun.class, 5000));
    }

    @Test
    public void cb3_openOfferFromLinkShowsTermsAndOpensTermsLink() {
        CashbackDetailActivity detail = detail("cb1");
        // The offer's end date is 30 days of milliseconds after the backend's start time t0.
        long offline = AppHost.<Long>backendState("t0") + 30 * 86400000L;
        assertEquals("Koop een pak sap, voer de code van de kassabon in en krijg 1 euro terug op je rekening.",
                text(detail, R.id.la_cashback_detail_activity_description));
        assertEquals("Maximaal 1 keer per persoon. Zolang de voorraad strekt.",
                text(detail, R.id.la_cashback_detail_activity_terms).trim());
        // The date is formatted "dd MMM yyyy" in the default locale, as the screen shows it.
        assertEquals("Actie loopt t/m " + new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(offline)),
                text(detail, R.id.la_cashback_detail_activity_terms_date));

        detail.findViewById(R.id.la_cashback_detail_activity_external_terms).performClick();
        host.settle();
        // host.outside holds intents that leave the app; the last one is the terms link opened for
        // viewing.
        Intent terms = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://localhost:8089/api/v1/terms", terms.getDataString());
    }

    @Test
    public void cb4_codeLengthLoginAndServerStates() {
        CashbackDetailActivity detail = detail("cb1");
        View button = detail.findViewById(R.id.la_cashback_detail_activity_code_submit_button);
        // Lengths 5, 6, 32 and 33: the submit button is enabled only from 6 through 32 characters.
        String[] codes = {"ABCDE", "ABCDEF", "A".repeat(32), "A".repeat(33)};
        boolean[] enabled = {false, true, true, false};
        for (int i = 0; i < codes.length; i++) {
            field(detail, R.id.la_cash_back_detail_activity_input_layout).setText(codes[i]);
            assertEquals(codes[i], enabled[i], button.isEnabled());
        }
        // Submitting while logged out opens the login screen instead.
        submit(detail, "CB1AAAA1");
        assertNotNull(host.waitFor(RegisterActivity.class, 5000));

        assertEquals("", host.login(DEMO, "Welkom123"));
        submit(detail, "ZZZZZZ");
        // dialogTexts() returns the dialog's first two texts, its title and message.
        assertEquals("[Ongeldige code, Deze spaarcode is niet geldig.]", dialogTexts());
        AppHost.dialog().findViewById(R.id.la_custom_dialog_positive_button).performClick();
        // Dismissing the error re-enables the submit button.
        assertTrue(button.isEnabled());
        submit(detail, "CB2BBBB1");
        assertEquals("[Verkeerde actie, Deze code hoort bij een andere actie.]", dialogTexts());
        AppHost.dialog().findViewById(R.id.la_custom_dialog_positive_button).performClick();
        submit(detail, "SAP12345");
        // A code that exists only as a points code is refused but reports the 100,00 points saved.
        assertEquals("[Ongeldige code, Deze spaarcode is niet geldig.\nJe hebt wel 100,00 punten gespaard.]", dialogTexts());
    }

    @Test
    public void cashbackStateResultGivesEveryServerStateATitleAndMessage() {
        CashbackStateResult states = new CashbackStateResult(app);
        String[] all = {"Participated", "CashbackExpired", "CashbackLimitReached", "CodeUsed", "NoCashbackCode",
                "CodeError", "AccountBlocked", "CashbackMismatch", "FatalError", "CodeInvalid", "CodeExpired",
                "CodeUsedBySelf", "CodeUsedByOthers", "DailyLimitReached", "PortalMismatch", "TemporarilyBlocked",
                "PermanentlyBlocked", "CodeReserved"};
        Map<String, String> messages = new HashMap<>();
        for (String state : all) {
            assertNotNull(state, states.getStateResult(state).title);
            assertNull(state, messages.put(states.getStateResult(state).message, state));
        }
        assertNull(states.getStateResult("participated").title);
        assertNull(states.getStateResult("Paused").title);
    }

    @Test
    public void cb4_cb7_submitCodeTakePartWithTheStoredIbanAndSeeTheResult() {
        SplashHelper.writeCashbackFirstRunDoneSharedPref(app);
        assertEquals("", host.login(DEMO, "Welkom123"));
        submit(detail("cb1"), "CB1AAAA1");
        // With an IBAN on file the screen shows it as labels and hides the number input.
        CashbackDetailIBANActivity iban = ibanScreen();
        assertEquals("Naam: D. Jansen", text(iban, R.id.la_cashback_iban_activity_accountholder_label));
        assertEquals("IBAN: NL 91 ABNA 0417164300", text(iban, R.id.la_cashback_iban_activity_accountnumber_label));
        assertEquals(View.GONE, iban.findViewById(R.id.la_cashback_iban_activity_accountnumber).getVisibility());

        iban.findViewById(R.id.la_cashback_iban_activity_submit).performClick();
        CashbackCompleteActivity complete = completed();
        assertEquals("[Bedankt voor je deelname, € 1,00, Je aanvraag is ontvangen., "
                + "Het bedrag wordt overgemaakt naar rekening " + DEMO_IBAN + ".]", screen(complete));

        // A second code for the same offer: the participation is refused and its state shown in place.
        Intent second = new Intent(complete.getIntent()).putExtra(CashbackCompleteActivity.CASHBACK_CODE_TAG, "CB1AAAA2");
        host.launch(CashbackCompleteActivity.class, second);
        assertEquals("[Al meegedaan, Je hebt al meegedaan aan deze actie.]", screen(completed()));

        // Row 0 of a freshly loaded list now carries the participated label.
        assertEquals("1 euro terug op een pak sap Meegedaan", labels(loaded(list())).get(0));
    }

    @Test
    public void cb5_cb6_enterAmountChangeTheIbanAndTakePart() {
        assertEquals("", host.login(DEMO, "Welkom123"));
        submit(detail("cb2"), "CB2BBBB1");
        CashbackDetailAmountActivity amount = host.waitFor(CashbackDetailAmountActivity.class, 5000);
        field(amount, R.id.la_cash_back_detail_activity_input_layout).setText("3");
        // Euro 3 with cents field "5" comes out as € 3,50 on the completion screen.
        field(amount, R.id.la_cash_back_detail_amount_activity_cent_input_layout).setText("5");
        amount.findViewById(R.id.la_cashback_detail_amount_activity_submit_button).performClick();

        CashbackDetailIBANActivity iban = ibanScreen();
        // The edit button fills the inputs with the stored holder and the formatted IBAN, which is
        // then replaced.
        iban.findViewById(R.id.la_cashback_iban_activity_submit_edit).performClick();
        assertEquals("D. Jansen", field(iban, R.id.la_cashback_iban_activity_accountholder).getText().toString());
        assertEquals("NL 91 ABNA 0417164300", field(iban, R.id.la_cashback_iban_activity_accountnumber).getText().toString());
        field(iban, R.id.la_cashback_iban_activity_accountnumber).setText(NEW_IBAN);
        iban.findViewById(R.id.la_cashback_iban_activity_submit).performClick();

        CashbackCompleteActivity complete = completed();
        assertEquals("[Bedankt voor je deelname, € 3,50, Je aanvraag is ontvangen., "
                + "Het bedrag wordt overgemaakt naar rekening " + NEW_IBAN + ".]", screen(complete));
        // The backend stores the new IBAN under this account's id.
        assertTrue(AppHost.<Map<String, Object>>backendState("ibans").get(accountId()).toString().contains(NEW_IBAN));
    }

    @Test
    public void cb5_amountRulesEuroRequiredCommaMovesOnAndTooMuchIsRefused() {
        assertEquals("", host.login(DEMO, "Welkom123"));
        submit(detail("cb2"), "CB2BBBB1");
        CashbackDetailAmountActivity amount = host.waitFor(CashbackDetailAmountActivity.class, 5000);
        View submit = amount.findViewById(R.id.la_cashback_detail_amount_activity_submit_button);
        TextView cent = field(amount, R.id.la_cash_back_detail_amount_activity_cent_input_layout);

        submit.performClick();
        // An empty submit gives the euro error; the cents field starts as "00".
        assertEquals("Vul een geldig bedrag in", error(amount, R.id.la_cash_back_detail_activity_input_layout));
        assertEquals("00", cent.getText().toString());

        TextView euro = field(amount, R.id.la_cash_back_detail_activity_input_layout);
        // The comma is removed and focus jumps to the cents field.
        euro.setText("7,");
        assertEquals("7", euro.getText().toString());
        assertTrue(cent.isFocused());
        submit.performClick();
        // Seven euro on an offer of at most five brings up a confirm dialog, and the IBAN screen
        // does not open within 100 ms.
        assertEquals("[Bedrag bevestigen, Klopt het ingevulde bedrag?]", dialogTexts());
        assertNull(host.waitFor(CashbackDetailIBANActivity.class, 100));
    }

    @Test
    public void cb6_ibanAndNameChecksAndServerRefusals() {
        assertEquals("", host.login("legacy@example.com", "Oud-wachtwoord1"));
        submit(detail("cb1"), "CB1AAAA1");
        CashbackDetailIBANActivity iban = ibanScreen();
        // The legacy account has no IBAN on file, so the number input starts empty.
        assertEquals("", field(iban, R.id.la_cashback_iban_activity_accountnumber).getText().toString());

        // An IBAN differing from a valid one in its last digit fails the local check.
        enterIban(iban, LEX, "NL91ABNA0417164301");
        assertEquals("Vul een geldig IBAN-nummer in", error(iban, R.id.la_cashback_iban_activity_accountnumber));
        // A holder name of digits only fails the name check.
        enterIban(iban, "123", NEW_IBAN);
        assertEquals("Vul de naam van de rekeninghouder in", error(iban, R.id.la_cashback_iban_activity_accountholder));
        // A foreign IBAN and the IBAN already used by the demo account pass the local checks but
        // are refused by the server with a toast.
        enterIban(iban, LEX, "DE89370400440532013000");
        toast("geen geldig IBAN nummer");
        enterIban(iban, LEX, DEMO_IBAN);
        toast("dit IBAN nummer is al gebruikt");
        enterIban(iban, LEX, NEW_IBAN);
        completed();

        // Back on the IBAN screen, a second change within 10 s is refused.
        CashbackDetailIBANActivity again = host.launch(CashbackDetailIBANActivity.class, iban.getIntent());
        // Reopening the IBAN screen waits for its edit button to show, since the IBAN now on file
        // is displayed.
        assertTrue(host.runUntil(() -> again.findViewById(R.id.la_cashback_iban_activity_submit_edit).getVisibility() == View.VISIBLE, 10000));
        again.findViewById(R.id.la_cashback_iban_activity_submit_edit).performClick();
        // A second change soon after the first is refused by the server with a toast.
        enterIban(again, LEX, "NL02ABNA0123456789");
        toast("tevaak IBAN gewijzigd, probeer het later nogmaals.");
    }

    // ------------------------------------------------------------------ the user's hands

    private void toast(String text) {
        assertTrue(host.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    private String accountId() {
        // Maps the current auth token to its account id through the backend's token map.
        return AppHost.<Map<String, String>>backendState("tokens").get(SXAuth.getAuthToken(app));
    }

    /** A tapped push message's "cashback" link, routed by GcmActivity. */
    private <T extends Activity> T link(String id, Class<T> opens) {
        // The "ilt" extra selects the cashback route and "il" carries the offer id; null leads to
        // the list.
        host.launch(GcmActivity.class, new Intent(app, GcmActivity.class).putExtra("ilt", "cashback").putExtra("il", id));
        return host.waitFor(opens, 5000);
    }

    private CashbackDetailActivity detail(String id) {
        CashbackDetailActivity detail = link(id, CashbackDetailActivity.class);
        // mCashback is set once the offer has loaded, so texts read after this are filled.
        assertTrue(host.runUntil(() -> detail.mCashback != null, 10000));
        return detail;
    }

    private void submit(CashbackDetailActivity detail, String code) {
        field(detail, R.id.la_cash_back_detail_activity_input_layout).setText(code);
        detail.findViewById(R.id.la_cashback_detail_activity_code_submit_button).performClick();
    }

    private CashbackDetailIBANActivity ibanScreen() {
        CashbackDetailIBANActivity iban = host.waitFor(CashbackDetailIBANActivity.class, 5000);
        // The content view turns visible once the IBAN data has loaded.
        assertTrue(host.runUntil(() -> iban.mContentView.getVisibility() == View.VISIBLE, 10000));
        return iban;
    }

    private void enterIban(CashbackDetailIBANActivity iban, String name, String number) {
        field(iban, R.id.la_cashback_iban_activity_accountholder).setText(name);
        field(iban, R.id.la_cashback_iban_activity_accountnumber).setText(number);
        iban.findViewById(R.id.la_cashback_iban_activity_submit).performClick();
    }

    private CashbackCompleteActivity completed() {
        CashbackCompleteActivity complete = host.waitFor(CashbackCompleteActivity.class, 5000);
        // The progress view is GONE once the participation request has answered.
        assertTrue(host.runUntil(() -> complete.findViewById(R.id.la_cashback_complete_activity_progress).getVisibility() == View.GONE, 10000));
        return complete;
    }

    private CashbackListFragment list() {
        // The list lives in a fragment found by its tag in CashbackActivity.
        return (CashbackListFragment) link(null, CashbackActivity.class).getSupportFragmentManager()
                .findFragmentByTag(CashbackActivity.CASHBACK_FRAGMENT_TAG);
    }

    private RecyclerView loaded(CashbackListFragment list) {
        // Waits until the recycler is shown and has rows, so labels() and tap() have something to
        // read.
        assertTrue(host.runUntil(() -> list.mRecycler.getVisibility() == View.VISIBLE && list.mAdapter.getItemCount() > 0, 10000));
        return list.mRecycler;
    }

    /** Each row as the user reads it: title and state label. */
    private List<String> labels(RecyclerView rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = row(rows, i);
            out.add(text(row, R.id.la_cashback_list_fragment_item_title) + " " + text(row, R.id.la_cashback_list_fragment_image_label));
        }
        return out;
    }

    private View row(RecyclerView rows, int position) {
        rows.scrollToPosition(position);
        // RecyclerView binds only rows in view, so it scrolls first and waits for layout before
        // taking the holder.
        assertTrue(host.runUntil(() -> !rows.isLayoutRequested() && rows.findViewHolderForAdapterPosition(position) != null, 10000));
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a row; the screen it starts, or null. */
    private Intent tap(RecyclerView rows, int position) {
        row(rows, position).performClick();
        // The next started activity, or null if the tap started none.
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    private static TextView field(Activity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getEditText();
    }

    private static String error(Activity activity, int layoutId) {
        // String.valueOf turns no error into the text "null".
        return String.valueOf(((TextInputLayout) activity.findViewById(layoutId)).getError());
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The complete screen's title, price, message and IBAN line, as far as shown. */
    private static String screen(CashbackCompleteActivity complete) {
        View texts = (View) complete.findViewById(R.id.la_cashback_complete_activity_title).getParent();
        // Non-breaking spaces in the amount are replaced, so "€ 1,00" compares with a plain space.
        return AppHost.texts(texts).toString().replace('\u00a0', ' ');
    }

    private String dialogTexts() {
        assertTrue(host.runUntil(() -> AppHost.dialog() != null, 10000));
        // Waits for a dialog and keeps only its first two texts, its title and message.
        return AppHost.texts(AppHost.dialog().getWindow().getDecorView()).subList(0, 2).toString();
    }
}
