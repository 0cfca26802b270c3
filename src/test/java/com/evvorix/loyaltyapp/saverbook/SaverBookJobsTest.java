/*
 * Drives the stamp-card screens end to end under Robolectric: each test starts a fresh app process
 * through AppHost, may log in through MemberSteps, opens the drawer's stamp-card section on Home,
 * and checks the list, the detail page, claiming, removal and the info page. The helpers open,
 * books and row share one AppHost and wait on its run loop, so the fragment's fields are read only
 * once its progress bar is hidden or its rows have settled. books turns the fragment's loaded list
 * into one string of titles and stamp counts, the form most assertions compare.
 */
package com.evvorix.loyaltyapp.saverbook;

import static com.evvorix.loyaltyapp.coupons.MemberSteps.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.host.AppHost;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.coupons.CouponDetailActivity;
import com.evvorix.loyaltyapp.customercard.CustomerCardController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Stamp cards (jobs SB1-SB5), from the drawer's saver-book section, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SaverBookJobsTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own AppHost and
     * no launched screen or pending wait carries over.
     */
    private final AppHost host = new AppHost();
    private final Context app = AppHost.app();

    public SaverBookJobsTest() {
        // Called from the constructor, so the process reset happens once per test, before any test
        // method body runs.
        AppHost.freshProcess();
    }

    @Test
    public void loggedOutMyStampCardsComeByTheCustomerCard() {
        HomeActivity home = host.launch(HomeActivity.class);
        // A logged-out user gets a customer card from the app; waiting for it first means the list
        // is requested for that card, which the backend state is checked for below.
        host.runUntil(() -> CustomerCardController.hasCustomerCard(app), 5000);
        SaverBookFragment list = open(home);

        // Every card shows 0 stamps for the customer card, unlike the 7/10 the logged-in account
        // has in the next test.
        assertEquals("[Spaar voor een karaf 0/10, Zomerspaarkaart 0/5, Voorjaarsspaarkaart 0/6]", books(list));
        assertEquals(View.INVISIBLE, list.mLoginView.getVisibility());
        // The backend keeps book states keyed by owner; a key of "C:" plus the card number shows
        // the list was fetched for the customer card.
        Map<String, ?> owners = AppHost.backendState("bookStates");
        assertTrue(owners.containsKey("C:" + CustomerCardController.getCustomerCard(app)));
    }

    @Test
    public void myStampCardsAndOneCardOpened() {
        logIn(host);
        SaverBookFragment list = open(host.launch(HomeActivity.class));
        assertEquals("[Spaar voor een karaf 7/10, Zomerspaarkaart 0/5, Voorjaarsspaarkaart 0/6]", books(list));
        // Row 0 is the 7-of-10 card: one stamp view per needed stamp gives 10 children, and there
        // is no claim button while it is not full.
        SaverBookFragment.ViewHolder card = row(list, 0);
        assertEquals(10, card.stampsView.getChildCount());
        assertEquals(View.GONE, card.claimButton.getVisibility());
        // The third row, index 2, is the card with a remove button, which removeAnEndedCard uses.
        assertEquals(View.VISIBLE, row(list, 2).removeButton.getVisibility());

        card.itemView.performClick();
        SaverBookDetailActivity detail = host.waitFor(SaverBookDetailActivity.class, 5000);
        assertEquals("Spaar voor een karaf", text(detail, R.id.la_saver_book_detail_title));
        assertEquals("7/10", text(detail, R.id.la_saver_book_detail_stamps_count));
        assertEquals(View.GONE, detail.findViewById(R.id.la_saver_book_detail_claim).getVisibility());
    }

    @Test
    public void aCardOpenedByItsLinkIsFetchedById() {
        logIn(host);
        // The link carries only the id "s2", so the detail page has no card handed to it and must
        // fetch one; the wait for a non-empty title covers that fetch.
        NavigationHelper.parseInternalLink(host.launch(HomeActivity.class), "saverbook.detail", "s2");
        SaverBookDetailActivity detail = host.waitFor(SaverBookDetailActivity.class, 5000);
        host.runUntil(() -> text(detail, R.id.la_saver_book_detail_title).length() > 0, 5000);
        assertEquals("Zomerspaarkaart", text(detail, R.id.la_saver_book_detail_title));
        assertEquals("0/5", text(detail, R.id.la_saver_book_detail_stamps_count));
    }

    @Test
    public void claimAFullCardsRewardAndGoToItsCoupon() {
        logIn(host);
        // Fills the first card before Home opens, so row 0 shows a claim button.
        fillStampCard(host);
        SaverBookFragment list = open(host.launch(HomeActivity.class));
        row(list, 0).claimButton.performClick();
        // Claiming first asks for confirmation in a dialog; only its positive button goes on to
        // the coupon.
        host.runUntil(() -> AppHost.dialog() != null, 5000);
        assertTrue(AppHost.texts(AppHost.dialog().getWindow().getDecorView()).contains("Spaarkaart vol"));
        AppHost.dialog().findViewById(R.id.la_custom_dialog_positive_button).performClick();

        CouponDetailActivity coupon = host.waitFor(CouponDetailActivity.class, 5000);
        host.settle();
        assertEquals("Spaarkaart vol: gratis karaf", text(coupon, R.id.la_coupon_detail_title));
        assertTrue(text(coupon, R.id.la_coupon_detail_barcode_text).startsWith("EVX"));
        // The same fragment instance is read again: the claimed card has left its list, leaving
        // two cards.
        assertEquals("[Zomerspaarkaart 0/5, Voorjaarsspaarkaart 0/6]", books(list));
    }

    @Test
    public void claimFromTheCardsOwnPageAndGoToItsCoupon() {
        logIn(host);
        fillStampCard(host);
        NavigationHelper.parseInternalLink(host.launch(HomeActivity.class), "saverbook.detail", "s1");
        SaverBookDetailActivity detail = host.waitFor(SaverBookDetailActivity.class, 5000);
        View claim = detail.findViewById(R.id.la_saver_book_detail_claim);
        // runUntil returns whether the condition came true in time; the claim button is shown only
        // once the fetched card is loaded as full.
        assertTrue(host.runUntil(claim::isShown, 5000));
        claim.performClick();
        host.runUntil(() -> AppHost.dialog() != null, 5000);
        AppHost.dialog().findViewById(R.id.la_custom_dialog_positive_button).performClick();
        // The page stays until the coupon is fetched: Android stops a finished page, and that
        // cancels the fetch.
        assertFalse(detail.isFinishing());

        CouponDetailActivity coupon = host.waitFor(CouponDetailActivity.class, 5000);
        host.settle();
        assertEquals("Spaarkaart vol: gratis karaf", text(coupon, R.id.la_coupon_detail_title));
        assertTrue(detail.isFinishing());
    }

    @Test
    public void removeAnEndedCard() {
        logIn(host);
        SaverBookFragment list = open(host.launch(HomeActivity.class));
        // Removal is asynchronous; waiting for the size to drop from 3 to 2 keeps books from
        // reading the list mid-update.
        row(list, 2).removeButton.performClick();
        host.runUntil(() -> list.mSaverBookList.size() == 2, 5000);
        assertEquals("[Spaar voor een karaf 7/10, Zomerspaarkaart 0/5]", books(list));
    }

    @Test
    public void theInfoPageFromTheOptionsMenu() {
        HomeActivity home = host.launch(HomeActivity.class);
        open(home);
        Shadows.shadowOf(home).clickMenuItem(R.id.menu_action_info);
        SaverBookInfoActivity info = host.waitFor(SaverBookInfoActivity.class, 5000);
        assertTrue(AppHost.texts(info.getWindow().getDecorView()).contains(info.getString(R.string.la_saverbook_info_text)));
    }

    /** Home's drawer section of the stamp cards, once loaded. */
    private SaverBookFragment open(HomeActivity home) {
        // pick selects the drawer entry by its shown label, and the fragment is then looked up by
        // its tag; the 10-second wait needs both a loaded list and a hidden progress bar.
        SaverBookFragment list = (SaverBookFragment) pick(host, home, "Spaarkaarten")
                .getSupportFragmentManager().findFragmentByTag("menu_item_saver_book");
        host.runUntil(() -> list.mSaverBookList != null && list.mProgressBar.getVisibility() != View.VISIBLE, 10000);
        return list;
    }

    private String books(SaverBookFragment list) {
        // Waits again because a claim or a removal can show the progress bar while the list
        // reloads.
        host.runUntil(() -> list.mProgressBar.getVisibility() != View.VISIBLE, 5000);
        List<String> out = new ArrayList<>();
        for (SaverBookModel book : list.mSaverBookList) {
            // Example: a book titled "Zomerspaarkaart" with 0 rewarded of 5 needed becomes
            // "Zomerspaarkaart 0/5".
            out.add(book.title + " " + book.rewardedStamps + "/" + book.stampsNeeded);
        }
        return out.toString();
    }

    private SaverBookFragment.ViewHolder row(SaverBookFragment list, int position) {
        // Scrolling and settling first makes the RecyclerView bind that row;
        // findViewHolderForAdapterPosition returns null for a position with no bound holder.
        list.mRecyclerView.scrollToPosition(position);
        host.settle();
        return (SaverBookFragment.ViewHolder) list.mRecyclerView.findViewHolderForAdapterPosition(position);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
