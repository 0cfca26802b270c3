/*
 * Replaces the loyalty-app news detail link button. When the news item has an internal link type,
 * the button logs an analytics button-press, opens the link through NavigationHelper and sends a
 * newsItemCTAClick in-store measurement carrying the item's id; otherwise the button is hidden.
 */
package com.evvorix.fcframework.news;

import android.text.TextUtils;
import android.view.View;

import com.evvorix.fcframework.geofencemeasurement.GeofenceMeasurementController;
import com.evvorix.fcframework.geofencemeasurement.GeofenceMeasurementModel;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.news.NewsModel;
import com.evvorix.stdlib.Utils;

import java.util.HashMap;

public class NewsDetailActivity extends com.evvorix.loyaltyapp.news.NewsDetailActivity
{
    /**
     * Prüft ob ein internLink konfiguriert und zeigt dann
     * einen Button an
     *
     * @param news Modell mit news item
     */
    @Override
    protected void initLinkButton(final NewsModel news)
    {
        // Only the link type is checked; a null or empty type hides the button, while the link
        // value itself is passed on unchecked.
        if (TextUtils.isEmpty(news.getInternalLinkType()))
        {
            mLinkButton.setVisibility(View.GONE);
        }
        else
        {
            mLinkButton.setText(R.string.la_news_detail_view);
            mLinkButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The analytics event is labelled with the news title and is recorded before
                    // navigation starts.
                    Utils.createGAEventButtonPress(NewsDetailActivity.this, R.string.ga_news_view__button, Utils.makeGALabel(news.getTitle()));

                    // Öffnen des news deeplink
                    NavigationHelper.parseInternalLink(NewsDetailActivity.this, news.getInternalLinkType(), news.getInternalLink());

                    // und gleich einen instoreMeasurement event senden
                    GeofenceMeasurementController gfController = new GeofenceMeasurementController(NewsDetailActivity.this);
                    // Holds a single key, newsItemId, taken from the base class's mNewsItemId; if
                    // that id is null, the JSON put drops the key and meta is sent as {}.
                    HashMap<String, String> meta = new HashMap<String, String>();
                    meta.put("newsItemId", mNewsItemId);
                    GeofenceMeasurementModel measurement = new GeofenceMeasurementModel();
                    measurement.event = "newsItemCTAClick";
                    measurement.meta = meta;
                    // The timestamp is the click time in milliseconds since the epoch, not the
                    // time the request reaches the server.
                    measurement.timestamp = System.currentTimeMillis();

                    // A new controller is created per click, and its listener does nothing, so
                    // both success and failure are silent to the user and navigation does not wait
                    // for the request.
                    gfController.instoreMeasurement(measurement, new GeofenceMeasurementController.InstoreMeasurementListener()
                    {
                        @Override
                        public void onCompleted()
                        {
                        }

                        @Override
                        public void onFailed(String errorString)
                        {
                        }
                    });

                }
            });
        }
    }
}
