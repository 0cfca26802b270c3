/*
 * Covers the notification inbox and detail, geofence and image-recognition rewards, news, push
 * messages and full-screen video, driving real activities on Robolectric against the test backend.
 * Each test gets a new AppHost and a fresh process in setUp, and tests that need an account log in
 * first. Helpers open sections from Home's drawer, wait for a detail to finish loading, and work
 * out the relative date the app should show from the backend's reference time t0, so the date
 * checks hold whenever the tests run. Some tests replace a fragment's controller or read a private
 * VideoView field to reach paths the UI alone does not expose.
 */
package com.evvorix.loyaltyapp.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.fcframework.news.NewsDetailActivity;
import com.evvorix.host.AppHost;
import com.evvorix.lastdlib.ImageCarousel;
import com.evvorix.lastdlib.SXAuth;
import com.evvorix.lastdlib.gms.GcmListenerService;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.coupons.CouponActivity;
import com.evvorix.loyaltyapp.news.NewsActivity;
import com.evvorix.loyaltyapp.shop.ShopActivity;
import com.evvorix.stdlib.FullScreenVideoActivity;
import com.google.gson.JsonObject;
import com.plotprojects.retail.android.FilterableNotification;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Jobs N1-N8: the notification inbox, a notification, rewards, news and push messages. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    /**
     * One day in milliseconds, used to turn the backend's day offsets into times.
     */
    private static final long DAY = 86400000L;
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        AppHost.freshProcess();
    }

    private void login() {
        // An empty string from the host's login means the login succeeded.
        assertEquals("", host.login("demo@example.com", "Welkom123"));
    }

    /** The host opens a Plot notification: the broadcast the manifest's open receiver gets. */
    static void openGeofenceNotification(String data) {
        // This is the same action the geofence tests build from their prefix; the id plot-1 is
        // fixed, and data carries the campaign id or link.
        Intent open = new Intent("com.evvorix.appelsientje.plot.OpenNotification");
        open.putExtra("notification", new FilterableNotification("plot-1", data));
        AppHost.app().sendBroadcast(open);
    }

    /** The date a list or detail shows for an item the backend dates daysAgo (sent in seconds). */
    private static String shownDate(int daysAgo) {
        long t0 = AppHost.<Long>backendState("t0");
        // For example, daysAgo 2 gives t0 minus 172800000; dividing by 1000 and multiplying back
        // drops the milliseconds, because the backend sends whole seconds. The result is then
        // formatted relative to now.
        return DateUtils.getRelativeTimeSpanString((t0 - daysAgo * DAY) / 1000 * 1000).toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void openFromMenu(HomeActivity home, int title) {
        ListView drawer = home.findViewById(R.id.std_left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Clicks every drawer entry whose text equals the title of the given string resource.
            if (home.getString(title).equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(null, i, drawer.getItemIdAtPosition(i));
            }
        }
        host.settle();
    }

    private static List<Boolean> seen(RecyclerView list) {
        List<Boolean> seen = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Gives one flag per item, in adapter order, covering all items and not only the rows
            // on screen; an item is true when its view type is the seen type.
            seen.add(list.getAdapter().getItemViewType(i) == NotificationListFragment.VIEW_TYPE_SEEN_NOTIFICATION);
        }
        return seen;
    }

    private NotificationDetailActivity waitForDetail() {
        NotificationDetailActivity detail = host.waitFor(NotificationDetailActivity.class, 10000);
        // The test treats the scroll view turning visible as the sign that the detail has loaded,
        // so the fields are not read while still empty.
        assertTrue(host.runUntil(() -> detail.findViewById(R.id.la_notification_detail_scroll_view).getVisibility() == View.VISIBLE, 10000));
        return detail;
    }

    @Test
    public void n1_inbox() {
        login();
        HomeActivity home = host.launch(HomeActivity.class);
        Button dashboard = home.findViewById(R.id.home_dashboard_notifications_button);
        // The dashboard button's text carries the unread count, which is two for the demo account.
        assertTrue(host.runUntil(() -> dashboard.getText().toString().equals("2 nieuwe berichten"), 10000));

        dashboard.performClick();
        NotificationActivity inbox = host.waitFor(NotificationActivity.class, 5000);
        RecyclerView list = inbox.findViewById(R.id.la_notification_list_recycler_view);
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 2, 10000));
        host.settle();
        // Showing the list clears the menu's notification count to zero.
        assertEquals(0, MenuCountItemHelper.getCount(inbox, MenuCountItemHelper.NOTIFICATION));
        // The first row's TextViews show the title, the message and a date two days back, in that
        // order.
        assertEquals(Arrays.asList("Welkom in de app", "Spaar punten, verzamel stempels en bestel leuke producten.",
                shownDate(2)), AppHost.texts(list.getChildAt(0)));
        // Both notifications start unseen, before either one is opened.
        assertEquals(Arrays.asList(false, false), seen(list));

        // Its internal link (notification.detail m1) opens the notification.
        list.getChildAt(0).performClick();
        // The detail's title differs from the text the list showed for the same item.
        assertEquals("Welkom", text(waitForDetail(), R.id.la_notification_detail_title));

        // Read and shown, both are seen now.
        NotificationActivity again = host.launch(NotificationActivity.class);
        RecyclerView list2 = again.findViewById(R.id.la_notification_list_recycler_view);
        assertTrue(host.runUntil(() -> list2.getAdapter().getItemCount() == 2, 10000));
        assertEquals(Arrays.asList(true, true), seen(list2));
    }

    @Test
    public void n1_inboxPagesUntilTheCursorOrThePageRunsOut() {
        login();
        NotificationActivity inbox = host.launch(NotificationActivity.class);
        NotificationListFragment fragment = (NotificationListFragment) inbox.getSupportFragmentManager()
                .findFragmentByTag(NotificationActivity.NOTIFICATION_FRAGMENT_TAG);
        // The first load must finish before the controller is swapped, so its results cannot mix
        // with the fake pages.
        assertTrue(host.runUntil(() -> fragment.mViewItems.size() == 2, 10000));

        List<String> asked = new ArrayList<>();
        // The fake pages by cursor: null gives item a with cursor a, a gives item b with cursor b,
        // and b gives an empty page with cursor c.
        fragment.mNotificationController = new NotificationController(inbox) {
            @Override
            public void getNotifications(String last, GetNotificationsListener listener) {
                asked.add(last);
                ArrayList<NotificationModel> page = new ArrayList<>();
                String next = last == null ? "a" : last.equals("a") ? "b" : "c";
                if (!"b".equals(last)) {
                    page.add(new NotificationModel(next, "Bericht " + next, "", new Date(), "", "", "", 0,
                            "", "", "", "", new ArrayList<>(), 0));
                }
                // The reply is posted to the main looper, so the listener runs as a later message
                // rather than inside the call.
                new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(page, next));
            }
        };
        // reloadData starts paging again from the first page, with a null cursor.
        fragment.reloadData();
        // First page, the page after "a", then an empty page after "b": its cursor "c" is not asked.
        assertTrue(host.runUntil(() -> asked.size() == 3, 10000));
        host.settle();
        // Paging asked with null, then a, then b, and stopped there; the list now holds the two
        // fake items instead of the first load's two.
        assertEquals(Arrays.asList(null, "a", "b"), asked);
        RecyclerView list = inbox.findViewById(R.id.la_notification_list_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Bericht b", AppHost.texts(list.getChildAt(1)).get(0));
    }

    @Test
    public void n2_notification() {
        HomeActivity home = host.launch(HomeActivity.class);
        // parseURI returns true here and opens the detail for m1 on top of Home.
        assertTrue(NavigationHelper.parseURI(home, Uri.parse("appelsientje://notification/detail/m1")));
        NotificationDetailActivity detail = waitForDetail();

        assertEquals("Welkom", text(detail, R.id.la_notification_detail_title));
        assertEquals("Fijn dat je er bent. Bekijk je coupons om direct voordeel te hebben.",
                text(detail, R.id.la_notification_detail_message).trim());
        assertEquals(shownDate(2), text(detail, R.id.la_notification_detail_date_time));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.la_notification_detail_image_layout).getVisibility());
        // One image URL reaches the carousel, and the image layout is shown.
        assertEquals(1, ((ImageCarousel) detail.findViewById(R.id.la_notification_detail_image_carousel)).getImageUrls().size());

        Button link = detail.findViewById(R.id.la_notification_detail_link_button);
        assertEquals("Bekijken", link.getText().toString());
        link.performClick();
        // The link button of m1 leads to the coupons screen.
        assertNotNull(host.waitFor(CouponActivity.class, 5000));

        // Opened without a notification id, the screen closes in onCreate, so Android runs no
        // onStart or onResume.
        assertTrue(Robolectric.buildActivity(NotificationDetailActivity.class).create().get().isFinishing());
    }

    @Test
    public void n3_claimGeofenceReward() {
        login();
        // The campaign id is passed as bare text, without any JSON wrapper.
        openGeofenceNotification("gf01evvorixamsterdam00001");
        NotificationDetailActivity detail = waitForDetail();
        assertEquals("Bonus in de winkel", text(detail, R.id.la_notification_detail_title));
        Button claim = detail.findViewById(R.id.la_notification_detail_link_button);
        assertEquals("Beloning ophalen", claim.getText().toString());

        claim.performClick();
        // Claiming switches the button to its already-claimed label and disables it, and a toast
        // reports that no claims are left.
        assertTrue(host.runUntil(() -> claim.getText().toString().equals("Al opgehaald"), 10000));
        assertFalse(claim.isEnabled());
        assertEquals(detail.getString(R.string.la_notification_detail_feedback_no_claims_left), ShadowToast.getTextOfLatestToast());
        // The backend holds exactly one claim entry, and its count is 1.
        assertEquals(Arrays.asList(1), new ArrayList<>(AppHost.<Map<String, Integer>>backendState("geofenceClaims").values()));
    }

    @Test
    public void n3_claimWhenLoggedOutAsksToLogInFirst() {
        openGeofenceNotification("gf01evvorixamsterdam00001");
        NotificationDetailActivity detail = waitForDetail();
        // Without an account, the claim button opens the register screen and nothing reaches the
        // backend.
        detail.findViewById(R.id.la_notification_detail_link_button).performClick();
        assertNotNull(host.waitFor(RegisterActivity.class, 5000));
        host.settle();
        assertTrue(AppHost.<Map<String, Integer>>backendState("geofenceClaims").isEmpty());
    }

    @Test
    public void n4_claimImageRecognitionReward() throws Exception {
        login();
        // The scanner's claim for a won voucher (the recognition engine itself cannot run here).
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:8089/loyalty/v1/imagerecognition/ir1/claim").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Auth-Token", SXAuth.getAuthToken(AppHost.app()));
        post.getOutputStream().write("recognitionTargetId=pak_multivruchten".getBytes());
        JSONObject result = new JSONObject(new String(post.getInputStream().readAllBytes())).getJSONObject("result");
        // The notification id sits inside misc, which is itself a JSON string and so is parsed a
        // second time.
        String id = new JSONObject(result.getString("misc")).getString("notificationId");

        // As the scanner's result opens it.
        Intent intent = new Intent(AppHost.app(), NotificationDetailActivity.class).putExtra("notificationId", id);
        // Opened with only the id, so the detail has to load the notification itself.
        host.launch(NotificationDetailActivity.class, intent);
        NotificationDetailActivity detail = waitForDetail();
        Button claim = detail.findViewById(R.id.la_notification_detail_link_button);
        assertEquals("Beloning ophalen", claim.getText().toString());
        claim.performClick();
        assertTrue(host.runUntil(() -> claim.getText().toString().equals("Al opgehaald"), 10000));

        // The backend keeps it claimed.
        host.launch(NotificationDetailActivity.class, intent);
        Button again = waitForDetail().findViewById(R.id.la_notification_detail_link_button);
        // A new screen instance reads the claimed state back and shows the button disabled.
        assertEquals("Al opgehaald", again.getText().toString());
        assertFalse(again.isEnabled());
    }

    @Test
    public void n5_browseNews() {
        HomeActivity home = host.launch(HomeActivity.class);
        // The three unread news items show as the menu's news count before the section is opened.
        assertTrue(host.runUntil(() -> MenuCountItemHelper.getCount(home, MenuCountItemHelper.NEWS) == 3, 10000));
        openFromMenu(home, R.string.menu_title_news);
        RecyclerView list = home.findViewById(R.id.la_news_list_recycler_view);
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == 3, 10000));
        host.settle();
        // Showing the list clears that count.
        assertEquals(0, MenuCountItemHelper.getCount(home, MenuCountItemHelper.NEWS));
        assertEquals(Arrays.asList("Nieuw: de scanactie", "Scan en win", shownDate(1)), AppHost.texts(list.getChildAt(0)));

        list.getChildAt(0).performClick();
        NewsDetailActivity detail = host.waitFor(NewsDetailActivity.class, 5000);
        // The first row opens its detail, which is checked by its title.
        assertTrue(host.runUntil(() -> text(detail, R.id.la_news_detail_title).equals("Nieuw: de scanactie"), 10000));

        // The "news" link and URI open the list on its own screen.
        assertTrue(NavigationHelper.parseURI(home, Uri.parse("appelsientje://news")));
        // The URI opens a separate NewsActivity that lists the same three items.
        RecyclerView list2 = host.waitFor(NewsActivity.class, 5000).findViewById(R.id.la_news_list_recycler_view);
        assertTrue(host.runUntil(() -> list2.getAdapter().getItemCount() == 3, 10000));
    }

    @Test
    public void n6_readNewsAndFollowItsButton() {
        Intent intent = new Intent(AppHost.app(), NewsDetailActivity.class).putExtra(NewsDetailActivity.NEWS_ITEM_ID_TAG, "n3");
        NewsDetailActivity detail = host.launch(NewsDetailActivity.class, intent);
        assertTrue(host.runUntil(() -> text(detail, R.id.la_news_detail_title).equals("Nieuwe producten in de webwinkel"), 10000));
        // The backend dates n3 nine days back.
        assertEquals(shownDate(9), text(detail, R.id.la_news_detail_date_time));

        Button link = detail.findViewById(R.id.la_news_detail_link_button);
        assertEquals("Bekijken", link.getText().toString());
        link.performClick();
        ShopActivity shop = host.waitFor(ShopActivity.class, 5000);
        // The news button opens the shop on category c1 and logs one click measurement for item
        // n3.
        assertEquals("c1", shop.getIntent().getStringExtra("categoryId"));
        List<JsonObject> measurements = AppHost.backendState("measurements");
        assertTrue(host.runUntil(() -> measurements.size() == 1, 10000));
        assertEquals("newsItemCTAClick", measurements.get(0).get("event").getAsString());
        assertEquals("n3", measurements.get(0).getAsJsonObject("meta").get("newsItemId").getAsString());
    }

    @Test
    public void n7_pushMessageShowsANotificationThatFollowsItsLink() throws Exception {
        Context app = AppHost.app();
        // A GCM receive intent is aimed straight at the listener service, with the title, the
        // message, the link type ilt and the link il as extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GcmListenerService.class)
                .putExtra("from", "1234").putExtra("title", "Nieuw bericht").putExtra("message", "Scan en win")
                .putExtra("ilt", "news").putExtra("il", "n1");
        app.startService(push);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's notification manager shadow keeps the posted notifications, so exactly one
        // must appear.
        assertTrue(host.runUntil(() -> shadowOf(manager).getAllNotifications().size() == 1, 10000));
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Nieuw bericht", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Scan en win", shown.extras.getString(Notification.EXTRA_TEXT));

        // Sending the content intent follows link type news and id n1 to the news detail.
        shown.contentIntent.send();
        NewsDetailActivity detail = host.waitFor(NewsDetailActivity.class, 5000);
        assertTrue(host.runUntil(() -> text(detail, R.id.la_news_detail_title).equals("Nieuw: de scanactie"), 10000));
    }

    @Test
    public void n8_videoFullScreen() throws Exception {
        // Opened as a geofence notification is, with its model.
        String url = "http://localhost:8089/video/v1.mp4";
        // The model has type VIDEO and two URLs, the video first and an image second; the view
        // must play the first.
        NotificationModel video = new NotificationModel("v1", "Video", "", new Date(), "", "", "", NotificationModel.VIDEO,
                "<p>Kijk</p>", "Bekijk de video", "", "", new ArrayList<>(Arrays.asList(url, "http://localhost:8089/img/v1.png")), 0);
        NotificationDetailActivity detail = host.launch(NotificationDetailActivity.class, new Intent(AppHost.app(),
                NotificationDetailActivity.class).putExtra("notificationId", "v1").putExtra("notificationModel", video));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.la_notification_detail_video_layout).getVisibility());
        VideoView view = detail.findViewById(R.id.la_notification_detail_video_container);
        // Robolectric's VideoView shadow records the path that was set on the view.
        assertEquals(url, ((ShadowVideoView) Shadow.extract(view)).getVideoPath());

        // The controller's full screen button (the last one it added).
        java.lang.reflect.Field field = VideoView.class.getDeclaredField("mMediaController");
        field.setAccessible(true);
        ViewGroup controller = (ViewGroup) field.get(view);
        // getChildCount minus 1 is the last index, so an empty controller would throw here.
        controller.getChildAt(controller.getChildCount() - 1).performClick();
        FullScreenVideoActivity full = host.waitFor(FullScreenVideoActivity.class, 5000);
        assertNotNull(full);
        VideoView player = full.findViewById(com.evvorix.stdlib.R.id.videoView);
        ShadowVideoView shadowPlayer = Shadow.extract(player);
        assertEquals(url, shadowPlayer.getVideoPath());
        // The full-screen player is started on the same URL.
        assertEquals(ShadowVideoView.START, shadowPlayer.getCurrentVideoState());
        // Calling the completion listener by hand acts as the video ending, after which the screen
        // must be finishing.
        shadowPlayer.getOnCompletionListener().onCompletion(null);
        assertTrue(full.isFinishing());
    }
}
