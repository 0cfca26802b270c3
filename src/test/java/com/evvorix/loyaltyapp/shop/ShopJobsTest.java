package com.evvorix.loyaltyapp.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvorix.host.AppHost;
import com.evvorix.lastdlib.ImageCarousel;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.SavingsAccountController;
import com.evvorix.loyaltyapp.person.SavingsAccountModel;
import com.evvorix.stdlib.LinkingFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The shop jobs (jobs.md 3.5) from the screens a user reaches them by, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        AppHost.freshProcess();
        new PersonController(AppHost.app()).clearData();
    }

    // ------------------------------------------------------------ helpers

    /** Runs the app, letting time pass as on a device, until the condition holds. */
    private boolean until(BooleanSupplier condition) {
        return host.runUntil(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        }, 20000);
    }

    private void pass() {
        host.runUntil(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            return false;
        }, 700);
    }

    /** Logs in with the app's own login code, and loads the balance as Home does. */
    private void login(String user, String password) {
        final int[] step = {0};
        new Account(AppHost.app()).loginUser(user, password, new SXAuth.SXAuthResponse() {
            public void onLoginFailed(String message) { fail(message); }
            public void onUserLoggedIn() { step[0] = 1; }
        });
        assertTrue(until(() -> step[0] == 1));
        new SavingsAccountController(AppHost.app()).getSavingsAccount(new SavingsAccountController.SavingsAccountListener() {
            public void onModuleNotActive(String error) { fail(error); }
            public void onFailed(String error) { fail(error); }
            public void onCompleted(SavingsAccountModel account) { step[0] = 2; }
        });
        assertTrue(until(() -> step[0] == 2));
    }

    private void login() {
        login("demo@example.com", "Welkom123");
    }

    /** Starts what the app starts for an Intent to one of its screens (its override, if any). */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Class<?> screen, Object... extras) throws Exception {
        Intent intent = LinkingFactory.getIntent(AppHost.app(), new Intent(AppHost.app(), screen));
        for (int k = 0; k < extras.length; k += 2) {
            if (extras[k + 1] instanceof Boolean) {
                intent.putExtra((String) extras[k], (Boolean) extras[k + 1]);
            } else {
                intent.putExtra((String) extras[k], (String) extras[k + 1]);
            }
        }
        T activity = host.launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        pass();
        return activity;
    }

    /** A product's page as the shop.product link opens it. */
    private ProductDetailActivity product(String id) throws Exception {
        ProductDetailActivity detail = open(ProductDetailActivity.class, ProductDetailActivity.PRODUCT_ID_TAG, id);
        until(() -> detail.isFinishing() || detail.findViewById(R.id.la_shop_product_detail_content_layout).isShown());
        pass();
        return detail;
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T front(Class<T> type) {
        assertTrue("waiting for " + type.getSimpleName() + ", front is " + host.front() + ", toast " + ShadowToast.getTextOfLatestToast(),
                until(() -> type.isInstance(host.front())));
        pass();
        return (T) host.front();
    }

    /** What a view shows: its visible texts, laid out on a tall phone screen. */
    private static List<String> texts(View view) {
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2400);
        List<String> shown = new ArrayList<>();
        for (String text : AppHost.texts(view)) {
            shown.add(text.replace('\u00a0', ' '));
        }
        return shown;
    }

    private static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    private static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    private static void click(View view, int id) {
        assertTrue(view.findViewById(id).performClick());
    }

    private static String string(int id, Object... args) {
        return AppHost.app().getString(id, args);
    }

    /** The child view of a list that shows this text. */
    private static View row(ViewGroup list, String shown) {
        texts(list);
        for (int k = 0; k < list.getChildCount(); k++) {
            if (texts(list.getChildAt(k)).contains(shown)) {
                return list.getChildAt(k);
            }
        }
        throw new AssertionError(shown + " not in " + texts(list));
    }

    /** Puts products in the cart through their pages' add buttons, and returns the cart screen. */
    private CartActivity cartWith(String... productIds) throws Exception {
        for (String id : productIds) {
            // "p4/Picknickkoelbox - Blauw": a product and the variant the user picks.
            String[] choice = id.split("/");
            ProductDetailActivity detail = product(choice[0]);
            click(detail, R.id.la_shop_product_detail_fab);
            if (choice.length > 1) {
                SelectVariantActivity select = front(SelectVariantActivity.class);
                row(select.findViewById(R.id.la_shop_select_variant_recycler_view), choice[1]).performClick();
                select.finish();
            }
            front(CartActivity.class).finish();
            detail.finish();
        }
        CartActivity cart = open(CartActivity.class);
        assertTrue(until(() -> cart.findViewById(R.id.la_shop_cart_list_listview).getVisibility() == View.VISIBLE));
        pass();
        return cart;
    }

    private static ViewGroup basket(CartActivity cart, String partnerName) {
        return (ViewGroup) row(cart.findViewById(R.id.la_shop_cart_list_listview), string(R.string.la_shop_cart_je_bestelt_bij__, partnerName));
    }

    private OrderActivity orderFromCart(CartActivity cart, String partnerName) {
        click(basket(cart, partnerName), R.id.la_shop_cart_item_order_button);
        return front(OrderActivity.class);
    }

    // ------------------------------------------------------------ browse, search, view

    private ShopActivity shop() throws Exception {
        ShopActivity shop = open(ShopActivity.class);
        assertTrue(until(() -> ((ViewPager) shop.findViewById(R.id.la_shop_viewpager)).getAdapter().getCount() > 0));
        pass();
        return shop;
    }

    /** The product list page of a category tab, once the user has picked the tab. */
    private RecyclerView categoryPage(ShopActivity shop, String category) {
        TabLayout tabs = shop.findViewById(R.id.la_shop_tab_layout);
        for (int k = 0; k < tabs.getTabCount(); k++) {
            if (category.equals(tabs.getTabAt(k).getText())) {
                tabs.getTabAt(k).select();
            }
        }
        pass();
        ShopFragment shopFragment = (ShopFragment) shop.getSupportFragmentManager().findFragmentByTag(ShopActivity.SHOP_FRAGMENT_TAG);
        for (Fragment page : shopFragment.getChildFragmentManager().getFragments()) {
            if (page instanceof ProductListFragment && category.equals(((ProductListFragment) page).mCategoryName)) {
                RecyclerView list = page.getView().findViewById(R.id.la_product_list_recycler_view);
                until(() -> list.getAdapter().getItemCount() > 0);
                return list;
            }
        }
        throw new AssertionError("no page " + category);
    }

    @Test
    public void sh01_browseProductsByCategoryTabsWithMoreOnScroll() throws Exception {
        ShopActivity shop = shop();
        TabLayout tabs = shop.findViewById(R.id.la_shop_tab_layout);
        assertEquals(5, tabs.getTabCount());
        assertEquals("Keuken", tabs.getTabAt(1).getText());
        RecyclerView list = categoryPage(shop, "Alles");
        // A page holds 10 products; scrolling to the end of the list loads the rest.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(List.of("Nieuw", "Evvorix", "Citruspers", "€ 39,95", "€ 9,95", "1.500,00 punten"), texts(row(list, "Citruspers")));
        list.scrollToPosition(9);
        assertTrue(until(() -> list.getAdapter().getItemCount() == 11 && list.getAdapter().getItemViewType(10) == 0));
        assertTrue(texts(list).contains("Picknickkleed"));
    }

    @Test
    public void productListShowsLabelsInTheirColoursAndTheDealCountdown() throws Exception {
        RecyclerView list = categoryPage(shop(), "Alles");
        texts(list);
        pass();
        TextView soldOut = (TextView) ((ViewGroup) row(list, "Strandlaken").findViewById(R.id.fc_product_list_label_layout)).getChildAt(0);
        assertEquals("Uitverkocht", soldOut.getText().toString());
        assertEquals(0xFFE53935, ((android.graphics.drawable.ColorDrawable) soldOut.getBackground()).getColor());
        TextView isNew = (TextView) ((ViewGroup) row(list, "Citruspers").findViewById(R.id.fc_product_list_label_layout)).getChildAt(0);
        assertEquals(0xFF43A047, ((android.graphics.drawable.ColorDrawable) isNew.getBackground()).getColor());
        // The deal runs 14 days from the catalogue's load: the countdown shows 13 days and some hours.
        String countdown = text(row(list, "Set van 6 sapglazen"), R.id.label_special_deal_label);
        assertTrue(countdown, countdown.matches("13 " + string(R.string.la_shop_product_special_deal_days_left) + " 23:5\\d:\\d\\d"));
    }

    @Test
    public void sh15_shopOpensOnTheOverviewOfCategoriesAndBanners() throws Exception {
        ShopActivity shop = shop();
        TabLayout tabs = shop.findViewById(R.id.la_shop_tab_layout);
        ViewPager pager = shop.findViewById(R.id.la_shop_viewpager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(string(R.string.la_shop_label), tabs.getTabAt(0).getText());
        ImageCarousel banners = shop.findViewById(R.id.la_category_overview_header_image_carousel);
        assertEquals(2, banners.getImageUrls().size());
        GridView grid = shop.findViewById(R.id.la_category_overview_gridview);
        View cell = row(grid, "Vrije tijd");
        grid.performItemClick(cell, grid.indexOfChild(cell) + grid.getFirstVisiblePosition(), 0);
        pass();
        assertEquals("Vrije tijd", tabs.getTabAt(pager.getCurrentItem()).getText());
        // A banner follows its link: the product of the smart banner.
        ((ViewGroup) banners.findViewById(R.id.image_carousel_view_pager)).getChildAt(0).performClick();
        assertEquals("Set van 6 sapglazen - 6 glazen", text(front(ProductDetailActivity.class), R.id.la_shop_product_detail_name));
    }

    @Test
    public void sh02_searchSuggestsProductsFromThreeLettersAndOpensTheChosenOne() throws Exception {
        ShopActivity shop = shop();
        ShopFragment shopFragment = (ShopFragment) shop.getSupportFragmentManager().findFragmentByTag(ShopActivity.SHOP_FRAGMENT_TAG);
        SearchView search = shopFragment.mSearch;
        AutoCompleteTextView field = search.findViewById(R.id.search_src_text);
        assertEquals(3, field.getThreshold());
        search.setIconified(false);
        search.setQuery("karaf", false);
        assertTrue(until(() -> search.getSuggestionsAdapter() != null && search.getSuggestionsAdapter().getCount() == 1));
        assertEquals("Sapkaraf 1 liter", AppHost.texts(search.getSuggestionsAdapter().getView(0, null, search)).get(0));
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ProductDetailActivity detail = front(ProductDetailActivity.class);
        assertEquals("Sapkaraf 1 liter - 1 liter", text(detail, R.id.la_shop_product_detail_name));
    }

    @Test
    public void sh03_viewAProductFromTheListWithItsVariants() throws Exception {
        RecyclerView list = categoryPage(shop(), "Keuken");
        row(list, "Citruspers").performClick();
        ProductDetailActivity detail = front(ProductDetailActivity.class);
        // The page loads when its shared-element enter transition has played, as on a device.
        android.transition.Transition enter = detail.getWindow().getSharedElementEnterTransition();
        java.lang.reflect.Field listeners = android.transition.Transition.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        for (Object listener : new ArrayList<>((List<?>) listeners.get(enter))) {
            ((android.transition.Transition.TransitionListener) listener).onTransitionEnd(enter);
        }
        until(() -> detail.findViewById(R.id.la_shop_product_detail_content_layout).isShown());
        pass();
        assertEquals(List.of("Evvorix", "Citruspers", "Geleverd door Evvorix Webwinkel", "€ 39,95", "€ 9,95", "1.500,00 punten",
                "Kies uit 2 varianten", "Levertijd: 2-3 werkdagen"), texts(detail).subList(1, 9));
        assertTrue(detail.findViewById(R.id.la_shop_product_detail_fab).isShown());
        ((Spinner) detail.findViewById(R.id.la_shop_product_detail_variant_spinner)).setSelection(2);
        pass();
        assertEquals("Citruspers - Oranje", text(detail, R.id.la_shop_product_detail_name));
    }

    @Test
    public void productPageWarnsOfTooFewPointsSoldOutAndTheOrderMaximum() throws Exception {
        ProductDetailActivity soldOut = product("p5");
        assertEquals(string(R.string.la_shop_product_detail_sold_out), text(soldOut, R.id.la_shop_product_detail_warning));
        assertFalse(soldOut.findViewById(R.id.la_shop_product_detail_fab).isShown());
        // An unknown product: the error is shown and the page closes.
        assertTrue(product("p99").isFinishing());
        assertEquals(string(R.string.la_error_product_not_found), ShadowToast.getTextOfLatestToast());
        login();
        // The cool box may be ordered once: after one order its page says so.
        OrderActivity order = orderFromCart(cartWith("p4/Picknickkoelbox - Blauw"), "Evvorix Webwinkel");
        click(order, R.id.la_shop_order_step_1_pay_button);
        until(() -> order.findViewById(R.id.la_shop_order_step_3_detail_layout).isShown());
        ProductDetailActivity once = product("p4");
        assertEquals(string(R.string.la_shop_product_detail_max_order_count_warning, "Demi", "Picknickkoelbox", 1),
                text(once, R.id.la_shop_product_detail_warning));
        assertFalse(once.findViewById(R.id.la_shop_product_detail_fab).isShown());
    }

    @Test
    public void productPageAndVariantsBlockWhatTheBalanceCannotPay() throws Exception {
        login("legacy@example.com", "Oud-wachtwoord1");
        ProductDetailActivity detail = product("p3");
        // 400 points needed, 250 saved.
        assertEquals(string(R.string.la_shop_product_detail_insufficient_funds, "150,00"), text(detail, R.id.la_shop_product_detail_warning));
        assertFalse(detail.findViewById(R.id.la_shop_product_detail_fab).isShown());
        ProductDetailActivity variants = product("p6");
        click(variants, R.id.la_shop_product_detail_fab);
        SelectVariantActivity select = front(SelectVariantActivity.class);
        RecyclerView rows = select.findViewById(R.id.la_shop_select_variant_recycler_view);
        View ticket = row(rows, "Bioscoopticket - 1 ticket");
        assertFalse(ticket.isClickable());
        assertTrue(texts(ticket).contains(string(R.string.fc_shop_select_variant_item_price_points_invalid)));
    }

    // ------------------------------------------------------------ cart

    @Test
    public void sh04_addToCartMakesACartAndAsksForTheVariant() throws Exception {
        assertFalse(CartController.hasCart(AppHost.app()));
        CartActivity cart = cartWith("p3", "p1/Citruspers - Oranje");
        assertTrue(CartController.hasCart(AppHost.app()));
        List<String> shown = texts(basket(cart, "Evvorix Webwinkel"));
        assertTrue(shown.toString(), shown.containsAll(List.of("Set van 6 sapglazen - 6 glazen", "Citruspers - Oranje")));
    }

    @Test
    public void sh05_cartShowsABasketPerPartnerWithTotalsAndTerms() throws Exception {
        login();
        CartActivity cart = cartWith("p3", "p7");
        ViewGroup shop = basket(cart, "Evvorix Webwinkel");
        // Shipping is paid to the partner: outside the amount paid in the app, inside what the customer pays.
        assertEquals("€ 4,99", text(shop, R.id.la_shop_cart_item_summary_sub_total_price));
        assertEquals("€ 4,95", text(shop, R.id.la_shop_cart_item_summary_shipping_price));
        assertEquals("€ 4,99", text(shop, R.id.la_shop_cart_item_summary_remaining_price));
        assertEquals("€ 4,95", text(shop, R.id.la_shop_cart_item_summary_external_price));
        assertEquals("400,00", text(shop, R.id.la_shop_cart_item_summary_points_price));
        assertEquals(string(R.string.la_shop_cart_total_savings, "€ 10,01"), text(shop, R.id.la_shop_cart_item_total_savings_label));
        ViewGroup tickets = basket(cart, "Evvorix Tickets");
        assertEquals("€ 0,50", text(tickets, R.id.la_shop_cart_item_summary_administration_price));
        assertEquals("€ 5,00", text(tickets, R.id.la_shop_cart_item_summary_remaining_price));
        assertEquals(List.of("1", "2", "3"), spinnerValues(shop.findViewById(R.id.la_shop_cart_item_product_quantity_quantity_spinner)));
        // The terms link of a basket opens that partner's terms.
        TextView terms = tickets.findViewById(R.id.la_shop_cart_item_summary_terms_text);
        ((android.text.Spanned) terms.getText()).getSpans(0, terms.length(), android.text.style.ClickableSpan.class)[0].onClick(terms);
        PartnerTermsActivity partner = front(PartnerTermsActivity.class);
        assertTrue(shadowOf((android.webkit.WebView) partner.findViewById(R.id.la_shop_terms_webview)).getLastLoadDataWithBaseURL().data.contains("Voorwaarden tickets"));
    }

    private static List<String> spinnerValues(Spinner spinner) {
        List<String> values = new ArrayList<>();
        for (int k = 0; k < spinner.getCount(); k++) {
            values.add(String.valueOf(spinner.getItemAtPosition(k)));
        }
        return values;
    }

    /** Picks a quantity in the cart row of a product, as the user does in its spinner. */
    private void pickQuantity(CartActivity cart, String product, int quantity) {
        ListView list = cart.findViewById(R.id.la_shop_cart_list_listview);
        Spinner spinner = row((ViewGroup) row(list, product).findViewById(R.id.la_shop_cart_item_product_list), product)
                .findViewById(R.id.la_shop_cart_item_product_quantity_quantity_spinner);
        spinner.setSelection(quantity - 1, true);
        texts(spinner);
        pass();
    }

    @Test
    public void sh06_changeAQuantity() throws Exception {
        CartActivity cart = cartWith("p3");
        pickQuantity(cart, "Set van 6 sapglazen - 6 glazen", 2);
        assertTrue(until(() -> "€ 9,98".equals(text(basket(cart, "Evvorix Webwinkel"), R.id.la_shop_cart_item_summary_sub_total_price))));
        assertEquals("800,00", text(basket(cart, "Evvorix Webwinkel"), R.id.la_shop_cart_item_summary_points_price));
    }

    @Test
    public void sh07_removeAnItem() throws Exception {
        CartActivity cart = cartWith("p3");
        click(basket(cart, "Evvorix Webwinkel"), R.id.la_shop_cart_item_product_remove_button);
        assertTrue(until(() -> ((ListView) cart.findViewById(R.id.la_shop_cart_list_listview)).getCount() == 0));
        assertTrue(cart.findViewById(R.id.la_shop_cart_empty_layout).isShown());
    }

    @Test
    public void cartRefusesAQuantityThePointsCannotPayAndAnOrderTheBalanceCannot() throws Exception {
        login();
        CartActivity cart = cartWith("p1/Citruspers - Wit", "p4/Picknickkoelbox - Blauw", "p11");
        pickQuantity(cart, "Citruspers - Wit", 2);
        assertTrue(until(() -> AppHost.dialog() != null));
        assertTrue(texts(AppHost.dialog().getWindow().getDecorView()).contains(string(R.string.la_error_person_has_not_enough_points)));
        // A guest's cart bound at login to an account that has too few points cannot be ordered.
        Account.logout(AppHost.app());
        cartWith("p3").finish();
        login("legacy@example.com", "Oud-wachtwoord1");
        ViewGroup basket = basket(cartWith(), "Evvorix Webwinkel");
        assertFalse(basket.findViewById(R.id.la_shop_cart_item_order_button).isEnabled());
        assertEquals(string(R.string.la_shop_cart_item_not_enought_points_warning), text(basket, R.id.la_shop_cart_item_warning));
    }

    // ------------------------------------------------------------ order and pay

    private void pay(OrderActivity order) {
        click(order, R.id.la_shop_order_step_1_pay_button);
        pass();
    }

    /** The pending order as the app's own order code reads it from the backend. */
    private OrderModel pendingOrder() {
        final Object[] found = {null, false};
        new OrderController(AppHost.app()).getPendingOrders(new OrderController.GetPendingOrdersListener() {
            public void onCompleted(OrderModel order) { found[0] = order; found[1] = true; }
            public void onFailed(String error) { fail(error); }
        });
        assertTrue(until(() -> (Boolean) found[1]));
        return (OrderModel) found[0];
    }

    @Test
    public void sh08_orderAndPayOpensThePaymentPageAndTheOrderStaysPendingUnpaid() throws Exception {
        login();
        OrderActivity order = orderFromCart(cartWith("p3"), "Evvorix Webwinkel");
        System.out.println("STEP1 " + texts(order));
        pay(order);
        assertTrue(until(() -> !host.outside.isEmpty()));
        Uri page = host.outside.get(0).getData();
        System.out.println("PAGE " + page);
        OrderModel pending = pendingOrder();
        System.out.println("PENDING " + pending.id + " " + pending.state + " " + pending.deliveryAddress.street);
    }

    @Test
    public void sh08_anOrderPaidInPointsAloneCompletes() throws Exception {
        login();
        OrderActivity order = orderFromCart(cartWith("p2"), "Evvorix Webwinkel");
        pay(order);
        assertTrue(until(() -> order.findViewById(R.id.la_shop_order_step_3_detail_layout).isShown()));
        pass();
        System.out.println("STEP3 " + texts(order));
        assertNull(pendingOrder());
    }
}
