/*
 * Turns deep-link URIs and internal links (a type string plus an optional link value) into
 * activity launches. parseURI accepts only URIs whose scheme matches the configured URL scheme,
 * then picks a load method from the host and path segments. Most load methods build a
 * TaskStackBuilder stack with HomeActivity at the bottom, so Back from a deep-linked screen leads
 * home rather than out of the app. parseInternalLink starts a single resolved intent on the
 * current task, while openInternalLinkNewActivity always puts HomeActivity beneath it in a fresh
 * stack. Both use getInternalLinkIntent, which maps type strings to intents and passes unknown
 * types to a NavigationHelperInterface supplied by the application.
 */
package com.evvorix.loyaltyapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.evvorix.lastdlib.Config;
import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.cashback.CashbackActivity;
import com.evvorix.loyaltyapp.cashback.CashbackDetailActivity;
import com.evvorix.loyaltyapp.coupons.CouponActivity;
import com.evvorix.loyaltyapp.imagerecognition.ImageRecognitionActivity;
import com.evvorix.loyaltyapp.news.NewsActivity;
import com.evvorix.loyaltyapp.news.NewsDetailActivity;
import com.evvorix.loyaltyapp.notifications.NotificationActivity;
import com.evvorix.loyaltyapp.notifications.NotificationDetailActivity;
import com.evvorix.loyaltyapp.saverbook.SaverBookActivity;
import com.evvorix.loyaltyapp.saverbook.SaverBookDetailActivity;
import com.evvorix.loyaltyapp.shop.OrderActivity;
import com.evvorix.loyaltyapp.shop.ProductDetailActivity;
import com.evvorix.loyaltyapp.shop.ShopActivity;
import com.evvorix.stdlib.LinkingFactory;

import java.util.List;

/**
 * Resolves app URIs and internal links to activities and back stacks.
 */
public class NavigationHelper {

    /**
     * Log tag used when an external link cannot be turned into a view intent.
     */
    private final static String TAG = "NavigationHelper";

    /**
     * Returns true only after a load method has started activities, and false otherwise so the
     * caller can handle the URI itself. For example, a URI with host shop and path product/42
     * gives segments ["product", "42"] and opens product "42". The same host with only product as
     * its path has one segment and returns false.
     */
    public static boolean parseURI(Activity activity, Uri uri) {

        // The null checks come before equals, so a relative or hostless URI returns false instead
        // of throwing.
        if (uri.getScheme() == null || uri.getHost() == null
                || !uri.getScheme().equals(Config.getInstance(activity).URL_SCHEME())) {
            return false;
        }

        String host = uri.getHost();
        // Segments come from Uri.getPathSegments, so a path of "/" or no path at all yields an
        // empty list, which the hosts below treat as their list screen.
        List<String> path = uri.getPathSegments();

        if (host.equals("home")) {
            loadHome(activity);
            return true;

        } else if (host.equals("shop")) {
            // Shop accepts zero segments or exactly two. Any other count, or an unknown first
            // segment such as "brand", falls through to the final return false.
            if (path.size() == 0) {
                loadShop(activity);
                return true;
            } else if (path.size() == 2) {
                if (path.get(0).equals("product")) {

                    String productId = path.get(1);
                    loadShopProduct(activity, productId);
                    return true;

                } else if (path.get(0).equals("category")) {
                    String categoryId = path.get(1);
                    loadShopCategory(activity, categoryId);
                    return true;
                }
            }
        } else if (host.equals("news")) {
            // For news, one segment is the item id, and there is no keyword segment as there is
            // for shop and notification.
            if (path.size() == 0) {
                loadNews(activity);
                return true;
            } else if (path.size() == 1) {
                String newsItemId = path.get(0);
                loadNewsItem(activity, newsItemId);
                return true;
            }

        } else if (host.equals("login")) {
            loadLogin(activity);
            return true;
        } else if (host.equals("earn")) {
            loadEarn(activity);
            return true;
        } else if (host.equals("assortiment")) {
            loadAssortiment(activity);
            return true;
        } else if (host.equals("paymentcompleted")) {
            loadPaymentCompleted(activity);
            return true;
        } else if (host.equals("coupons")) {
            loadCoupons(activity);
            return true;
        } else if (host.equals("saverbook")) {
            loadSaverbook(activity);
            return true;
        } else if (host.equals("payment")) {
            loadPayment(activity);
            return true;
        } else if (host.equals("notification")) {
            // Notification follows the shop pattern: it needs no segments, or exactly "detail"
            // followed by an id.
            if (path.size() == 0) {
                loadNotification(activity);
                return true;
            } else if (path.size() == 2) {
                if (path.get(0).equals("detail")) {

                    String notificationId = path.get(1);
                    loadNotificationDetail(activity, notificationId);
                    return true;
                }
            }
        }

        // This is reached for unknown hosts and for known hosts whose path shape matched no
        // branch.
        return false;
    }

