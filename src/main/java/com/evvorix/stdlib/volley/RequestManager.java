/*
 * Lazily creates one process-wide Volley request queue and one image loader built on it. The queue
 * sends every request through a HurlStack that adds a User-Agent header.
 */
package com.evvorix.stdlib.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Volley request manager to provide singletons for the request queue and image loader
 */
public class RequestManager {

    private static RequestQueue msRequestQueue = null;
    private static ImageLoader msImageLoader = null;

    /**
     * Instantiate the RequestQueue.
     */
    public static RequestQueue getRequestQueue(Context ctx) {

        if (msRequestQueue == null) {

            final HttpStack stack = new HurlStack() {

                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    // Prefixes the platform's http.agent system property.
                    String userAgent = "Evvorix/1.0  " + System.getProperty("http.agent");
                    connection.addRequestProperty("User-Agent", userAgent);

                    return connection;
                }
            };

            // The application context is used so the cached queue does not keep the caller's
            // activity alive.
            msRequestQueue = Volley.newRequestQueue(ctx.getApplicationContext(), stack);
        }

        return msRequestQueue;
    }

    public static ImageLoader getImageLoader(Context context) {

        if (msImageLoader == null) {

            // Calling getRequestQueue here creates the queue first if needed, so both share one
            // queue.
            msImageLoader = new ImageLoader(getRequestQueue(context), new BitmapLruImageCache(context));
        }

        return msImageLoader;
    }

}
