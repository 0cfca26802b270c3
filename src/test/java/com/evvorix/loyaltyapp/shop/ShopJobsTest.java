/*
 * Covers the shop flows under Robolectric: browsing categories, searching, product pages, the cart
 * split per partner, ordering and paying, pending orders, order history with vouchers, partner
 * terms and reviews. setUp gives each test a fresh AppHost, a reset process and cleared person
 * data, so a test is a guest until it calls login. Helpers open screens as the app would, through
 * LinkingFactory's mapping of an Intent, wait on AppHost's run loop, and read a screen by laying
 * it out on a fixed 480 by 2400 area and collecting its texts. Purchases go from product pages to
 * the cart and on to OrderActivity; payment and voucher links leave the app as Intents gathered in
 * host.outside, which tests inspect.
 */
package com.evvorix.loyaltyapp.shop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.host.AppHost;
import com.evvorix.lastdlib.ImageCarousel;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.SavingsAccountController;
import com.evvorix.loyaltyapp.person.SavingsAccountModel;
import com.evvorix.stdlib.LinkingFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The shop jobs (jobs.md 3.5) from the screens a user reaches them by, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

    /**
     * Shown names used to find baskets by partner; GLASSES is also the full name of product p3 as
     * its cart line and pending order show it.
     */
    private static final String SHOP = "Evvorix Webwinkel", TICKETS = "Evvorix Tickets", GLASSES = "Set van 6 sapglazen - 6 glazen";

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        AppHost.freshProcess();
        // Clearing person data after the process reset makes each test start as a guest; sh04
        // relies on that to be sent to RegisterActivity.
        new PersonController(AppHost.app()).clearData();
    }

    private void pass() {
        // A condition that is never true makes runUntil run the loop for the full 300 ms, letting
        // posted work and short delays finish; its false result is ignored.
        host.runUntil(() -> false, 300);
    }

    /** Logs in with the app's own login code, and loads the balance as Home does. */
    private void login(String user, String password) {
        // host.login answers with an empty string on success, so any other text is the error and
        // becomes the assertion message.
        assertEquals("", host.login(user, password));
        balance();
    }

    private void login() {
        login("demo@example.com", "Welkom123");
    }

    private int balance() {
        // -1 marks no answer yet; the one-element array lets the anonymous listener hand the
        // result out, and any balance of 0 or more ends the wait.
        final int[] balance = {-1};
        new SavingsAccountController(AppHost.app()).getSavingsAccount(new SavingsAccountController.SavingsAccountListener() {
            public void onModuleNotActive(String error) { fail(error); }
            public void onFailed(String error) { fail(error); }
            public void onCompleted(SavingsAccountModel account) { balance[0] = account.getBalance(); }
        });
        assertTrue(host.runUntil(() -> balance[0] >= 0, 20000));
        return balance[0];
    }

    /** The pending order as the app's own order code reads it from the backend. */
    private OrderModel pendingOrder() {
        // found[1] turns true when the listener answers, even with a null order, so a missing
        // pending order comes back as null; found[0] alone could not tell no order from no answer
        // yet.
        final Object[] found = {null, false};
        new OrderController(AppHost.app()).getPendingOrders(new OrderController.GetPendingOrdersListener() {
            public void onCompleted(OrderModel order) { found[0] = order; found[1] = true; }
            public void onFailed(String error) { fail(error); }
        });
        assertTrue(host.runUntil(() -> (Boolean) found[1], 20000));
        return (OrderModel) found[0];
    }

    /** Starts what the app starts for an Intent to one of its screens (its override, if any). */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Class<?> screen, String... extras) {
        // LinkingFactory may map the screen to another activity class, so the class to launch is
        // read back from the returned Intent's component; that is why the result is cast without a
        // check.
        Intent intent = LinkingFactory.getIntent(AppHost.app(), new Intent(AppHost.app(), screen));
        // Extras come in key/value pairs: ("categoryId", "c3") puts categoryId=c3; an odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int k = 0; k < extras.length; k += 2) {
            intent.putExtra(extras[k], extras[k + 1]);
        }
        try {
            T activity = host.launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
            pass();
            return activity;
        } catch (ClassNotFoundException e) {
            // A mapped class that cannot be loaded fails the test instead of forcing every caller
            // to declare the checked exception.
            throw new AssertionError(e);
        }
    }

    /** A product's page as the shop.product link opens it. */
    private ProductDetailActivity product(String id) {
        ProductDetailActivity detail = open(ProductDetailActivity.class, ProductDetailActivity.PRODUCT_ID_TAG, id);
        // Waits for either outcome: an unknown id finishes the page, as p99 does below, while a
        // known one shows its content layout.
        host.runUntil(() -> detail.isFinishing() || detail.findViewById(R.id.la_shop_product_detail_content_layout).isShown(), 20000);
        pass();
        return detail;
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T front(Class<T> type) {
        // The failure message carries the latest toast text alongside the expected type, so a
        // screen that never came up shows what the app reported.
        assertTrue(type + " not in front: " + ShadowToast.getTextOfLatestToast(), host.runUntil(() -> type.isInstance(host.front()), 20000));
        pass();
        return (T) host.front();
    }

    /** What a view shows: its visible texts, laid out on a tall phone screen. */
    private static List<String> texts(Object screen) {
        View view = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
        // Measuring and laying out the root at exactly 480 by 2400 gives the tree a size, so list
        // views create their child rows before the texts are gathered.
        view.getRootView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        view.getRootView().layout(0, 0, 480, 2400);
        List<String> shown = new ArrayList<>();
        for (String text : AppHost.texts(view)) {
            // Non-breaking spaces, as in formatted prices such as "€ 39,95", become plain spaces
            // so expected strings can be written with ordinary spaces.
            shown.add(text.replace('\u00a0', ' '));
        }
        return shown;
    }

    private static View find(Object screen, int id) {
        // Activities and views both offer findViewById without a shared type, hence the two
        // branches.
        return screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
    }

    private static String text(Object screen, int id) {
        return ((TextView) find(screen, id)).getText().toString().replace('\u00a0', ' ');
    }

    private static void click(Object screen, int id) {
        // performClick returns false when no click listener ran, so the assertion catches a click
        // on a view that does nothing.
        assertTrue(find(screen, id).performClick());
    }

    private static void type(Object screen, int id, String value) {
        View field = find(screen, id);
        (field instanceof TextInputLayout ? ((TextInputLayout) field).getEditText() : (TextView) field).setText(value);
    }

    private static String string(int id, Object... args) {
        return AppHost.app().getString(id, args);
    }

    private static View row(ViewGroup list, String shown) {
        // The first texts call lays out the whole list so its children exist; a row matches when
        // one of its texts equals shown exactly, and only rows currently laid out are searched.
        texts(list);
        for (int k = 0; k < list.getChildCount(); k++) {
            if (texts(list.getChildAt(k)).contains(shown)) {
                return list.getChildAt(k);
            }
        }
        throw new AssertionError(shown + " not in " + texts(list));
    }

    /** Adds products with their pages' add buttons ("p4/Picknickkoelbox - Blauw" picks a variant); shows the cart. */
    private CartActivity cartWith(String... products) {
        for (String product : products) {
            // "p4/Picknickkoelbox - Blauw" splits into the product id p4 and the variant row's
            // text; a plain id gives one element and no variant step.
            String[] choice = product.split("/");
            ProductDetailActivity detail = product(choice[0]);
            click(detail, R.id.la_shop_product_detail_fab);
            if (choice.length > 1) {
                // When a variant is named, the add button is expected to bring up the chooser
                // first; after the pick the cart comes to the front, and it is closed with the
                // product page so the next product starts from a fresh page.
                SelectVariantActivity select = front(SelectVariantActivity.class);
                row(select.findViewById(R.id.la_shop_select_variant_recycler_view), choice[1]).performClick();
                select.finish();
            }
            front(CartActivity.class).finish();
            detail.finish();
        }
        // The cart is opened once more at the end to show every product added; cartWith() with no
        // products just opens whatever cart already exists.
        CartActivity cart = open(CartActivity.class);
        assertTrue(host.runUntil(() -> cart.findViewById(R.id.la_shop_cart_list_listview).isShown(), 20000));
        pass();
        return cart;
    }

    private static ViewGroup basket(CartActivity cart, String partner) {
        // A basket is found by its header text, built from the same string resource the cart uses
        // with the partner's name filled in.
        return (ViewGroup) row(cart.findViewById(R.id.la_shop_cart_list_listview), string(R.string.la_shop_cart_je_bestelt_bij__, partner));
    }

    private OrderActivity orderFromCart(CartActivity cart, String partner) {
        click(basket(cart, partner), R.id.la_shop_cart_item_order_button);
        return front(OrderActivity.class);
    }

    private OrderActivity orderAndPay(String partner, String... products) {
        OrderActivity order = orderFromCart(cartWith(products), partner);
        click(order, R.id.la_shop_order_step_1_pay_button);
        // Lets the order request run; what follows, a payment page in host.outside or step 3,
        // depends on what the basket costs.
        pass();
        return order;
    }

    // ------------------------------------------------------------ browse, search, view

    private ShopActivity shop(String... extras) {
        ShopActivity shop = open(ShopActivity.class, extras);
        // The shop counts as ready once its ViewPager adapter has a page, which needs the category
        // list to have loaded.
        assertTrue(host.runUntil(() -> ((ViewPager) shop.findViewById(R.id.la_shop_viewpager)).getAdapter().getCount() > 0, 20000));
        pass();
        return shop;
    }

    private RecyclerView categoryPage(ShopActivity shop, String category) {
        TabLayout tabs = shop.findViewById(R.id.la_shop_tab_layout);
        for (int k = 0; k < tabs.getTabCount(); k++) {
            // Tabs are matched by exact text; with no match nothing is selected and the lookup
            // below ends in "no page".
            if (category.equals(tabs.getTabAt(k).getText())) {
                tabs.getTabAt(k).select();
            }
        }
        pass();
        ShopFragment shopFragment = (ShopFragment) shop.getSupportFragmentManager().findFragmentByTag(ShopActivity.SHOP_FRAGMENT_TAG);
        // The page is found among ShopFragment's child fragments by its mCategoryName, so it must
        // exist in the ViewPager, which selecting its tab brings about; the wait then needs its
        // first products.
        for (Fragment page : shopFragment.getChildFragmentManager().getFragments()) {
            if (page instanceof ProductListFragment && category.equals(((ProductListFragment) page).mCategoryName)) {
                RecyclerView list = page.getView().findViewById(R.id.la_product_list_recycler_view);
                host.runUntil(() -> list.getAdapter().getItemCount() > 0, 20000);
                return list;
            }
        }
        throw new AssertionError("no page " + category);
    }

    @Test
    public void sh01_browseByCategoryWithLabelsAndMoreOnScroll() {
        // The shop.category link opens the shop on that category's tab.
        ShopActivity shop = shop("categoryId", "c3");
        TabLayout tabs = shop.findViewById(R.id.la_shop_tab_layout);
        // Five tabs, and the categoryId extra c3 selects the one whose label the next line checks.
        assertEquals(5, tabs.getTabCount());
        assertEquals("Uitjes en tickets", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
        RecyclerView list = categoryPage(shop, "Alles");
        // A page holds 10 products; scrolling to the end of the list loads the rest.
        assertEquals(10, list.getAdapter().getItemCount());
        // A row's texts in shown order: label, brand, name, the two prices and the points price.
        assertEquals(List.of("Nieuw", "Evvorix", "Citruspers", "€ 39,95", "€ 9,95", "1.500,00 punten"), texts(row(list, "Citruspers")));
        // Labels in their colours: sold out red, new green.
        TextView soldOut = (TextView) ((ViewGroup) find(row(list, "Strandlaken"), R.id.fc_product_list_label_layout)).getChildAt(0);
        assertEquals("Uitverkocht", soldOut.getText().toString());
        assertEquals(0xFFE53935, ((ColorDrawable) soldOut.getBackground()).getColor());
        assertEquals(0xFF43A047, ((ColorDrawable) ((ViewGroup) find(row(list, "Citruspers"), R.id.fc_product_list_label_layout)).getChildAt(0).getBackground()).getColor());
        // Position 9 is the last of the first 10 products; reaching it starts the next load, and
        // the wait needs 11 items with view type 0 at index 10.
        list.scrollToPosition(9);
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 11 && list.getAdapter().getItemViewType(10) == 0, 20000));
        assertTrue(texts(list).contains("Picknickkleed"));
    }

    @Test
    public void sh15_shopOpensOnTheOverview() {
        ShopActivity shop = shop();
        TabLayout tabs = shop.findViewById(R.id.la_shop_tab_layout);
        ViewPager pager = shop.findViewById(R.id.la_shop_viewpager);
        // Without a categoryId extra the pager starts on the tab labelled with la_shop_label.
        assertEquals(string(R.string.la_shop_label), tabs.getTabAt(pager.getCurrentItem()).getText());
        ImageCarousel banners = shop.findViewById(R.id.la_category_overview_header_image_carousel);
        assertEquals(2, banners.getImageUrls().size());
        GridView grid = shop.findViewById(R.id.la_category_overview_gridview);
        View cell = row(grid, "Vrije tijd");
        // performItemClick needs the adapter position, which is the cell's child index plus the
        // first visible position: child 1 with first visible 0 gives position 1.
        grid.performItemClick(cell, grid.indexOfChild(cell) + grid.getFirstVisiblePosition(), 0);
        pass();
        assertEquals("Vrije tijd", tabs.getTabAt(pager.getCurrentItem()).getText());
        // A banner follows its link: the product of the smart banner.
        ((ViewGroup) banners.findViewById(R.id.image_carousel_view_pager)).getChildAt(0).performClick();
        assertEquals(GLASSES, text(front(ProductDetailActivity.class), R.id.la_shop_product_detail_name));
    }

    @Test
    public void sh02_searchWithSuggestions() {
        ShopActivity shop = shop();
        SearchView search = ((ShopFragment) shop.getSupportFragmentManager().findFragmentByTag(ShopActivity.SHOP_FRAGMENT_TAG)).mSearch;
        AutoCompleteTextView field = search.findViewById(R.id.search_src_text);
        // Suggestions start at three typed characters, so "karaf", with five, is enough to query.
        assertEquals(3, field.getThreshold());
        search.setIconified(false);
        // false types the query without submitting it, so only the suggestion list reacts.
        search.setQuery("karaf", false);
        assertTrue(host.runUntil(() -> search.getSuggestionsAdapter() != null && search.getSuggestionsAdapter().getCount() == 1, 20000));
        assertEquals("Sapkaraf 1 liter", AppHost.texts(search.getSuggestionsAdapter().getView(0, null, search)).get(0));
        // The field's item click listener is called directly for position 0, as tapping the first
        // suggestion would.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // The product page shows the name joined with the chosen variant, unlike the suggestion
        // row.
        assertEquals("Sapkaraf 1 liter - 1 liter", text(front(ProductDetailActivity.class), R.id.la_shop_product_detail_name));
    }

    @Test
    public void sh03_viewAProduct() throws Exception {
        row(categoryPage(shop(), "Keuken"), "Citruspers").performClick();
        ProductDetailActivity detail = front(ProductDetailActivity.class);
        // The page loads when its shared-element enter transition has played, as on a device.
        android.transition.Transition enter = detail.getWindow().getSharedElementEnterTransition();
        // Nothing here plays the transition, so the listeners on it are read by reflection from
        // Transition's private mListeners and each gets onTransitionEnd; iterating a copy keeps a
        // listener that removes itself from breaking the loop.
        java.lang.reflect.Field listeners = android.transition.Transition.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        for (Object listener : new ArrayList<>((List<?>) listeners.get(enter))) {
            ((android.transition.Transition.TransitionListener) listener).onTransitionEnd(enter);
        }
        host.runUntil(() -> detail.findViewById(R.id.la_shop_product_detail_content_layout).isShown(), 20000);
        pass();
        // Index 0 of the texts is skipped; subList(1, 9) compares the next eight in order.
        assertEquals(List.of("Evvorix", "Citruspers", "Geleverd door " + SHOP, "€ 39,95", "€ 9,95", "1.500,00 punten",
                "Kies uit 2 varianten", "Levertijd: 2-3 werkdagen"), texts(detail).subList(1, 9));
        assertTrue(host.runUntil(() -> detail.findViewById(R.id.la_shop_product_detail_fab).isShown(), 20000)); // shown after 600 ms
        ((Spinner) detail.findViewById(R.id.la_shop_product_detail_variant_spinner)).setSelection(2);
        pass();
        assertEquals("Citruspers - Oranje", text(detail, R.id.la_shop_product_detail_name));
    }

    @Test
    public void productPageWarnsOfSoldOutAndMaxOrders() {
        // p5 is sold out: the warning replaces the add button; p99 does not exist, so its page
        // closes with a not-found toast.
        ProductDetailActivity soldOut = product("p5");
        assertEquals(string(R.string.la_shop_product_detail_sold_out), text(soldOut, R.id.la_shop_product_detail_warning));
        assertFalse(soldOut.findViewById(R.id.la_shop_product_detail_fab).isShown());
        assertTrue(product("p99").isFinishing());
        assertEquals(string(R.string.la_error_product_not_found), ShadowToast.getTextOfLatestToast());
        login();
        // The cool box may be ordered once.
        OrderActivity order = orderAndPay(SHOP, "p4/Picknickkoelbox - Blauw");
        // Waiting for step 3 confirms the order went through, and the loaded person is needed
        // because the max-order warning is formatted with the person's first name, the product and
        // the limit 1.
        host.runUntil(() -> order.findViewById(R.id.la_shop_order_step_3_detail_layout).isShown(), 20000);
        host.runUntil(() -> new PersonController(AppHost.app()).getLoadedPerson() != null, 20000);
        ProductDetailActivity once = product("p4");
        assertEquals(string(R.string.la_shop_product_detail_max_order_count_warning, "Demi", "Picknickkoelbox", 1),
                text(once, R.id.la_shop_product_detail_warning));
        assertFalse(once.findViewById(R.id.la_shop_product_detail_fab).isShown());
    }

    @Test
    public void tooFewPointsBlockTheProductItsVariantsAndTheOrder() {
        // The cart is built as a guest and closed before login.
        cartWith("p3").finish();
        // The guest's cart is bound at login to an account with 250 points.
        login("legacy@example.com", "Oud-wachtwoord1");
        ProductDetailActivity detail = product("p3");
        // p3 costs 400,00 points (800,00 for two in sh06), so an account with 250 points falls
        // short by 150,00, the figure in the warning.
        assertEquals(string(R.string.la_shop_product_detail_insufficient_funds, "150,00"), text(detail, R.id.la_shop_product_detail_warning));
        assertFalse(find(detail, R.id.la_shop_product_detail_fab).isShown());
        click(product("p6"), R.id.la_shop_product_detail_fab);
        // The ticket variant costs more than the balance: its row is not clickable and shows the
        // invalid-price text.
        View ticket = row(front(SelectVariantActivity.class).findViewById(R.id.la_shop_select_variant_recycler_view), "Bioscoopticket - 1 ticket");
        assertFalse(ticket.isClickable());
        assertTrue(texts(ticket).contains(string(R.string.fc_shop_select_variant_item_price_points_invalid)));
        // cartWith() with no products only opens the cart, which still holds p3 and now belongs to
        // this account.
        ViewGroup basket = basket(cartWith(), SHOP);
        assertFalse(find(basket, R.id.la_shop_cart_item_order_button).isEnabled());
        assertEquals(string(R.string.la_shop_cart_item_not_enought_points_warning), text(basket, R.id.la_shop_cart_item_warning));
    }

    @Test
    public void aBalanceEqualToTheVariantsPriceIsEnough() {
        login();
        ProductDetailActivity detail = product("p6");
        // The boundary case: the stored count set here equals the price, and the variant must
        // still be selectable.
        MenuCountItemHelper.putCount(AppHost.app(), MenuCountItemHelper.POINTS, 60000); // the ticket's price
        click(detail, R.id.la_shop_product_detail_fab);
        View ticket = row(front(SelectVariantActivity.class).findViewById(R.id.la_shop_select_variant_recycler_view), "Bioscoopticket - 1 ticket");
        assertTrue(ticket.isClickable());
        assertFalse(texts(ticket).contains(string(R.string.fc_shop_select_variant_item_price_points_invalid)));
    }

    // ------------------------------------------------------------ cart

    @Test
    public void sh04_addToCart() {
        // No cart exists before the first add, so adding is what creates it.
        assertFalse(CartController.hasCart(AppHost.app()));
        CartActivity cart = cartWith("p3", "p1/Citruspers - Oranje");
        assertTrue(CartController.hasCart(AppHost.app()));
        assertTrue(texts(basket(cart, SHOP)).containsAll(List.of(GLASSES, "Citruspers - Oranje")));
        // A guest who orders is asked to log in first.
        click(basket(cart, SHOP), R.id.la_shop_cart_item_order_button);
        front(RegisterActivity.class);
    }

    @Test
    public void sh05_viewTheCartPerPartner() {
        login();
        // p3 and p7 come from different partners, so the cart shows two baskets, one for SHOP and
        // one for TICKETS.
        CartActivity cart = cartWith("p3", "p7");
        ViewGroup shop = basket(cart, SHOP);
        // Shipping is paid to the partner: outside the amount paid in the app.
        assertEquals("€ 4,99", text(shop, R.id.la_shop_cart_item_summary_remaining_price));
        assertEquals("€ 4,95", text(shop, R.id.la_shop_cart_item_summary_external_price));
        assertEquals("400,00", text(shop, R.id.la_shop_cart_item_summary_points_price));
        assertEquals(string(R.string.la_shop_cart_total_savings, "€ 10,01"), text(shop, R.id.la_shop_cart_item_total_savings_label));
        // The quantity spinner on this basket offers three choices.
        assertEquals(3, ((Spinner) shop.findViewById(R.id.la_shop_cart_item_product_quantity_quantity_spinner)).getCount());
        ViewGroup tickets = basket(cart, TICKETS);
        // Only the tickets basket carries an administration fee, shown apart from the remaining
        // price.
        assertEquals("€ 0,50", text(tickets, R.id.la_shop_cart_item_summary_administration_price));
        assertEquals("€ 5,00", text(tickets, R.id.la_shop_cart_item_summary_remaining_price));
        // The terms link of a basket opens that partner's terms.
        TextView terms = tickets.findViewById(R.id.la_shop_cart_item_summary_terms_text);
        ((android.text.Spanned) terms.getText()).getSpans(0, terms.length(), android.text.style.ClickableSpan.class)[0].onClick(terms);
        assertTrue(termsShown().contains("Voorwaarden tickets"));
    }

    private String termsShown() {
        PartnerTermsActivity terms = front(PartnerTermsActivity.class);
        // The terms page loads its HTML with loadDataWithBaseURL, and the shadow keeps the last
        // data passed.
        return shadowOf((android.webkit.WebView) terms.findViewById(R.id.la_shop_terms_webview)).getLastLoadDataWithBaseURL().data;
    }

    private void pickQuantity(CartActivity cart, String product, int quantity) {
        // Finds the basket that contains the product, then the product's own line inside that
        // basket's product list.
        View line = row((ViewGroup) row(cart.findViewById(R.id.la_shop_cart_list_listview), product).findViewById(R.id.la_shop_cart_item_product_list), product);
        ((Spinner) line.findViewById(R.id.la_shop_cart_item_product_quantity_quantity_spinner)).setSelection(quantity - 1, true);
        // Laying the line out and running the loop lets the spinner's selection listener fire and
        // the cart update.
        texts(line);
        pass();
    }

    @Test
    public void sh06_changeAQuantity() {
        CartActivity cart = cartWith("p3");
        pickQuantity(cart, GLASSES, 2);
        // € 9,98 is twice p3's € 4,99; the wait covers the cart reloading after the quantity
        // change.
        assertTrue(host.runUntil(() -> "€ 9,98".equals(text(basket(cart, SHOP), R.id.la_shop_cart_item_summary_sub_total_price)), 20000));
        assertEquals("800,00", text(basket(cart, SHOP), R.id.la_shop_cart_item_summary_points_price));
    }

    @Test
    public void sh07_removeAnItem() {
        CartActivity cart = cartWith("p3");
        click(basket(cart, SHOP), R.id.la_shop_cart_item_product_remove_button);
        // Removing the only product empties the list, and the cart then shows its empty layout.
        assertTrue(host.runUntil(() -> ((ListView) cart.findViewById(R.id.la_shop_cart_list_listview)).getCount() == 0, 20000));
        assertTrue(cart.findViewById(R.id.la_shop_cart_empty_layout).isShown());
    }

    // ------------------------------------------------------------ order and pay

    @Test
    public void sh08_orderAndPay() {
        login();
        OrderActivity order = orderFromCart(cartWith("p3"), SHOP);
        // Step 1 prints the delivery address as lines each ending in a newline: name, street and
        // number, then postal code and city.
        assertEquals("Demi Jansen\nDamrak 1\n1012LG Amsterdam\n", text(order, R.id.la_shop_order_step_1_address_naw));
        click(order, R.id.la_shop_order_step_1_pay_button);
        // Step 2: the billing service's payment page; its stand-in answers unpaid, the order stays pending.
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 20000));
        OrderModel pending = pendingOrder();
        assertEquals(GLASSES + " Damrak", pending.products.get(0).name + " " + pending.deliveryAddress.street);
        // amount=499 is € 4,99 in cents, the money part of the p3 basket, and the URL names the
        // pending order by id.
        assertEquals("http://localhost:8089/shop/v1/billing/checkout?order=" + pending.id + "&amount=499&method=ideal",
                host.outside.get(0).getDataString());
        // An order in points alone replaces the unpaid one and completes.
        OrderActivity points = orderAndPay(SHOP, "p2");
        assertTrue(host.runUntil(() -> points.findViewById(R.id.la_shop_order_step_3_detail_layout).isShown(), 20000));
        assertNull(pendingOrder());
        // p2 is paid in points: 80000 comes off the 500000 the account holds, the amount sh11 sees
        // restored after a cancel.
        assertEquals(500000 - 80000, balance());
        // Turning the phone keeps the completed step.
        OrderActivity turned = host.recreate(points);
        assertTrue(turned.findViewById(R.id.la_shop_order_step_3_detail_layout).isShown());
        pass();
        // From the completed step the single shop button leads back to the shop.
        click(turned, R.id.la_shop_order_step_3_shop_single_button);
        front(ShopActivity.class);
    }

    @Test
    public void orderAsksTicketBuyersForAPhoneNumber() {
        login();
        OrderActivity order = orderFromCart(cartWith("p7"), TICKETS);
        // Email and phone are filled in from the logged-in account.
        assertEquals("demo@example.com", text(order, R.id.la_shop_order_step_1_email));
        TextInputLayout phone = order.findViewById(R.id.la_shop_order_step_1_phone_text_input);
        assertEquals("0612345678", phone.getEditText().getText().toString());
        phone.getEditText().setText("12");
        click(order, R.id.la_shop_order_step_1_pay_button);
        // A two-digit number is refused on pay with the required-number error, and nothing is
        // paid.
        assertEquals(string(R.string.la_create_account_phonenumber_required), phone.getError().toString());
        phone.getEditText().setText("0687654321");
        click(order, R.id.la_shop_order_step_1_pay_button);
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 20000));
        // The accepted number is stored on the loaded person, not only on this order.
        assertEquals("0687654321", new PersonController(AppHost.app()).getLoadedPerson().phoneNumber);
    }

    @Test
    public void sh09_shipToAnotherAddress() {
        login();
        OrderActivity order = orderFromCart(cartWith("p3"), SHOP);
        click(order, R.id.la_shop_order_step_1_address_button);
        AlternativeAddressActivity other = front(AlternativeAddressActivity.class);
        // A known postal code and house number are enough: the lookup fills street and city, as
        // the step 1 address then shows.
        type(other, R.id.la_shop_alternative_address_zip_code_text_input_layout, "3011AD");
        type(other, R.id.la_shop_alternative_address_address_house_number_text_input_layout, "10");
        click(other, R.id.action_done);
        assertTrue(host.runUntil(other::isFinishing, 20000));
        // The finished screen's result code and Intent are passed to the order page by hand with
        // receiveResult, as onActivityResult would receive them.
        shadowOf(order).receiveResult(other.getIntent(), shadowOf(other).getResultCode(), shadowOf(other).getResultIntent());
        assertEquals("Demi Jansen\nCoolsingel 10\n3011AD Rotterdam\n", text(order, R.id.la_shop_order_step_1_address_naw));
        click(order, R.id.la_shop_order_step_1_pay_button);
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 20000));
        OrderDeliveryAddressModel address = pendingOrder().deliveryAddress;
        assertEquals("Coolsingel 10 Rotterdam", address.street + " " + address.houseNumber + " " + address.city);
    }

    @Test
    public void alternativeAddressChecks() {
        login();
        AlternativeAddressActivity other = open(AlternativeAddressActivity.class, "cartId", "C1", "partnerId", "pa1");
        // With no postal code or number a save only stays on the page.
        click(other, R.id.action_done); // without postal code and number a save does nothing
        type(other, R.id.la_shop_alternative_address_zip_code_text_input_layout, "9999ZZ");
        type(other, R.id.la_shop_alternative_address_address_house_number_text_input_layout, "1");
        click(other, R.id.action_done);
        // An address the lookup does not know is typed in full.
        TextInputLayout street = other.findViewById(R.id.la_shop_alternative_address_street_text_input_layout);
        // For a postal code the lookup does not know, the street field appears for manual entry.
        assertTrue(host.runUntil(street::isShown, 20000));
        click(other, R.id.action_done);
        assertEquals(string(R.string.la_shop_alternative_address_er_is_geen_straat_ingevuld), street.getError());
        street.getEditText().setText("Nieuwe Weg");
        type(other, R.id.la_shop_alternative_address_city_text_input_layout, "Ergens");
        click(other, R.id.action_done);
        OrderDeliveryAddressModel address = shadowOf(other).getResultIntent().getParcelableExtra("deliveryAddress");
        // overRuledAddress is true for an address typed in by hand rather than found by the
        // lookup.
        assertEquals("Nieuwe Weg 1 Ergens true", address.street + " " + address.houseNumber + " " + address.city + " " + address.overRuledAddress);
    }

    @Test
    public void sh10_returnFromThePaymentPage() {
        login();
        orderAndPay(SHOP, "p3");
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 20000));
        // The billing page's link back into the app.
        host.launch(com.evvorix.fcframework.OnboardingActivity.class).findViewById(com.evvorix.stdlib.R.id.std_learn_skip_button).performClick();
        host.launch(com.evvorix.fcframework.LoadingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("appelsientje://payment")));
        // A dialog may or may not appear within 15 seconds; if one does, its negative button is
        // pressed, and either way the pending order page must come to the front.
        if (host.runUntil(() -> AppHost.dialog() != null, 15000)) {
            host.press(android.content.DialogInterface.BUTTON_NEGATIVE);
        }
        assertTrue(texts(front(PendingOrderActivity.class)).contains(GLASSES));
    }

    @Test
    public void sh11_payOrCancelAnUnpaidOrder() {
        login();
        orderAndPay(SHOP, "p3");
        // Exactly one outside Intent so far, so the second one below can only come from paying
        // again.
        assertTrue(host.runUntil(() -> host.outside.size() == 1, 20000));
        PendingOrderActivity pending = open(PendingOrderActivity.class);
        host.runUntil(() -> texts(pending).contains(GLASSES), 20000);
        click(pending, R.id.la_shop_order_pending_header_pay_button);
        // Paying again opens the payment page of the same order.
        assertTrue(host.runUntil(() -> host.outside.size() == 2, 20000));
        // Both Intents carry the same URL, so the existing order is paid rather than a new one.
        assertEquals(host.outside.get(0).getDataString(), host.outside.get(1).getDataString());
        PendingOrderActivity again = open(PendingOrderActivity.class);
        host.runUntil(() -> texts(again).contains(GLASSES), 20000);
        click(again, R.id.la_shop_order_pending_header_cancel_button);
        assertTrue(host.runUntil(again::isFinishing, 20000));
        // Cancelling removes the pending order and leaves the full 500000 balance untouched.
        assertNull(pendingOrder());
        assertEquals(500000, balance());
    }

    // ------------------------------------------------------------ orders, terms, reviews

    private ViewGroup myOrders() {
        // Home opened with fragmentId menu_item_orders shows the order overview; the wait needs
        // the ticket order to be listed.
        ViewGroup list = open(HomeActivity.class, "fragmentId", "menu_item_orders").findViewById(R.id.la_shop_order_overview_list_recycler_view);
        host.runUntil(() -> texts(list).contains("Bioscoopticket - 1 ticket"), 20000);
        return list;
    }

    @Test
    public void sh12_myOrdersAndVouchers() {
        login();
        // One voucher order (the ticket) and one product order (p2), one for each overview tab.
        orderAndPay(TICKETS, "p6/Bioscoopticket - 1 ticket");
        orderAndPay(SHOP, "p2");
        ViewGroup vouchers = myOrders();
        TabLayout tabs = vouchers.getRootView().findViewById(R.id.la_shop_order_overview_tab_layout);
        assertEquals("Vouchers Producten", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText());
        View ticket = row(vouchers, "Bioscoopticket - 1 ticket");
        CheckBox used = ticket.findViewById(R.id.la_shop_order_overview_item_voucher_checkbox);
        assertFalse(used.isChecked());
        // Ticks the used mark before opening the voucher; the last assertion checks it is still
        // ticked on a later visit.
        used.performClick();
        click(ticket, R.id.la_shop_order_overview_item_voucher_button);
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 20000));
        // The voucher opens outside the app as a PDF address naming the order, an O followed by
        // digits, and a hexadecimal file name.
        assertTrue(host.outside.get(0).getDataString().matches("http://localhost:8089/shop/v1/voucher/O\\d+/[0-9a-f]+\\.pdf"));
        // The product order from p2 appears on the same screen, under the other tab.
        assertTrue(texts(tabs.getRootView()).contains("Sapkaraf 1 liter - 1 liter"));
        // The used mark is kept on the device: the next visit shows it again.
        assertTrue(((CheckBox) row(myOrders(), "Bioscoopticket - 1 ticket").findViewById(R.id.la_shop_order_overview_item_voucher_checkbox)).isChecked());
    }

    @Test
    public void sh13_partnerTerms() {
        click(product("p3"), R.id.la_shop_product_detail_partner_terms_button);
        assertTrue(termsShown().contains("Voorwaarden webwinkel"));
    }

    private void writeReview(CreateReviewActivity write, int stars, String title, String content) {
        ((RatingBar) write.findViewById(R.id.la_create_review_rating)).setRating(stars);
        type(write, R.id.la_create_review_title, title);
        type(write, R.id.la_create_review_content, content);
        // Placing is a menu action, so it is clicked through the shadow rather than a button.
        shadowOf(write).clickMenuItem(R.id.la_shop_review_place);
        pass();
    }

    @Test
    public void sh14_readAndWriteReviews() {
        login();
        click(product("p2"), R.id.la_shop_product_detail_reviews_button);
        ReviewActivity reviews = front(ReviewActivity.class);
        click(reviews, R.id.la_review_item_write_button);
        CreateReviewActivity write = front(CreateReviewActivity.class);
        writeReview(write, 4, "Mooie karaf", "Stevig glas en schenkt goed.");
        assertTrue(host.runUntil(write::isFinishing, 20000));
        // Brings the reviews page back to the front, after which the new review should appear in
        // its list.
        host.returnTo(reviews);
        host.runUntil(() -> texts(reviews).contains("Mooie karaf"), 20000);
        List<String> shown = texts(reviews);
        // The text right after the review title is its byline, which starts with "door: " and the
        // author's full name.
        assertTrue(shown.toString(), shown.contains("Stevig glas en schenkt goed.")
                && shown.get(shown.indexOf("Mooie karaf") + 1).startsWith("door: Demi Jansen | "));
    }

    @Test
    public void reviewNeedsLoginStarsTitleAndText() {
        // Writing a review as a guest leads to RegisterActivity instead of the form.
        click(open(ReviewActivity.class, "productId", "p2", "productName", "Sapkaraf 1 liter"), R.id.la_review_item_write_button);
        front(RegisterActivity.class);
        login();
        CreateReviewActivity write = open(CreateReviewActivity.class, "productId", "p2");
        // Each row is rating, title, text and the expected error: rating 0 fails first, then the
        // short title "Top", then the short text "Stevig.".
        Object[][] tries = {{0, "Mooie karaf", "Stevig glas en schenkt goed.", R.string.la_error_review_no_rating},
                {4, "Top", "Stevig glas en schenkt goed.", R.string.la_shop_review_title_to_short},
                {4, "Mooie karaf", "Stevig.", R.string.la_shop_review_content_to_short}};
        for (Object[] attempt : tries) {
            writeReview(write, (Integer) attempt[0], (String) attempt[1], (String) attempt[2]);
            assertTrue(texts(AppHost.dialog().getWindow().getDecorView()).contains(string((Integer) attempt[3])));
            // Dismissing the dialog lets the next attempt's dialog be the one AppHost.dialog()
            // returns; the page stays open after every refused attempt.
            AppHost.dialog().dismiss();
            assertFalse(write.isFinishing());
        }
    }
}