    /**
     * Starts HomeActivity alone on top of whatever task the caller is in, with no synthetic back
     * stack.
     */
    protected static void loadHome(Activity activity) {

        Intent intent = LinkingFactory.getIntent(activity, new Intent(activity, HomeActivity.class));
        activity.startActivity(intent);
    }

    /**
     * TaskStackBuilder launches the intents in the order they were added. The last one
     * (ShopActivity) is shown, and HomeActivity sits beneath it for Back.
     */
    protected static void loadShop(Activity activity) {

        Intent homeActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, HomeActivity.class));
        Intent shopActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, ShopActivity.class));

        TaskStackBuilder.create(activity)
                .addNextIntent(homeActivityIntent)
                .addNextIntent(shopActivityIntent)
                .startActivities();
    }

    /**
     * Builds a three-level stack of home, shop and product, so Back from the product returns to
     * the shop list. The id travels as the "productId" extra.
     */
    protected static void loadShopProduct(Activity activity, String productId) {

        Intent homeActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, HomeActivity.class));
        Intent shopActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, ShopActivity.class));
        Intent productActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, ProductDetailActivity.class));
        productActivityIntent.putExtra("productId", productId);

        TaskStackBuilder.create(activity)
                .addNextIntent(homeActivityIntent)
                .addNextIntent(shopActivityIntent)
                .addNextIntent(productActivityIntent)
                .startActivities();
    }

    /**
     * A category opens the shop screen itself with a "categoryId" extra. No separate category
     * activity is pushed.
     */
    protected static void loadShopCategory(Activity activity, String categoryId) {

        Intent homeActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, HomeActivity.class));
        Intent shopActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, ShopActivity.class));
        shopActivityIntent.putExtra("categoryId", categoryId);


        TaskStackBuilder.create(activity)
                .addNextIntent(homeActivityIntent)
                .addNextIntent(shopActivityIntent)
                .startActivities();
    }

    protected static void loadNews(Activity activity) {

        Intent homeActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, HomeActivity.class));
        Intent newsActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, NewsActivity.class));

        TaskStackBuilder.create(activity)
                .addNextIntent(homeActivityIntent)
                .addNextIntent(newsActivityIntent)
                .startActivities();
    }

    /**
     * The news detail is stacked directly on home, with no NewsActivity list in between, so Back
     * skips the list.
     */
    protected static void loadNewsItem(Activity activity, String newsItemId) {

        Intent homeActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, HomeActivity.class));
        Intent newsItemActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, NewsDetailActivity.class));
        newsItemActivityIntent.putExtra(NewsDetailActivity.NEWS_ITEM_ID_TAG, newsItemId);

        TaskStackBuilder.create(activity)
                .addNextIntent(homeActivityIntent)
                .addNextIntent(newsItemActivityIntent)
                .startActivities();
    }

    /**
     * The login host opens RegisterActivity above home.
     */
    protected static void loadLogin(Activity activity) {

        Intent homeActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, HomeActivity.class));
        Intent loginActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, RegisterActivity.class));

        TaskStackBuilder.create(activity)
                .addNextIntent(homeActivityIntent)
                .addNextIntent(loginActivityIntent)
                .startActivities();
    }

    protected static void loadEarn(Activity activity) {

        Intent homeActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, HomeActivity.class));
        Intent earnActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, EarnActivity.class));

        TaskStackBuilder.create(activity)
                .addNextIntent(homeActivityIntent)
                .addNextIntent(earnActivityIntent)
                .startActivities();
    }

    /**
     * Unlike the other hosts, this starts only HomeActivity with a "fragmentId" extra and builds
     * no stack.
     */
    protected static void loadAssortiment(Activity activity) {
        Intent intent = LinkingFactory.getIntent(activity, new Intent(activity, HomeActivity.class));
        intent.putExtra("fragmentId", "menu_item_assortment");
        activity.startActivity(intent);
    }

    /**
     * The paymentcompleted host behaves exactly like the payment host.
     */
    static void loadPaymentCompleted(Activity activity) {
        loadPayment(activity);
    }

    static void loadCoupons(Activity activity) {
        Intent homeActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, HomeActivity.class));
        Intent couponActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, CouponActivity.class));
        TaskStackBuilder.create(activity)
                .addNextIntent(homeActivityIntent)
                .addNextIntent(couponActivityIntent)
                .startActivities();
    }

    static void loadSaverbook(Activity activity) {
        Intent homeActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, HomeActivity.class));
        Intent saverbookActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, SaverBookActivity.class));
        TaskStackBuilder.create(activity)
                .addNextIntent(homeActivityIntent)
                .addNextIntent(saverbookActivityIntent)
                .startActivities();
    }

    /**
     * Opens OrderActivity above home with "continuePayment" set to true.
     */
    protected static void loadPayment(Activity activity) {

        Intent homeActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, HomeActivity.class));
        Intent paymentActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, OrderActivity.class));
        paymentActivityIntent.putExtra("continuePayment", true);

        TaskStackBuilder.create(activity)
                .addNextIntent(homeActivityIntent)
                .addNextIntent(paymentActivityIntent)
                .startActivities();
    }


    protected static void loadNotification(Activity activity) {

        Intent homeActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, HomeActivity.class));
        Intent notificationActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, NotificationActivity.class));

        TaskStackBuilder.create(activity)
                .addNextIntent(homeActivityIntent)
                .addNextIntent(notificationActivityIntent)
                .startActivities();
    }


    /**
     * Builds home, then notification list, then detail, so Back from a detail shows the list.
     */
    protected static void loadNotificationDetail(Activity activity, String notificationId) {

        Intent homeActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, HomeActivity.class));
        Intent notificationActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, NotificationActivity.class));
        Intent notificationDetailActivityIntent = LinkingFactory.getIntent(activity, new Intent(activity, NotificationDetailActivity.class));

        notificationDetailActivityIntent.putExtra("notificationId", notificationId);

        TaskStackBuilder.create(activity)
                .addNextIntent(homeActivityIntent)
                .addNextIntent(notificationActivityIntent)
                .addNextIntent(notificationDetailActivityIntent)
                .startActivities();
    }

    /*
     * Starts the activity for an internal link on top of the current back stack.
     */
    public static void parseInternalLink(Context context, String type, String link) {

        Intent intent;

        // A null type does nothing. "home" is handled here because getInternalLinkIntent has no
        // home case and would otherwise pass it to the project helper. A null intent, from either
        // path, silently starts nothing.
        if (type != null) {
            if (type.equals("home")) {
                intent = LinkingFactory.getIntent(context, new Intent(context, HomeActivity.class));
                if (intent != null) {
                    context.startActivity(intent);
                }
            } else {
                intent = getInternalLinkIntent(context, type, link);
                if (intent != null) {
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * Unlike parseInternalLink, this always opens at least HomeActivity once the type is non-null.
     * If the link resolves to no intent (an unknown type, or a disabled coupons or saver book
     * module), the user still lands on home. It returns early only for a null type or a null home
     * intent.
     */
    public static void openInternalLinkNewActivity(Context context, String type, String link) {

        if (type == null) {
            return;
        }

        Intent homeIntent = LinkingFactory.getIntent(context, new Intent(context, HomeActivity.class));

        if (homeIntent == null) {
            return;
        }

        if (type.equals("home")) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context).addNextIntent(homeIntent);
            stackBuilder.startActivities();
        } else {

            // A non-null result is pushed above home, so Back from the linked screen returns to
            // home.
            Intent newIntent = getInternalLinkIntent(context, type, link);

            if (newIntent == null) {
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context).addNextIntent(homeIntent);
                stackBuilder.startActivities();
            } else {
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context).addNextIntent(homeIntent).addNextIntent(newIntent);
                stackBuilder.startActivities();
            }
        }
    }

    /**
     * Precondition: type must be non-null, because type.equals is called unguarded. Both public
     * callers check this. Types whose condition includes "link != null" fall through the chain
     * when the link is null. For example, type "news" with a null link matches no branch and ends
     * in getProjectInternalLinkIntent.
     */
    protected static Intent getInternalLinkIntent(Context context, String type, String link) {

        Intent intent = null;

        // The plain "shop" type ignores link.
        if (type.equals("shop")) {
            intent = LinkingFactory.getIntent(context, new Intent(context, ShopActivity.class));

        } else if (type.equals("shop.product") && link != null) {
            intent = LinkingFactory.getIntent(context, new Intent(context, ProductDetailActivity.class));
            intent.putExtra(ProductDetailActivity.PRODUCT_ID_TAG, link);
        } else if (type.equals("shop.category") && link != null) {
            intent = LinkingFactory.getIntent(context, new Intent(context, ShopActivity.class));
            intent.putExtra("categoryId", link);
        } else if (type.equals("news") && link != null) {
            intent = LinkingFactory.getIntent(context, new Intent(context, NewsDetailActivity.class));
            intent.putExtra("newsItemIdTag", link);

        } else if (type.equals("earn") || type.equals("earn.page")) {
            intent = LinkingFactory.getIntent(context, new Intent(context, EarnActivity.class));
        } else if (type.equals("imagereco")) {
            intent = LinkingFactory.getIntent(context, new Intent(context, ImageRecognitionActivity.class));

        } else if (type.equals("cashback")) {
            // A non-empty link opens that cashback's detail. A null or empty link opens the
            // cashback list.
            if (link != null && !link.equals("")) {
                intent = LinkingFactory.getIntent(context, new Intent(context, CashbackDetailActivity.class));
                intent.putExtra("cashbackId", link);
            } else {
                intent = LinkingFactory.getIntent(context, new Intent(context, CashbackActivity.class));
            }
        } else if (type.equals("login")) {
            intent = LinkingFactory.getIntent(context, new Intent(context, RegisterActivity.class));

        } else if (type.equals("coupons")) {
            // When the coupons module is off, the result is null; it is not passed to the project
            // helper. Callers then start nothing (parseInternalLink) or home alone
            // (openInternalLinkNewActivity).
            if (Modules.getInstance(context).COUPONS()) {
                intent = LinkingFactory.getIntent(context, new Intent(context, CouponActivity.class));
            }
        } else if (type.equals("saverbook")) {
            if (Modules.getInstance(context).SAVER_BOOK()) {
                intent = LinkingFactory.getIntent(context, new Intent(context, SaverBookActivity.class));
            }
        } else if (type.equals("saverbook.detail")) {
            // The saver book detail also needs the SAVER_BOOK module. Its link is stored under
            // "SaverBookIdTag" without a null check on link.
            if (Modules.getInstance(context).SAVER_BOOK()) {
                intent = LinkingFactory.getIntent(context, new Intent(context, SaverBookDetailActivity.class));
                intent.putExtra("SaverBookIdTag", link);
            }
        } else if (type.equals("notification")) {
            intent = LinkingFactory.getIntent(context, new Intent(context, NotificationActivity.class));

        } else if (type.equals("notification.detail")) {
            intent = LinkingFactory.getIntent(context, new Intent(context, NotificationDetailActivity.class));
            intent.putExtra("notificationId", link);
        } else if (type.equals("external.link") && link != null) {
            try {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(link));
            } catch (Exception e) {
                intent = null;
                Log.e(TAG, "Failed to open URL " + link + " message: " + e.getMessage());
            }
        } else {
            // Every type not matched above, including guarded types whose link was null, is
            // offered to the application's project-specific helper.
            intent = getProjectInternalLinkIntent(context, type, link);
        }
        return intent;
    }

    /**
     * Returns null when the application object is not a LoyaltyAppApplication (caught as
     * ClassCastException) or when it provides no helper. Otherwise it returns whatever the helper
     * returns.
     */
    protected static Intent getProjectInternalLinkIntent(Context context, String type, String link) {
        try {
            LoyaltyAppApplication app = (LoyaltyAppApplication) context.getApplicationContext();
            NavigationHelperInterface helper = app.getNavigationHelper();
            if (helper != null) {
                return helper.parseInternalLink(context, type, link);
            }
        } catch (ClassCastException ce) {
            return null;
        }
        return null;
    }

    /**
     * Hook through which the application resolves link types this class does not know. Returning
     * null means the type is unhandled, and callers then start nothing or home only.
     */
    public interface NavigationHelperInterface {
        Intent parseInternalLink(Context context, String type, String link);
    }
}
