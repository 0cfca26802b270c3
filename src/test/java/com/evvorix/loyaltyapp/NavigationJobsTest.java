/*
 * Tests of the app's link handling: custom-scheme links handed to the loading screen as a VIEW
 * intent, NavigationHelper's parsing of those links and of internal link names, and a link inside
 * a news item's HTML text. Each test begins with AppHost.freshProcess, so static state such as
 * queued requests or a cached login from an earlier test does not carry over. open() drives a cold
 * start to the linked screen through the host, which builds every activity the app starts.
 * linksRouteToTheirScreens instead calls NavigationHelper from a bare activity and reads the
 * started intents back through started(), which drains Robolectric's queue, so each check sees
 * only what its own call started.
 */
package com.evvorix.loyaltyapp;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.evvorix.fcframework.LoadingActivity;
import com.evvorix.fcframework.OnboardingActivity;
import com.evvorix.fcframework.assortment.view.AssortmentCategoryFragment;
import com.evvorix.host.AppHost;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Deep links and internal links (job S4). */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    /**
     * JUnit makes a new instance per test, so the constructor starts and resets the backend
     * replacement before each test.
     */
    private final AppHost host = new AppHost();

    @Before
    public void newProcess() {
        AppHost.freshProcess();
    }

    /** Starts the app as the system does for a link (the tutorial skipped before), to the link's screen. */
    private <T extends Activity> T open(String link, Class<T> screen) {
        // The skip button is pressed on an onboarding screen built only for that, since on a first
        // start Home would open the tutorial instead of the linked screen.
        host.launch(OnboardingActivity.class).findViewById(R.id.std_learn_skip_button).performClick();
        host.launch(LoadingActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // When no location offer appears this waits the full 15 seconds before going on.
        if (host.runUntil(() -> AppHost.dialog() != null, 15000)) {
            host.press(BUTTON_NEGATIVE); // location offers: not now
        }
        T activity = host.waitFor(screen, 15000);
        assertNotNull(activity);
        // Network answers and posted work land before the screen's texts are read.
        host.settle();
        return activity;
    }

    private static List<String> texts(Activity activity) {
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void newsLinkShowsThatNewsItem() {
        Activity news = open("appelsientje://news/n2", com.evvorix.fcframework.news.NewsDetailActivity.class);
        assertTrue(texts(news).contains("Spaarkaart voor een karaf"));
    }

    @Test
    public void assortmentLinkShowsTheAssortment() {
        com.evvorix.fcframework.HomeActivity home = open("appelsientje://assortiment", com.evvorix.fcframework.HomeActivity.class);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("menu_item_assortment") instanceof AssortmentCategoryFragment);
        RecyclerView categories = home.findViewById(R.id.fc_assortment_recycler_categories);
        // Counts the recycler's laid-out children: two.
        assertEquals(2, categories.getChildCount()); // the catalogue's two categories, as pictures
    }

    @Test
    public void productLinkShowsTheProduct() {
        Activity product = open("appelsientje://shop/product/p3", com.evvorix.fcframework.shop.ProductDetailActivity.class);
        assertTrue(texts(product).contains("Set van 6 sapglazen - 6 glazen"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, to find where the link is drawn
    public void linkInHtmlTextAsksThenOpensTheBrowser() {
        // Opened directly with the news item's id, without the loading screen.
        Intent intent = new Intent(AppHost.app(), com.evvorix.fcframework.news.NewsDetailActivity.class)
                .putExtra(com.evvorix.fcframework.news.NewsDetailActivity.NEWS_ITEM_ID_TAG, "n2");
        Activity news = host.launch(com.evvorix.fcframework.news.NewsDetailActivity.class, intent);
        TextView message = news.findViewById(R.id.la_news_detail_message);
        // The message text arrives from the backend after launch, so the test waits for it.
        assertTrue(host.runUntil(() -> message.getText().toString().contains("actievoorwaarden"), 10000));
        host.settle();
        // The user taps the link where it is drawn.
        Spanned text = (Spanned) message.getText();
        // Two characters past the first URLSpan's start, so the tap falls inside the link and not
        // at its edge.
        int offset = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]) + 2;
        Layout layout = message.getLayout();
        int line = layout.getLineForOffset(offset);
        // x and y are in the text view's own coordinates: the offset's horizontal position plus
        // left padding, and the middle of its line plus top padding.
        float x = layout.getPrimaryHorizontal(offset) + message.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + message.getTotalPaddingTop();
        // A down then an up at the same point make a tap for the text view's touch handling.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            message.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        host.idle();
        // The tap opens a confirmation dialog, not the browser at once.
        View dialog = AppHost.dialog().getWindow().getDecorView();
        assertTrue(AppHost.texts(dialog).containsAll(List.of("Link openen", "Deze link wordt geopend in je browser.")));
        dialog.findViewById(R.id.la_custom_dialog_positive_button).performClick();
        // Read straight from Robolectric's queue: the host only builds started activities while it
        // steps the looper, and an intent without a component goes to its outside list.
        Intent browser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Any port is allowed, as the backend replacement's port can differ per run; the data
        // string is the failure message.
        assertTrue(browser.getDataString(), browser.getDataString().matches("http://localhost:\\d+/api/v1/terms"));
    }

    /** The screens (class under com.evvorix, then its extras) that the app started since the last call. */
    private static String started() {
        List<String> out = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
            // Intents without a component, such as a browser link, are shown by their data string;
            // the rest by class name without the shared package prefix.
            String name = intent.getComponent() == null ? intent.getDataString()
                    : intent.getComponent().getClassName().replace("com.evvorix.", "");
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The TreeSet sorts key=value pairs, so the printed extras, e.g. "[productId=p1]",
                // do not depend on bundle order.
                TreeSet<String> pairs = new TreeSet<>();
                for (String key : extras.keySet()) {
                    pairs.add(key + "=" + extras.get(key));
                }
                name += pairs;
            }
            // Inserting at the front restores start order, e.g. "fcframework.HomeActivity
            // loyaltyapp.shop.ShopActivity ..." for a product link.
            out.add(0, name); // Robolectric hands out the last started first
        }
        return String.join(" ", out);
    }

    @Test
    public void linksRouteToTheirScreens() {
        // Built with Robolectric directly, not through the host, so the intents it starts stay
        // queued for started() and are not launched.
        Activity from = Robolectric.buildActivity(Activity.class).create().get();
        String home = "fcframework.HomeActivity ";
        // Pairs of link path and expected screens in start order; most put Home below the screen,
        // while "home" and "assortiment" open Home itself, the latter with a fragment extra.
        String[][] uris = {
                {"home", "fcframework.HomeActivity"},
                {"shop", home + "loyaltyapp.shop.ShopActivity"},
                {"shop/product/p1", home + "loyaltyapp.shop.ShopActivity fcframework.shop.ProductDetailActivity[productId=p1]"},
                {"shop/category/c1", home + "loyaltyapp.shop.ShopActivity[categoryId=c1]"},
                {"news", home + "loyaltyapp.news.NewsActivity"},
                {"news/n1", home + "fcframework.news.NewsDetailActivity[newsItemIdTag=n1]"},
                {"login", home + "loyaltyapp.RegisterActivity"},
                {"earn", home + "loyaltyapp.EarnActivity"},
                {"assortiment", "fcframework.HomeActivity[fragmentId=menu_item_assortment]"},
                {"coupons", home + "loyaltyapp.coupons.CouponActivity"},
                {"saverbook", home + "loyaltyapp.saverbook.SaverBookActivity"},
                {"payment", home + "loyaltyapp.shop.OrderActivity[continuePayment=true]"},
                {"paymentcompleted", home + "loyaltyapp.shop.OrderActivity[continuePayment=true]"},
                {"notification", home + "loyaltyapp.notifications.NotificationActivity"},
                {"notification/detail/m1", home + "loyaltyapp.notifications.NotificationActivity "
                        + "loyaltyapp.notifications.NotificationDetailActivity[notificationId=m1]"},
        };
        for (String[] route : uris) {
            // parseURI returns true when it handled the link; the path is the failure message.
            assertTrue(route[0], NavigationHelper.parseURI(from, Uri.parse("appelsientje://" + route[0])));
            // started() also empties the queue, so the next route is checked on its own intents.
            assertEquals(route[0], route[1], started());
        }
        // Foreign schemes, links without scheme or host, unknown hosts and unknown paths are left to
        // the caller (LoadingActivity opens Home).
        for (String uri : new String[]{"https://home", "shop", "appelsientje:shop", "appelsientje://unknown", "appelsientje://shop/product",
                "appelsientje://notification/list/m1"}) {
            // Each refused link returns false and starts nothing at all.
            assertFalse(uri, NavigationHelper.parseURI(from, Uri.parse(uri)));
            assertEquals("", started());
        }

        // Triples of link name, argument and expected screens: "cashback" with an empty argument
        // opens the list and with an id its detail, "external.link" starts an intent shown by its
        // URL, and an unknown or null name starts nothing.
        String[][] links = {
                {"home", null, "fcframework.HomeActivity"},
                {"shop.category", "c2", "loyaltyapp.shop.ShopActivity[categoryId=c2]"},
                {"shop.product", "p2", "fcframework.shop.ProductDetailActivity[productId=p2]"},
                {"news", "n3", "fcframework.news.NewsDetailActivity[newsItemIdTag=n3]"},
                {"earn.page", null, "loyaltyapp.EarnActivity"},
                {"imagereco", null, "loyaltyapp.imagerecognition.ImageRecognitionActivity"},
                {"cashback", "", "loyaltyapp.cashback.CashbackActivity"},
                {"cashback", "cb1", "loyaltyapp.cashback.CashbackDetailActivity[cashbackId=cb1]"},
                {"saverbook.detail", "s1", "loyaltyapp.saverbook.SaverBookDetailActivity[SaverBookIdTag=s1]"},
                {"notification.detail", "m2", "loyaltyapp.notifications.NotificationDetailActivity[notificationId=m2]"},
                {"external.link", "https://example.com/a", "https://example.com/a"},
                {"unknown", "x", ""},
                {null, null, ""},
        };
        for (String[] link : links) {
            // The return value is not checked here; only the intents started count. Unlike the URI
            // routes, no Home is started below the screen.
            NavigationHelper.parseInternalLink(from, link[0], link[1]);
            assertEquals(link[0], link[2], started());
        }
        // From outside the app (a push message): Home below the link's screen, or Home alone.
        NavigationHelper.openInternalLinkNewActivity(from, "coupons", null);
        // Home is started first, below the link's screen.
        assertEquals(home + "loyaltyapp.coupons.CouponActivity", started());
        NavigationHelper.openInternalLinkNewActivity(from, "unknown", null);
        // An unknown link still starts Home on its own.
        assertEquals("fcframework.HomeActivity", started());
    }
}
