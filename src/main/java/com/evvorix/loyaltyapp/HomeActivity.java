/*
 * Hosts the app's navigation drawer and, on each start, fires background loads through per-feature
 * controllers chosen by the enabled modules, which report back mostly through the inner handler
 * classes. Most completion handlers record badge counts or seen item ids via MenuCountItemHelper,
 * refresh the drawer counters with updateActiveMenuItems, and broadcast CONTENT_UPDATED locally so
 * open screens can reload. onStop halts whichever controllers were created. The drawer's menu ids
 * are mapped here to fragment classes, badge strings and header content. A registered back-press
 * listener replaces the default exit handling until it is removed.
 */
package com.evvorix.loyaltyapp;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvorix.lastdlib.Modules;
import com.evvorix.lastdlib.Utils;
import com.evvorix.loyaltyapp.about.AboutFragment;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.account.AccountFragment;
import com.evvorix.loyaltyapp.cashback.CashbackListFragment;
import com.evvorix.loyaltyapp.cashback.controller.CashbackController;
import com.evvorix.loyaltyapp.cashback.model.CashbackModel;
import com.evvorix.loyaltyapp.coupons.CouponController;
import com.evvorix.loyaltyapp.coupons.CouponFragment;
import com.evvorix.loyaltyapp.coupons.CouponModel;
import com.evvorix.loyaltyapp.customercard.CustomerCardController;
import com.evvorix.loyaltyapp.customercard.CustomerCardFragment;
import com.evvorix.loyaltyapp.faq.FaqListFragment;
import com.evvorix.loyaltyapp.imagerecognition.ImageRecognitionFragment;
import com.evvorix.loyaltyapp.news.NewsController;
import com.evvorix.loyaltyapp.news.NewsListFragment;
import com.evvorix.loyaltyapp.news.NewsModel;
import com.evvorix.loyaltyapp.notifications.NotificationController;
import com.evvorix.loyaltyapp.notifications.NotificationListFragment;
import com.evvorix.loyaltyapp.notifications.NotificationModel;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.loyaltyapp.person.SavingsAccountController;
import com.evvorix.loyaltyapp.person.SavingsAccountModel;
import com.evvorix.loyaltyapp.saverbook.SaverBookController;
import com.evvorix.loyaltyapp.saverbook.SaverBookFragment;
import com.evvorix.loyaltyapp.saverbook.SaverBookModel;
import com.evvorix.loyaltyapp.settings.SettingsFragment;
import com.evvorix.loyaltyapp.shop.CartController;
import com.evvorix.loyaltyapp.shop.CartFragment;
import com.evvorix.loyaltyapp.shop.CartModel;
import com.evvorix.loyaltyapp.shop.OrderController;
import com.evvorix.loyaltyapp.shop.OrderModel;
import com.evvorix.loyaltyapp.shop.OrderOverviewFragment;
import com.evvorix.loyaltyapp.shop.PendingOrderActivity;
import com.evvorix.loyaltyapp.shop.ShopFragment;
import com.evvorix.stdlib.ConfigParser;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.NavigationDrawer;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HomeActivity extends NavigationDrawer {

    public static final String TAG = "HomeActivity";
    /**
     * Action of the local broadcast sent by onContentUpdated after a load finishes; receivers must
     * listen for this exact string.
     */
    public static final String CONTENT_UPDATED = "HomeActivity:ContentUpdated";

    /**
     * Controllers are created in onStart and stopped in onStop; the module-gated ones stay null
     * while their module is off.
     */
    protected NewsController mNewsController;
    protected OrderController mOrderController;
    protected CartController mCartController;
    protected PersonController mPersonController;
    protected CustomerCardController mCustomerCardController;
    protected CouponController mCouponController;
    protected SaverBookController mSaverBookController;
    protected SavingsAccountController mSavingsController;
    protected NotificationController mNotificationController;
    protected CashbackController mCashbackController;

    /**
     * Notifications gathered across GetNotificationListener callbacks; recreated empty in each
     * onStart so a restart does not add the same items a second time.
     */
    protected ArrayList<NotificationModel> mNotificationList;

    /**
     * Coupons from both the unique and generic queries, every page included; reset in onStart
     * before any request is made.
     */
    protected ArrayList<CouponModel> mCouponList;
    /**
     * Set once the unique query has returned its last page, or at once when nobody is logged in
     * because that query is then skipped; checkCouponsLoaded needs both flags true.
     */
    protected boolean mCouponUniqueLoaded;
    protected boolean mCouponGenericLoaded;
    /**
     * When set, this receives every back press instead of the activity's own exit check, until
     * removeOnBackPressedListener clears it.
     */
    protected OnBackPressedListener mOnBackPressedListener;

    /**
     * Implemented by whatever needs to take over the back button while registered through
     * setOnBackPressedListener.
     */
    public interface OnBackPressedListener
    {
        void onBackPressed();
    }

    /**
     * Only one listener is held; setting another replaces the previous one.
     */
    public void setOnBackPressedListener(OnBackPressedListener listener)
    {
        mOnBackPressedListener = listener;
    }

    public void removeOnBackPressedListener()
    {
        mOnBackPressedListener = null;
    }

    /**
     * Rebuilds the controllers on every start and starts their loads; loads that need an account
     * run only when isLoggedIn is true, while news, cart, cashback, generic coupons and the
     * anonymous customer card are fetched regardless.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        Modules modules = Modules.getInstance(this);

        if (modules.CASHBACK()) {
            mCashbackController = new CashbackController(this);
            mCashbackController.getCashbacks(new CashbackHandler());
        }

        if (modules.NEWS_MENU()) {
            mNewsController = new NewsController(this);
            mNewsController.loadNewsItemsList(new NewsControllerHandler());
        }

        if (modules.SHOP_CART()) {
            mCartController = new CartController(this);
            mCartController.loadShoppingCart(new CartControllerHandler());
        }

        // The order controller is created even when logged out, because checkPendingOrders below
        // uses it without a login check.
        if (modules.SHOP_ORDER()) {

            mOrderController = new OrderController(this);
            if (isLoggedIn())
                mOrderController.getOrderOverview(new OrderOverviewHandler(), null);
        }

        if (modules.SAVINGS_ACCOUNT()) {

            mSavingsController = new SavingsAccountController(this);
            if (isLoggedIn())
                mSavingsController.getSavingsAccount(new SavingsAccountHandler());
        }

        // The person and notification controllers are created whatever the modules say, so they
        // are never null afterwards; only their loads depend on being logged in.
        mPersonController = new PersonController(this);
        if (isLoggedIn())
            mPersonController.loadPerson(new PersonControllerHandler());

        mNotificationList = new ArrayList<>();
        mNotificationController = new NotificationController(this);
        if (isLoggedIn())
            mNotificationController.getNotifications(null, new GetNotificationListener());

        // A pending order reported by the controller opens PendingOrderActivity, routed through
        // LinkingFactory like the other intents started here.
        if (modules.SHOP_ORDER()) {
            mOrderController.checkPendingOrders(new OrderController.CheckPendingOrdersListener() {
                @Override
                public void hasPendingOrder(OrderModel pendingOrder) {
                    Intent intent = new Intent(HomeActivity.this, PendingOrderActivity.class);
                    startActivity(LinkingFactory.getIntent(HomeActivity.this, intent));
                }
            });
        }

        if (Modules.getInstance(this).CUSTOMERCARD()) {
            mCustomerCardController = new CustomerCardController(this);
            // An anonymous card is requested only when none is stored; the handler's callbacks are
            // empty.
            if (!CustomerCardController.hasCustomerCard(this))
                mCustomerCardController.getAnonymousCustomerCard(new CustomerCardHandler());
        }

        if (Modules.getInstance(this).COUPONS()) {
            // The list and both flags are reset before any request so results from an earlier
            // start are not merged into this one.
            mCouponList = new ArrayList<>();
            mCouponUniqueLoaded = false;
            mCouponGenericLoaded = false;

            mCouponController = new CouponController(this);
            // Logged out, the unique query is skipped and its flag marked done, so the generic
            // result alone can complete checkCouponsLoaded.
            if (isLoggedIn()) {
                mCouponController.getCoupons(new LoadCouponListHandler("unique"), "unique", null, null);
                mCouponController.getFavouriteCoupons(new GetFavouriteCouponListener());
            } else
                mCouponUniqueLoaded = true;

            // Generic coupons load for everyone; each handler carries its type so later pages are
            // asked for with the same query.
            mCouponController.getCoupons(new LoadCouponListHandler("generic"), "generic", null, null);
        }

        if (Modules.getInstance(this).SAVER_BOOK()) {
            // The saver book is cleared on every start, even when logged out, and reloaded only
            // when logged in.
            SaverBookController.clearSaverBook(this);
            if (isLoggedIn()) {
                mSaverBookController = new SaverBookController(this);
                mSaverBookController.getSaverBooks(new LoadSaverBookListHandler(), null);
            }
        }
    }

    @Override
    protected boolean isLoggedIn() {
        return Account.isLoggedIn(this);
    }

    /**
     * The settings page's location switch asks for the permission through this activity, so the
     * answer is handed back to that page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Stop the controllers when the activity is stopped
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Each null check is needed because module-gated controllers stay null while their module
        // is off.
        if (mNewsController != null)
            mNewsController.stop();

        if (mCartController != null)
            mCartController.stop();

        if (mOrderController != null)
            mOrderController.stop();

        if (mPersonController != null)
            mPersonController.stop();

        if (mCustomerCardController != null)
            mCustomerCardController.stop();

        if (mCouponController != null)
            mCouponController.stop();

        if (mSaverBookController != null)
            mSaverBookController.stop();

        if (mNotificationController != null)
            mNotificationController.stop();

        if (mCashbackController != null)
            mCashbackController.stop();

        if (mSavingsController != null)
            mSavingsController.stop();
    }

    /**
     * Tapping the drawer header opens RegisterActivity, whether or not someone is logged in.
     */
    @Override
    protected void headerClick() {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivity(LinkingFactory.getIntent(this, intent));
    }

    /**
     * Fills the drawer header from the person already loaded, read through a new PersonController
     * so it does not depend on mPersonController, which exists only after onStart. Logged out, the
     * avatar is cleared; logged in with no person loaded yet, only the placeholder image is set
     * and the texts are left unchanged here.
     */
    @Override
    protected void updateHeaderView(RoundedImageView navigationAvatar, TextView navigationTitle, TextView navigationSubtitle, ImageView navigationIcon)
    {
        super.updateHeaderView(navigationAvatar, navigationTitle, navigationSubtitle, navigationIcon);

        if (isLoggedIn()) {
            PersonController personController = new PersonController(this);
            PersonModel person = personController.getLoadedPerson();

            navigationAvatar.setDefaultImageResId(R.drawable.profile_placeholder);
            if (person != null) {
                navigationAvatar.setImageUrl(person.avatarUrl, RequestManager.getImageLoader(this));

                String personName;
                // A non-empty infix goes between first and last name, giving three space-separated
                // parts; a null or empty infix gives two.
                if ((person.infix != null) && (!person.infix.isEmpty())) {
                    personName = String.format("%s %s %s", person.firstName, person.infix, person.lastName);
                } else {
                    personName = String.format("%s %s", person.firstName, person.lastName);
                }
                navigationTitle.setText(personName);
                String pointsText = formatPointsText();
                navigationSubtitle.setText(pointsText);
            }
        } else {
            navigationAvatar.setImageDrawable(null);
        }
    }

    /**
     * The stored points count is divided by 100 before formatting, so a stored 1250 is passed to
     * the formatter as 12.5; the Utils formatter decides the digits shown, and the points string
     * resource follows after a space.
     */
    protected String formatPointsText() {
        NumberFormat formatter = Utils.getPointsFormatter();
        String pointsText = String.format("%s %s", formatter.format(MenuCountItemHelper.getCount(this, MenuCountItemHelper.POINTS) / 100f), getString(R.string.la_general_spaarpunten));
        return pointsText;
    }

    /**
     * Maps a drawer menu id to the fragment class to show, each passed through
     * LinkingFactory.getFragmentClass. An unknown id is logged and yields the plain Fragment
     * class, so callers never receive null.
     */
    @Override
    protected Class<?> getFragmentClassById(String id)
    {
        Class fragmentClass;
        switch (id) {
            case "menu_item_start":
                fragmentClass = LinkingFactory.getFragmentClass(this, HomeFragment.class);
                break;
            case "menu_item_earn":
                fragmentClass = LinkingFactory.getFragmentClass(this, EarnFragment.class);
                break;
            case "menu_item_login":
                fragmentClass = LinkingFactory.getFragmentClass(this, LoginFragment.class);
                break;
            case "menu_item_account_account":
                fragmentClass = LinkingFactory.getFragmentClass(this, AccountFragment.class);
                break;
            case "menu_item_shop":
                fragmentClass = LinkingFactory.getFragmentClass(this, ShopFragment.class);
                break;
            case "menu_item_news":
                fragmentClass = LinkingFactory.getFragmentClass(this, NewsListFragment.class);
                break;
            case "menu_item_faq":
                fragmentClass = LinkingFactory.getFragmentClass(this, FaqListFragment.class);
                break;
            case "menu_item_cart":
                fragmentClass = LinkingFactory.getFragmentClass(this, CartFragment.class);
                break;
            case "menu_item_about":
                fragmentClass = LinkingFactory.getFragmentClass(this, AboutFragment.class);
                break;
            case "menu_item_orders":
                fragmentClass = LinkingFactory.getFragmentClass(this, OrderOverviewFragment.class);
                break;
            case "menu_item_coupons":
                fragmentClass = LinkingFactory.getFragmentClass(this, CouponFragment.class);
                break;
            case "menu_item_cashback":
                fragmentClass = LinkingFactory.getFragmentClass(this, CashbackListFragment.class);
                break;
            case "menu_item_saver_book":
                fragmentClass = LinkingFactory.getFragmentClass(this, SaverBookFragment.class);
                break;
            case "menu_item_customercard":
                fragmentClass = LinkingFactory.getFragmentClass(this, CustomerCardFragment.class);
                break;
            case "menu_item_settings":
                fragmentClass = LinkingFactory.getFragmentClass(this, SettingsFragment.class);
                break;
            case "menu_item_notifications":
                fragmentClass = LinkingFactory.getFragmentClass(this, NotificationListFragment.class);
                break;

            case "menu_item_image_recognition":
                fragmentClass = LinkingFactory.getFragmentClass(this, ImageRecognitionFragment.class);
                break;

            default:
                Log.d(TAG, String.format("Fragment: %s not found", id));
                fragmentClass = Fragment.class;
                break;
        }

        return fragmentClass;
    }

    /**
     * Takes the superclass title and only logs when it is empty; an empty title is still returned.
     */
    @Override
    protected String getTitleByName(String id)
    {
        String title = super.getTitleByName(id);
        if (title.length() == 0)
            Log.d(TAG, String.format("Title not found for: %s", id));

        return title;
    }

    /**
     * Returns the badge text for a menu item as a decimal string. Most ids read a stored count
     * from MenuCountItemHelper, while coupons and saver book ask their controllers for the number
     * of new items. Ids without a badge give "0" after a debug log.
     */
    @Override
    protected String getMenuItemCount(ConfigParser.MenuItem menuItem)
    {
        String count;
        switch (menuItem.id) {

            case "menu_item_news":
                count = "" + MenuCountItemHelper.getCount(this, MenuCountItemHelper.NEWS);
                break;
            case "menu_item_cart":
                count = "" + MenuCountItemHelper.getCount(this, MenuCountItemHelper.ITEMS_IN_CART);
                break;

            case "menu_item_orders":
                count = "" + MenuCountItemHelper.getCount(this, MenuCountItemHelper.ORDER_COUNT);
                break;

            case "menu_item_cashback":
                count = "" + MenuCountItemHelper.getCount(this, MenuCountItemHelper.CASHBACK);
                break;

            case "menu_item_coupons":
                int newCouponCount = CouponController.getNewCouponsCount(this);
                count = String.format(new Locale("NL-nl"), "%d", newCouponCount);
                break;

            case "menu_item_saver_book":
                int newStampCount = SaverBookController.getNewStampsCount(this);
                count = String.format(new Locale("NL-nl"), "%d", newStampCount);
                break;

            case "menu_item_notifications":
                count = "" + MenuCountItemHelper.getCount(this, MenuCountItemHelper.NOTIFICATION);
                break;

            default:
                Log.d(TAG, String.format("menuItem.id: %s not found", menuItem.id));
                count = "0";
                break;
        }

        return count;
    }

    /**
     * A registered listener fully takes over the back press; otherwise the activity finishes only
     * when checkForExitOnBackPressed returns true.
     */
    @Override
    public void onBackPressed()
    {
        if (mOnBackPressedListener != null)
            mOnBackPressedListener.onBackPressed();
        else
        {
            if (checkForExitOnBackPressed()) {
                finish();
            }
        }
    }

    /**
     * Passes the ids of every loaded news item to updateSeenItems under the NEWS key, then
     * refreshes the drawer counts and broadcasts the update; failures are ignored.
     */
    protected class NewsControllerHandler implements NewsController.NewsItemListListener
    {
        @Override
        public void onCompleted(@NonNull ArrayList<NewsModel> newsItemList)
        {
            ArrayList<String> ids = new ArrayList<>();
            for (NewsModel newsItem : newsItemList) {
                ids.add(newsItem.getId());
            }

            MenuCountItemHelper.updateSeenItems(HomeActivity.this, MenuCountItemHelper.NEWS, ids);
            updateActiveMenuItems();

            onContentUpdated();
        }

        @Override
        public void onFailed(@NonNull String error)
        {
            // TODO: Implement onFailed() error in this activity
        }
    }

    /**
     * On success the whole cart is handed to MenuCountItemHelper for the cart badge; a failure
     * leaves the previous count as it was.
     */
    protected class CartControllerHandler implements CartController.GetCartControllerListener
    {
        @Override
        public void onFailed(@NonNull String error)
        {

        }

        @Override
        public void onCompleted(@NonNull CartModel cart)
        {
            MenuCountItemHelper.updateCartItems(HomeActivity.this, cart);
            updateActiveMenuItems();

            onContentUpdated();
        }
    }

    /**
     * Stores the total number of products across all orders as the order badge, e.g. two orders
     * with 3 and 1 products give 4; an empty list stores 0.
     */
    protected class OrderOverviewHandler implements OrderController.GetOverviewListener
    {
        @Override
        public void onFailed(@NonNull String error)
        {

        }

        @Override
        public void onCompleted(@NonNull List<OrderModel> orderList)
        {
            int products = 0;
            for (OrderModel order : orderList) {
                products += order.products.size();
            }

            MenuCountItemHelper.putCount(HomeActivity.this, MenuCountItemHelper.ORDER_COUNT, products);
            updateActiveMenuItems();

            onContentUpdated();
        }
    }

    /**
     * Both failure paths only log. On success the loaded person's account id is given to the
     * application as its user identifier before the counts refresh.
     */
    protected class PersonControllerHandler implements PersonController.PersonControllerListener
    {
        @Override
        public void onNoConnection()
        {
            Log.e(TAG, "Failed to load person");
        }

        @Override
        public void onLoadingFailed(@NonNull String error)
        {
            Log.e(TAG, "Failed to load person");
        }

        @Override
        public void onLoadingCompleted()
        {
            LoyaltyAppApplication application = (LoyaltyAppApplication) getApplication();
            application.setUserIdentifier(mPersonController.getLoadedPerson().accountId);

            updateActiveMenuItems();
            onContentUpdated();
        }
    }

    /**
     * Success only refreshes the drawer counts and broadcasts; the returned model itself is not
     * read here.
     */
    protected class SavingsAccountHandler implements SavingsAccountController.SavingsAccountListener
    {
        @Override
        public void onModuleNotActive(String error)
        {
            Log.e(TAG, error);
        }

        @Override
        public void onFailed(String error)
        {
            Log.i(TAG, error);
        }

        @Override
        public void onCompleted(SavingsAccountModel savingsAccount)
        {
            updateActiveMenuItems();
            onContentUpdated();
        }
    }

    /**
     * Both callbacks are empty, so nothing in this activity reacts to the anonymous card request.
     */
    protected class CustomerCardHandler implements CustomerCardController.AnonymousCustomerCardControllerListener
    {
        @Override
        public void onLoadingFailed(@NonNull String error)
        {
        }

        @Override
        public void onLoadingCompleted(@NonNull String barcode, @NonNull String type)
        {
        }
    }

    /**
     * Follows the paging of one coupon query: each page is appended to mCouponList, and a non-null
     * _last value requests the next page with this same handler and type. Only when no _last value
     * comes back is the matching flag set and checkCouponsLoaded tried; a type other than unique
     * or generic sets no flag.
     */
    protected class LoadCouponListHandler implements CouponController.CouponControllerListener
    {
        private final String mType;

        public LoadCouponListHandler(String type) {
            mType = type;
        }

        @Override
        public void onFailed(@NonNull String error)
        {
            // TODO: implement
        }

        @Override
        public void onCompleted(ArrayList<CouponModel> couponList, String _last)
        {
            mCouponList.addAll(couponList);

            if (_last != null)
                mCouponController.getCoupons(this, mType, null, _last);
            else
            {
                if (mType.equals("unique"))
                    mCouponUniqueLoaded = true;
                else if (mType.equals("generic"))
                    mCouponGenericLoaded = true;

                checkCouponsLoaded();
            }
        }
    }

    protected class GetFavouriteCouponListener implements CouponController.GetFavouriteListener
    {
        @Override
        public void onCompleted(ArrayList<String> couponIdList)
        {
            // TODO: implement
        }

        @Override
        public void onFailed(@NonNull String error)
        {
            // TODO: Implement
        }
    }

    /**
     * Does its work only after both coupon queries are done, whichever finishes last; the ids of
     * all gathered coupons go to updateSeenItems under the COUPON key before the broadcast and
     * count refresh.
     */
    protected void checkCouponsLoaded()
    {
        if (mCouponUniqueLoaded && mCouponGenericLoaded) {

            ArrayList<String> ids = new ArrayList<>();
            for (CouponModel coupon : mCouponList)
                ids.add(coupon.id);

            MenuCountItemHelper.updateSeenItems(HomeActivity.this, MenuCountItemHelper.COUPON, ids);
            onContentUpdated();
            updateActiveMenuItems();
        }
    }

    /**
     * On success the saver book badge is set to the controller's count of new stamps; the loaded
     * list itself is not read.
     */
    protected class LoadSaverBookListHandler implements SaverBookController.SaverBookControllerListener
    {
        @Override
        public void onLoadingFailed(@NonNull String error) {
            // TODO: implement
        }

        @Override
        public void onLoadingCompleted(@NonNull ArrayList<SaverBookModel> list) {

            int seenSaverbooks = SaverBookController.getNewStampsCount(HomeActivity.this);
            MenuCountItemHelper.putCount(HomeActivity.this, MenuCountItemHelper.SAVER_BOOK, seenSaverbooks);

            onContentUpdated();
        }
    }

    protected class CashbackHandler implements CashbackController.CashbacksListener {

        @Override
        public void onFailed(@NonNull String error) {

        }

        @Override
        public void onCompleted(@NonNull ArrayList<CashbackModel> list) {

            for (int i=0; i<list.size(); i++) {
                boolean seen = MenuCountItemHelper.isItemSeen(HomeActivity.this, MenuCountItemHelper.CASHBACK, list.get(i).getId());
                if (seen) {
                    MenuCountItemHelper.putCount(HomeActivity.this, MenuCountItemHelper.CASHBACK, 0);
                    MenuCountItemHelper.addSeenItem(HomeActivity.this, MenuCountItemHelper.CASHBACK, list.get(i).getId());
                }
            }

            onContentUpdated();
            updateActiveMenuItems();
        }
    }

    /**
     * Sends the CONTENT_UPDATED action through LocalBroadcastManager, so only receivers registered
     * inside this app's process see it.
     */
    protected void onContentUpdated()
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(CONTENT_UPDATED));
    }

    /**
     * Only the overload that carries a paging value does work; the other two callbacks are empty.
     */
    protected class GetNotificationListener implements NotificationController.GetNotificationsListener
    {
        @Override
        public void onCompleted(ArrayList<NotificationModel> result)
        {
            // Not in use
        }

        @Override
        public void onFailed(String errorString)
        {
            // Not in use
        }

        @Override
        public void onCompleted(@NonNull ArrayList<NotificationModel> notificationList, @NonNull String last)
        {
            // The list keeps growing across calls within one start, so the count below covers
            // every notification received so far, not only this batch.
            mNotificationList.addAll(notificationList);

            // Count notifications that are neither seen nor read
            int notifications = 0;
            ArrayList<String> ids = new ArrayList<>();
            for (NotificationModel notification : mNotificationList)
            {
                ids.add(notification.getId());
                boolean seen = MenuCountItemHelper.isItemSeen(HomeActivity.this, MenuCountItemHelper.NOTIFICATION, notification.getId())
                        || MenuCountItemHelper.isItemRead(HomeActivity.this, MenuCountItemHelper.NOTIFICATION, notification.getId());
                if (!seen)
                    notifications += 1;
            }

            // For example, five notifications of which two are seen and one other is read give a
            // badge of 2.
            MenuCountItemHelper.putCount(HomeActivity.this, MenuCountItemHelper.NOTIFICATION, notifications);
            onContentUpdated();
            updateActiveMenuItems();
        }

    }

    /**
     * Supplies the drawer's image menu item with the loaded person's avatar URL, or null when no
     * person has been loaded.
     */
    @Override
    protected String getImageMenuItemUrl()
    {
        PersonController personController = new PersonController(this);
        PersonModel person = personController.getLoadedPerson();
        return (person == null) ? null : person.avatarUrl;
    }
}
