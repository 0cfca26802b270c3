/*
 * Robolectric tests drive the coupon screens through an in-process host against a backend
 * replacement, checking list layout, login prompts, paging, favourites, code display and the
 * page-turn countdown. JUnit 4 builds a new instance for each test method, so the constructor's
 * AppHost.freshProcess runs before every test. Most tests start from openCoupons, which opens the
 * drawer section and waits for the list to finish loading. The other helpers read the list back as
 * a string of view types, find and lay out a coupon's row, and read favourites back from the
 * server. Every wait is a host.runUntil with a timeout, not a fixed sleep.
 */
package com.evvorix.loyaltyapp.coupons;

import static com.evvorix.loyaltyapp.coupons.MemberSteps.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evvorix.backend.BackendServer;
import com.evvorix.host.AppHost;
import com.evvorix.lastdlib.PageTurnLayout;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.saverbook.SaverBookDetailActivity;
import com.evvorix.loyaltyapp.saverbook.SaverBookModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * Coupons (jobs C1-C6), reached from the drawer's coupon section, against the backend replacement.
 * List rows by view type: 0 header, 1 coupon, 2 expired coupon, 3 saver-book reward, 5 login, 6 feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponJobsTest {

    private final AppHost host = new AppHost();
    /**
     * Field initializers run before the constructor body, so this context is taken before
     * freshProcess runs; it is what the static CouponController calls receive.
     */
    private final Context app = AppHost.app();

    public CouponJobsTest() {
        AppHost.freshProcess();
    }

    @Test
    public void browseCouponsShowsOwnAndGenericCouponsAndTheRewardRow() {
        logIn(host);
        fillStampCard(host);
        CouponListFragment list = list(openCoupons());

        // Expected order: header, reward row, own coupon, header, two generic coupons, expired
        // coupon, so position 2 holds the member's own coupon.
        assertEquals("[0, 3, 1, 0, 1, 1, 2]", types(list));
        assertEquals("unique", coupon(list, 2).type);
        List<String> screen = AppHost.texts(list.getActivity().getWindow().getDecorView());
        assertTrue(screen.contains("Je hebt een beloning uit Spaar voor een karaf klaarstaan."));
        assertTrue(screen.contains("Welkomstcadeau: gratis pak sap"));

        // findViewById returns the first match in the tree, here the reward row's button.
        list.getView().findViewById(R.id.la_coupon_list_item_unclaimed_button).performClick();
        SaverBookDetailActivity detail = host.waitFor(SaverBookDetailActivity.class, 5000);
        // The detail screen receives the saver book as a parcelable under the "SaverBookTag" key.
        assertEquals("s1", ((SaverBookModel) detail.getIntent().getParcelableExtra("SaverBookTag")).id);
    }

    @Test
    public void loggedOutTheListTheFavouritesTabAndTheHeartAskToLogIn() {
        CouponListFragment list = list(openCoupons());
        // Logged out, a login row (type 5) takes the place of the own-coupon rows seen in the
        // first test.
        assertEquals("[0, 5, 0, 1, 1, 2]", types(list));
        assertTrue(AppHost.texts(list.getActivity().getWindow().getDecorView())
                .contains("Log in om je favoriete coupons te zien."));
        list.getView().findViewById(R.id.la_coupon_list_item_login_button).performClick();
        // Robolectric's shadow application keeps started intents, so the login button's navigation
        // is read without running RegisterActivity.
        assertEquals(RegisterActivity.class.getName(),
                Shadows.shadowOf(AppHost.app()).getNextStartedActivity().getComponent().getClassName());

        // Logged out, the heart opens a dialog instead of favouriting; the last assert checks that
        // nothing was stored locally.
        row(list, "k1").mFavorite.performClick();
        host.settle();
        assertTrue(AppHost.texts(AppHost.dialog().getWindow().getDecorView())
                .contains("Log in om deze coupon te gebruiken."));
        AppHost.dialog().findViewById(R.id.la_custom_dialog_positive_button).performClick();
        assertNotNull(host.waitFor(RegisterActivity.class, 5000));
        assertFalse(CouponController.isFavorite(app, "k1"));
    }

    @Test
    public void pagesFollowTheLastCursorUntilItIsEmpty() {
        CouponController controller = new CouponController(app);
        List<String> seen = new ArrayList<>();
        // "-" is a sentinel distinct from null because a null cursor marks the last page; the
        // one-element array lets the anonymous listener write to it.
        String[] cursor = {"-"};
        CouponController.CouponControllerListener listener = new CouponController.CouponControllerListener() {
            public void onCompleted(ArrayList<CouponModel> coupons, String last) {
                for (CouponModel c : coupons) {
                    seen.add(c.id + ":" + c.state);
                }
                cursor[0] = last;
            }

            public void onFailed(String message) {
                fail(message);
            }
        };
        controller.getCoupons(listener, "generic", 2, null);
        host.runUntil(() -> !"-".equals(cursor[0]), 5000);
        // With a page size of 2 the first call returns k1 and k2, so the cursor is the last id,
        // k2.
        assertEquals("k2", cursor[0]);
        // Passing k2 fetches the rest, k3 only, after which the returned cursor becomes null.
        controller.getCoupons(listener, "generic", 2, cursor[0]);
        host.runUntil(() -> cursor[0] == null, 5000);
        assertEquals("[k1:available, k2:available, k3:expired]", seen.toString());
        // After both pages the new-coupons count equals the three coupons seen.
        assertEquals(3, CouponController.getNewCouponsCount(app));
    }

    @Test
    public void favouriteFromTheListAndUnfavouriteInTheFavouritesTab() {
        logIn(host);
        CouponFragment coupons = openCoupons();
        row(list(coupons), "k1").mFavorite.performClick();
        host.runUntil(() -> CouponController.isFavorite(app, "k1"), 5000);
        // The favourites tab label carries the count, so it changes from the local favourite flag.
        assertEquals("Favorieten (1)", coupons.mTabLayout.getTabAt(1).getText().toString());
        assertEquals("[k1]", serverFavourites());
        host.returnTo(coupons.getActivity()); // back on the screen, the tabs are made again
        // Waiting for the content layout ensures the rebuilt tabs exist before their label is
        // read.
        host.runUntil(() -> coupons.mContentLayout.getVisibility() == View.VISIBLE, 5000);
        assertEquals("Favorieten (1)", coupons.mTabLayout.getTabAt(1).getText().toString());

        coupons.mViewPager.setCurrentItem(1);
        // settle lets the pager create the favourites child fragment before child() searches for
        // it.
        host.settle();
        CouponFavoriteListFragment favourites = (CouponFavoriteListFragment) child(coupons, CouponFavoriteListFragment.class);
        assertEquals("k1", favourites.mFavoriteCouponList.get(0).id);
        ((CouponListBaseFragment.ViewHolderCoupon) favourites.mRecyclerView.findViewHolderForAdapterPosition(0))
                .mFavorite.performClick();
        host.runUntil(() -> !CouponController.isFavorite(app, "k1"), 5000);
        // settle lets the tab label and the favourites list update after the local flag clears.
        host.settle();

        assertEquals("Favorieten (0)", coupons.mTabLayout.getTabAt(1).getText().toString());
        assertEquals(0, favourites.mFavoriteCouponList.size());
        assertEquals("[]", serverFavourites());
    }

    @Test
    public void aDirectCouponShowsItsCodeAsText() {
        logIn(host);
        // k2 is a direct coupon: its code is plain text, with no barcode image and no page-turn
        // area.
        row(list(openCoupons()), "k2").itemView.performClick();
        CouponDetailActivity detail = host.waitFor(CouponDetailActivity.class, 5000);
        host.settle();

        TextView code = detail.findViewById(R.id.la_coupon_detail_barcode_text);
        assertEquals("EVXHALF2", code.getText().toString());
        assertEquals(View.VISIBLE, code.getVisibility());
        assertNull(((android.widget.ImageView) detail.findViewById(R.id.la_coupon_detail_barcode_image)).getDrawable());
        assertEquals(View.GONE, detail.findViewById(R.id.la_coupon_detail_curl_layout).getVisibility());
    }

    @Test
    public void aDirectCouponOpenedLoggedOutFetchesItsCodeOnceLoggedIn() {
        row(list(openCoupons()), "k2").itemView.performClick();
        CouponDetailActivity detail = host.waitFor(CouponDetailActivity.class, 5000);
        TextView code = detail.findViewById(R.id.la_coupon_detail_barcode_text);
        // Logged out, the code text is hidden and the login button takes its place.
        assertEquals(View.GONE, code.getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.la_coupon_detail_login_button).getVisibility());

        logIn(host); // as from the screen's login button, then back to this screen
        host.returnTo(detail);
        host.runUntil(() -> code.getText().length() > 0, 5000);
        assertEquals("EVXHALF2", code.getText().toString());
        assertEquals(View.VISIBLE, code.getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.la_coupon_detail_login_button).getVisibility());
    }

    @Test
    public void turningTheOneTimeCouponUsesItShowsTheCodeAndDropsTheFavourite() {
        logIn(host);
        CouponListFragment list = list(openCoupons());
        // Favouriting first lets the last assert show that using the coupon removes it from the
        // server's favourites.
        row(list, "k1").mFavorite.performClick();
        host.runUntil(() -> CouponController.isFavorite(app, "k1"), 5000);
        row(list, "k1").itemView.performClick();
        CouponDetailActivity detail = host.waitFor(CouponDetailActivity.class, 5000);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.la_coupon_detail_curl_layout).getVisibility());

        // The page turns on a touch gesture, so a click is not enough.
        tap(detail.findViewById(R.id.la_coupon_detail_curl_page_turn_layout));
        host.runUntil(() -> text(detail, R.id.la_coupon_detail_curl_page_2_line_2).length() > 0, 5000);
        assertEquals("8712345000017", text(detail, R.id.la_coupon_detail_curl_page_2_line_2));
        // The countdown may already have ticked, so both 5:xx and 4:xx are accepted.
        assertTrue(text(detail, R.id.la_coupon_detail_curl_page_2_line_1).matches("Nog [45]:\\d\\d geldig"));
        assertEquals("[]", serverFavourites());
    }

    @Test
    public void aRefusedTurnFallsBackAndTheCountdownClosesTheScreenAtZero() {
        logIn(host);
        row(list(openCoupons()), "k1").itemView.performClick();
        CouponDetailActivity detail = host.waitFor(CouponDetailActivity.class, 5000);
        PageTurnLayout page = detail.findViewById(R.id.la_coupon_detail_curl_page_turn_layout);
        BackendServer.yearLater(); // k1 has expired meanwhile: the server refuses to open it
        tap(page);
        host.runUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        // The first page stays visible and the second stays hidden, so the refused turn did not
        // open the coupon.
        assertEquals(View.VISIBLE, page.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, page.getChildAt(1).getVisibility());

        // An opened coupon with one second left (the server gives minutes).
        CouponModel opened = detail.mCoupon;
        // A value of 1 is rendered as 0:01 below, one step before zero.
        opened.codeRemainingTime = 1;
        detail.onCouponUsed(opened);
        // idle lets the posted label update run before the text is read.
        host.idle();
        assertEquals("Nog 0:01 geldig", text(detail, R.id.la_coupon_detail_curl_page_2_line_1));
        // The countdown reaching zero must finish the activity; ten seconds leaves room past the
        // single remaining second.
        assertTrue(host.runUntil(detail::isFinishing, 10000));
    }

    @Test
    public void anExpiredOwnCouponCanBeDeletedFromTheList() {
        // Moving a year on before logging in makes every coupon expired, giving [0, 2, 0, 2, 2,
        // 2].
        BackendServer.yearLater();
        logIn(host);
        CouponListFragment list = list(openCoupons());
        assertEquals("[0, 2, 0, 2, 2, 2]", types(list));
        // k3 is among the generic coupons paged above, and its expired row offers no remove
        // button.
        assertEquals(View.GONE, row(list, "k3").mRemoveButton.getVisibility());

        // Position 1 is the member's own expired coupon, whose row does offer removal.
        row(list, coupon(list, 1).id).mRemoveButton.performClick();
        // Removal drops the row locally, shrinking the list from six items to five.
        host.runUntil(() -> list.mViewItems.size() == 5, 5000);
        assertEquals("[0, 0, 2, 2, 2]", types(list));
        list.loadData();
        host.runUntil(() -> list.mLoadingState == CouponListFragment.LOADING_COMPLETED, 5000);
        // After a reload the empty own section shows a feedback row (type 6).
        assertEquals("[0, 6, 0, 2, 2, 2]", types(list));
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the drawer's coupon section and waits until the list has loaded. */
    private CouponFragment openCoupons() {
        CouponFragment coupons = (CouponFragment) openSection(host, "Coupons").getSupportFragmentManager()
                .findFragmentByTag("menu_item_coupons");
        // The child list fragment may not be attached yet, so null is checked before its loading
        // state.
        host.runUntil(() -> list(coupons) != null && list(coupons).mLoadingState == CouponListFragment.LOADING_COMPLETED, 10000);
        host.settle();
        return coupons;
    }

    private static CouponListFragment list(CouponFragment coupons) {
        return (CouponListFragment) child(coupons, CouponListFragment.class);
    }

    /**
     * Returns the first child fragment of the given class, or null when none is attached.
     */
    private static Fragment child(CouponFragment parent, Class<?> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Rendering the view types as a list string lets each test compare the whole layout in one
     * assert.
     */
    private static String types(CouponListFragment list) {
        List<Integer> types = new ArrayList<>();
        for (CouponListFragment.ViewItem item : list.mViewItems) {
            types.add(item.mViewType);
        }
        return types.toString();
    }

    /**
     * Returns null for headers and other non-coupon rows, which row() relies on to skip them.
     */
    private static CouponModel coupon(CouponListFragment list, int position) {
        CouponListFragment.ViewItem item = list.mViewItems.get(position);
        return item instanceof CouponListFragment.CouponViewItem ? ((CouponListFragment.CouponViewItem) item).mCoupon
                : item instanceof CouponListFragment.CouponExpiredViewItem
                ? ((CouponListFragment.CouponExpiredViewItem) item).mCoupon : null;
    }

    /** The laid-out row of a coupon in the list. */
    private CouponListBaseFragment.ViewHolderCoupon row(CouponListFragment list, String id) {
        for (int i = 0; i < list.mViewItems.size(); i++) {
            if (coupon(list, i) != null && coupon(list, i).id.equals(id)) {
                // RecyclerView only has view holders for laid-out positions, so the row is
                // scrolled into view and laid out before lookup.
                list.mRecyclerView.scrollToPosition(i);
                host.settle();
                return (CouponListBaseFragment.ViewHolderCoupon) list.mRecyclerView.findViewHolderForAdapterPosition(i);
            }
        }
        // Failing with the id names the missing coupon in the test output.
        throw new AssertionError("no row for " + id);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tap(View view) {
        // A down at (10, 10) followed 10 ms later by an up at the same point forms a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The favourites the server holds, read back with the app's own call. */
    private String serverFavourites() {
        List<String> out = new ArrayList<>();
        // The array lets the anonymous listener set the flag; the assert below fails if the reply
        // takes more than five seconds.
        boolean[] done = {false};
        new CouponController(app).getFavouriteCoupons(new CouponController.GetFavouriteListener() {
            public void onCompleted(ArrayList<String> ids) {
                out.addAll(ids);
                done[0] = true;
            }

            public void onFailed(String message) {
                fail(message);
            }
        });
        assertTrue(host.runUntil(() -> done[0], 5000));
        return out.toString();
    }
}
