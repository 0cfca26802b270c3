package com.evvorix.fcframework;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.evvorix.host.AppHost;
import com.evvorix.loyaltyapp.coupons.MemberSteps;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Steps of the fc section job tests: a drawer section, and the web page the app hands to a browser. */
public final class Screens {

    private Screens() {
    }

    /** Picks a section from Home's drawer by its title and returns the fragment it shows. */
    public static Fragment section(AppHost host, HomeActivity home, String title) {
        MemberSteps.pick(host, home, title);
        home.getSupportFragmentManager().executePendingTransactions();
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** What a browser gets for the link the app opened: the status and the page. */
    public static String page(Intent view) throws IOException {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        HttpURLConnection connection = (HttpURLConnection) new URL(view.getDataString()).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return connection.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
