/*
 * Shows a partner's terms in a WebView, loading them through PartnerController. The partner ID
 * comes from saved state, or on first start from the launching intent. The request is cancelled in
 * onPause and sent again in onResume unless the terms have already arrived, which mRequestStopped
 * and mTermsLoaded track. The terms HTML is wrapped in a page with an optional stylesheet before
 * it is loaded.
 */
package com.evvorix.loyaltyapp.shop;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvorix.loyaltyapp.R;
import com.evvorix.stdlib.BaseActivity;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.StylingUtils;
import com.evvorix.stdlib.Utils;

public class PartnerTermsActivity extends BaseActivity {

    private static final String TAG = "PartnerTermsActivity";

    protected ProgressBar mProgressBar;
    protected WebView mWebView;

    /**
     * Font asset file, size and colour used by formatHTML; the stylesheet is added only when all
     * three are non-null.
     */
    protected String mHtmlTypeface;
    protected Integer mHtmlFontSize;
    protected String mHtmlColor;

    protected PartnerController mPartnerController;
    protected String mPartnerId;

    protected Typeface mTitleTypeface;

    /**
     * Set by onPause; while mTermsLoaded is false, it makes onResume send the request again.
     */
    private boolean mRequestStopped;
    private boolean mTermsLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_terms_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.std_toolbar_actionbar);
        setSupportActionBar(toolbar);

        mProgressBar = (ProgressBar) findViewById(R.id.la_shop_terms_progress_bar);
        mWebView = (WebView) findViewById(R.id.la_shop_terms_webview);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        StylingUtils.styleHomeAsUpIndicator(actionBar, this);

        // With no title typeface the plain string is used; otherwise a span applies the typeface
        // across the whole title.
        if(mTitleTypeface != null) {
            SpannableString title = new SpannableString(getString(R.string.la_shop_partner_terms_label));
            title.setSpan(new CustomTypefaceSpan("", mTitleTypeface), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(title);
        } else {
            actionBar.setTitle(getString(R.string.la_shop_partner_terms_label));
        }

        // Saved state takes priority so the ID survives recreation; a missing ID is only logged.
        if (savedInstanceState != null && savedInstanceState.containsKey("partnerId")) {
            mPartnerId = savedInstanceState.getString("partnerId");
        } else {
            mPartnerId = getIntent().getStringExtra("partnerId");
        }
        if (mPartnerId == null) {
            Log.e(TAG, "no partnerId set");
        }

        mPartnerController = new PartnerController(this);
        mPartnerController.loadPartnerDetail(new PartnerControllerHandler(), mPartnerId);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("partnerId", mPartnerId);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.createGAScreenView(this, R.string.ga_shop_partneragreements);
        // The first onResume after onCreate finds mRequestStopped false, so no second request goes
        // out. After a failure mTermsLoaded stays false, so pausing and resuming retries.
        if (mRequestStopped && !mTermsLoaded) {
            mRequestStopped = false;
            mProgressBar.setVisibility(View.VISIBLE);
            mPartnerController.loadPartnerDetail(new PartnerControllerHandler(), mPartnerId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPartnerController.stop();
        mRequestStopped = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected String formatHTML(String html) {
        String stylesheet = "";
        if (mHtmlColor != null & mHtmlTypeface != null && mHtmlFontSize != null) {
            // Declares the font from the app's asset folder under the name font, then applies it
            // to the body along with the size and colour.
            stylesheet = "<style> @font-face " +
                    "{font-family: font; src: url('file:///android_asset/" + mHtmlTypeface + "')} "+
                    "body {font-family:'font'; font-size:"+ mHtmlFontSize + "; color:"+ mHtmlColor+";}</style>";
        }

        // The terms text is inserted into the body as raw HTML.
        String partnerTermsHTML = "<html><head>"+stylesheet+"</head><body>" + html + "</body></html>";

        return partnerTermsHTML;
    }

    protected class PartnerControllerHandler implements PartnerController.LoadPartnerControllerListener {
        @Override
        public void onNoConnection() {
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(PartnerTermsActivity.this, R.string.la_error_the_request_timed_out, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onLoadingFailed(String errorString) {
            mProgressBar.setVisibility(View.INVISIBLE);
            Toast.makeText(PartnerTermsActivity.this, errorString, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onLoadingCompleted(PartnerModel partnerModel) {
            // Marks the terms as loaded so later resumes do not fetch them again.
            mTermsLoaded = true;
            mProgressBar.setVisibility(View.INVISIBLE);
            mWebView.setVisibility(View.VISIBLE);

            // A null base URL is used, and the UTF-8 encoding matches the default set on the
            // WebView in onCreate.
            mWebView.loadDataWithBaseURL(null, formatHTML(partnerModel.terms), "text/html", "utf-8", null);

        }
    }
}
