package com.evvorix.loyaltyapp.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.ListView;

import com.evvorix.fcframework.HomeActivity;
import com.evvorix.host.AppHost;
import com.evvorix.loyaltyapp.saverbook.SaverBookController;

/** Steps of the coupon, customer-card and saver-book job tests, each through the app's own code. */
public final class MemberSteps {

    private MemberSteps() {
    }

    /** Starts Home and picks a section from the drawer by its title. */
    public static HomeActivity openSection(AppHost host, String title) {
        return pick(host, host.launch(HomeActivity.class), title);
    }

    /** Picks a section from Home's drawer by its title. */
    public static HomeActivity pick(AppHost host, HomeActivity home, String title) {
        ListView drawer = home.findViewById(com.evvorix.stdlib.R.id.std_left_drawer);
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            if (title.equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(null, i, 0);
            }
        }
        host.idle();
        return home;
    }

    /** The app's own login code with the backend's demo account. */
    public static void logIn(AppHost host) {
        assertEquals("", host.login("demo@example.com", "Welkom123"));
    }

    /** The demo's card s1 holds 7 of 10 stamps: a code of 3 fills it (the app's own stamp-code call). */
    public static void fillStampCard(AppHost host) {
        boolean[] done = {false};
        new SaverBookController(AppHost.app()).useCode("s1", "DOP0005", new SaverBookController.UseCodeListener() {
            public void onSuccess(boolean success, String message, String extra, int stamps) {
                done[0] = success;
            }

            public void onFailed(String message) {
                fail(message);
            }
        });
        assertTrue(host.runUntil(() -> done[0], 5000));
    }
}
