/*
 * Shows the home screen: a header that is either a logged-in dashboard (name, avatar, points,
 * notification count) or a join pitch, a RecyclerView of banners, and a button that opens
 * EarnActivity. onCreateView finds the views and builds the adapter and mBannerList, which onStart
 * then uses to show, reload or rebind the banners. mBannerList is shared by the adapter, the
 * BannerController callback and the click handlers, and is saved in the instance state so a
 * recreated fragment can skip the network load. Product banners run one-second countdowns on
 * mCountDownHandler, and onStop clears them all.
 */
package com.evvorix.fcframework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.fcframework.utils.PriceLayout;
import com.evvorix.fcframework.utils.SplashHelper;
import com.evvorix.loyaltyapp.EarnActivity;
import com.evvorix.loyaltyapp.MenuCountItemHelper;
import com.evvorix.loyaltyapp.NavigationHelper;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.account.AccountActivity;
import com.evvorix.loyaltyapp.banners.BannerController;
import com.evvorix.loyaltyapp.banners.BannerModel;
import com.evvorix.loyaltyapp.notifications.NotificationActivity;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.PersonModel;
import com.evvorix.loyaltyapp.shop.ProductController;
import com.evvorix.loyaltyapp.shop.ProductModel;
import com.evvorix.loyaltyapp.shop.ShopActivity;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.DateUtils;
import com.evvorix.stdlib.LearnPager;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.ToolTip;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Bundle key under which a non-empty banner list is saved by onSaveInstanceState and read back
     * by onCreateView.
     */
    protected static final String BANNER_LIST_TAG = "BannerListTag";
    /**
     * Delay in milliseconds between countdown ticks; the first tick is also delayed by this
     * amount, so a product banner shows its loader for about one second before the digits appear.
     */
    protected static final int COUNTDOWN_UPDATE_TIME = 1000;


    protected RecyclerView mRecyclerView;
    protected ProgressBar mProgressBar;


    /**
     * Reads mBannerList directly; the list object may be replaced in the completion callback, and
     * the adapter always looks up the current field.
     */
    protected BannerAdapter mAdapter;
    protected BannerController mBannerController;
    /**
     * Filled from the saved state or by BannerControllerListener.onCompleted; an empty list makes
     * onStart start a network load instead of a rebind.
     */
    protected ArrayList<BannerModel> mBannerList;
    /**
     * Built without an explicit Looper, so its callbacks run on the looper of the thread that
     * created the fragment; every countdown runnable is posted here so that onStop can drop them
     * all with one call.
     */
    protected Handler mCountDownHandler = new Handler();

    protected ViewGroup mDashboardView;
    protected RoundedImageView mDashboardAvatar;
    protected TextView mDashboardWelcomeTextView;
    protected TextView mDashboardPointsTextView;
    protected Button mDashboardNotificationButton;
    protected Button mDashboardShopButton;
    protected ViewGroup mPitchView;
    protected Button mPitchButton;
    protected FloatingActionButton mFabEan;
    /**
     * Set once by toolTipIsShowed and never reset to null here, which keeps later onStart calls
     * from creating a second tooltip.
     */
    protected ToolTip mToolTip;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up once here; the header and banner methods below assume these fields
        // are set before onStart runs.
        View view = inflater.inflate(R.layout.home_fragment, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.home_recycler_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.home_progress_bar);
        mPitchView = (ViewGroup) view.findViewById(R.id.home_pitch_layout);
        mPitchButton = (Button) view.findViewById(R.id.home_pitch_join_button);
        mDashboardView = (ViewGroup) view.findViewById(R.id.home_dashboard_layout);
        mDashboardWelcomeTextView = (TextView) view.findViewById(R.id.home_dashboard_welcome_text_view);
        mDashboardPointsTextView = (TextView) view.findViewById(R.id.home_dashboard_points_text_view);
        mDashboardAvatar = (RoundedImageView) view.findViewById(R.id.home_dashboard_avatar);
        mDashboardNotificationButton = (Button) view.findViewById(R.id.home_dashboard_notifications_button);
        mDashboardShopButton = (Button) view.findViewById(R.id.home_dashboard_shop_button);

        mFabEan = (FloatingActionButton) view.findViewById(R.id.home_fab);
        // The floating button gets its own listener class, while the pitch and dashboard buttons
        // share this fragment's onClick and are told apart by view id.
        mFabEan.setOnClickListener(new OnFABClickListener());

        mPitchButton.setOnClickListener(this);
        mDashboardNotificationButton.setOnClickListener(this);
        mDashboardShopButton.setOnClickListener(this);

        // The controller is kept in a field so onStop can stop any request it still has running.
        mBannerController = new BannerController(getContext());
        mAdapter = new BannerAdapter();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(layoutManager);

        // A restored list is used only if the key is present, which happens only when the list was
        // non-empty at save time; otherwise an empty list makes onStart fetch banners.
        if (savedInstanceState != null && savedInstanceState.containsKey(BANNER_LIST_TAG)) {
            mBannerList = savedInstanceState.getParcelableArrayList(BANNER_LIST_TAG);
        } else {
            mBannerList = new ArrayList<BannerModel>();
        }



        // Opens the onboarding screen whenever LearnPager reports the "onboarding" page at 1 as
        // not yet shown; this runs on every view creation until that changes.
        if (!LearnPager.isShown(getActivity(),"onboarding", 1)) {
            Intent intent = new Intent(getActivity(), OnboardingActivity.class);
            startActivity(LinkingFactory.getIntent(getContext(), intent));
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty list is not written, so after recreation the missing key leads to a fresh load
        // rather than an empty restored list.
        if (mBannerList != null && mBannerList.size() != 0) {
            outState.putParcelableArrayList(BANNER_LIST_TAG, mBannerList);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The header is refreshed on every start so a login or logout made in another screen shows
        // up when the user returns.
        updateHeader();


        FragmentActivity activity = getActivity();
        if (activity instanceof HomeActivity) {
            ((HomeActivity)activity).initActionBarIcon();
        }



        // A list that is already filled (restored, or kept from before onStop) is only rebound;
        // rebinding also reposts the countdowns that onStop removed.
        if (mBannerList.size() == 0) {
            loadBanners();
        } else {
            bindBanners();
        }

        if (mFabEan != null)
        {
            // Called on every start, but toolTipIsShowed creates a tooltip only once per fragment
            // instance.
            toolTipIsShowed(getContext(), mFabEan, getString(R.string.fc_home_dashboard_fab_tooltip));
        }

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Each branch wraps its Intent with LinkingFactory.getIntent before starting it; ids that
        // match none of the three buttons do nothing.
        if (id == R.id.home_pitch_join_button) {//register
            Intent registration = new Intent(getContext(), RegisterActivity.class);
            // The "showSignUp" extra asks RegisterActivity for its sign-up path, since the pitch
            // is shown only to users who are not logged in.
            registration.putExtra("showSignUp",true);
            startActivity(LinkingFactory.getIntent(getContext(), registration));
        } else if (id == R.id.home_dashboard_shop_button) {
            Intent shop = new Intent(getContext(), ShopActivity.class);
            startActivity(LinkingFactory.getIntent(getContext(), shop));
        } else if (id == R.id.home_dashboard_notifications_button) {
            Intent notitification = new Intent(getContext(), NotificationActivity.class);
            startActivity(LinkingFactory.getIntent(getContext(), notitification));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, so a
        // "HomeActivity:ContentUpdated" broadcast sent while the fragment is paused does not
        // refresh the header.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mContentUpdatedReceiver, new IntentFilter("HomeActivity:ContentUpdated"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mContentUpdatedReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the controller and clearing every handler callback keeps banner responses and
        // countdown ticks from touching the views while the fragment is stopped; onStart restarts
        // both.
        if (mBannerController != null) {
            mBannerController.stop();
        }
        if (mCountDownHandler != null) {
            // Passing null removes all pending callbacks and messages on this handler, that is
            // every countdown runnable at once.
            mCountDownHandler.removeCallbacksAndMessages(null);
        }


        FragmentActivity activity = getActivity();
        if (activity instanceof HomeActivity) {
            ((HomeActivity)activity).initActionBarDefault();
        }

    }

    /**
     * Chooses which of the two header layouts is visible from the login state; only the dashboard
     * branch fills in person and count data.
     */
    protected void updateHeader() {
        if (Account.isLoggedIn(getActivity())) {
            mDashboardView.setVisibility(View.VISIBLE);
            mPitchView.setVisibility(View.GONE);
            updateDashboard();

        } else {
            mPitchView.setVisibility(View.VISIBLE);
            mDashboardView.setVisibility(View.GONE);
        }
    }

    protected void updateDashboard() {
        // Uses the person the controller already holds; if it returns null, the name and avatar
        // are left as they were, but the points and notification lines are still updated.
        PersonController personController = new PersonController(getContext());
        PersonModel person = personController.getLoadedPerson();

        if (person != null) {

            if (!TextUtils.isEmpty(person.firstName)) {
                // The first name is also written to shared preferences through SplashHelper
                // whenever it is non-empty.
                SplashHelper.writePersonFirstNameToSharedPref(person.firstName, getContext());
                mDashboardWelcomeTextView.setText(getString(R.string.fc_home_dashboard_welcome_text, person.firstName));
            }

            if (!TextUtils.isEmpty(person.avatarUrl)) {
                mDashboardAvatar.setImageUrl(person.avatarUrl, RequestManager.getImageLoader(getContext()));

                // The listener is attached only when an avatar URL exists, and it checks the login
                // state again at click time, opening the account screen or the register screen to
                // match.
                mDashboardAvatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.createGAEventButtonPress(getActivity(), R.string.ga_home_account_button);
                        if (Account.isLoggedIn(getActivity())) {
                            Intent intent = new Intent(getActivity(), AccountActivity.class);
                            intent.putExtra("finishOnLogout", true);
                            startActivity(LinkingFactory.getIntent(getActivity(), intent));
                        } else {
                            Intent intent = new Intent(getActivity(), RegisterActivity.class);
                            intent.putExtra("finishOnLogout", true);
                            startActivity(LinkingFactory.getIntent(getActivity(), intent));
                        }
                    }
                });
            }
        }

        // The stored points count is divided by 100 before formatting, so a stored 1250 becomes
        // 12.5 and is passed to the points formatter from Utils.
        double points = MenuCountItemHelper.getCount(getActivity(), MenuCountItemHelper.POINTS) / 100.0;
        NumberFormat pointsFormatter = Utils.getPointsFormatter();
        String message = getString(R.string.fc_home_dashboard_points_text,
                pointsFormatter.format(points));
        // The "/" in the formatted message is covered by the ic_euro_sparen icon through
        // insertImageToText.
        mDashboardPointsTextView.setText(insertImageToText(R.drawable.ic_euro_sparen,message,"/",getContext()));
        int newNotifications = MenuCountItemHelper.getCount(getContext(), MenuCountItemHelper.NOTIFICATION);
        // The button text is changed only for a non-zero count, so at zero it keeps its previous
        // or layout text.
        if (newNotifications != 0) {
            mDashboardNotificationButton.setText(getString(R.string.fc_home_dashboard_notification_count_button, newNotifications));
        }
    }

    /**
     * Creates and shows a tooltip keyed "earn" above the given view, but only while
     * ToolTip.isShown reports that key at 1 as not shown and no tooltip exists yet in this
     * fragment.
     */
    public void toolTipIsShowed(Context context, View view, String message){
        if (isNotShowed(context) && mToolTip == null) {

            mToolTip = new ToolTip(context, "earn", view, null, Gravity.TOP, message);
            mToolTip.show();
        }
    }

    private boolean isNotShowed(Context context){
        return !ToolTip.isShown(context, "earn", 1);
    }

    /**
     * Called after the floating button opens the earn screen; the tooltip is removed only if one
     * was created and ToolTip still reports it as not shown.
     */
    public void removeToolTip(Context context){
        if (mToolTip != null && isNotShowed(context)){
            mToolTip.remove();
        }
    }


    /**
     * Covers the first regex match of replaceString in message with an ImageSpan of the drawable,
     * sized to the drawable's intrinsic width and height; the text itself is kept, so copy or
     * accessibility still sees the replaced characters.
     */
    public SpannableStringBuilder insertImageToText(int image, String message, String replaceString, Context applicationContext){


        Bitmap icon = BitmapFactory.decodeResource(applicationContext.getResources(), image);
        BitmapDrawable iconDrawable = new BitmapDrawable(applicationContext.getResources(), icon);
        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());

        // replaceString is used as a regular expression, so characters with regex meaning must be
        // escaped by the caller; "/" has none and matches literally.
        Pattern word = Pattern.compile(replaceString);
        Matcher match = word.matcher(message);
        SpannableStringBuilder span = new SpannableStringBuilder(message);

        // Only the first match is replaced; if none is found, the message is returned as plain
        // text with no span.
        if (match.find()) {
            span.setSpan( new ImageSpan(iconDrawable), match.start(), match.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);}

        return span;
    }


    /**
     * The list is made INVISIBLE rather than GONE while the spinner shows; bindBanners reverses
     * both when the callback completes.
     */
    protected void loadBanners() {
        mProgressBar.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.INVISIBLE);
        // Results come back through BannerControllerListener, which refills mBannerList and calls
        // bindBanners.
        mBannerController.getBanners(new BannerControllerListener());
    }

    private void bindBanners() {
        mProgressBar.setVisibility(View.INVISIBLE);
        mRecyclerView.setVisibility(View.VISIBLE);
        // A full data-set change rebinds every visible holder, which also restarts each product
        // banner's countdown.
        mAdapter.notifyDataSetChanged();
    }

    protected void onBannerClicked(int position) {
        // getAdapterPosition returns NO_POSITION when the holder's position is not currently
        // known, for example during a layout change, so such clicks are dropped instead of
        // indexing the list with -1.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        BannerModel banner = mBannerList.get(position);
        Utils.createGAEventButtonPress(getActivity(), R.string.ga_home_banner__button, banner.id);
        // The banner's link type and link are handed to NavigationHelper, which decides where to
        // go; the banner id is sent with the analytics event first.
        NavigationHelper.parseInternalLink(getActivity(), banner.internalLinkType, banner.internalLink);
    }


    /**
     * Used for both the legacy view type and "AppBanner" banners; a click anywhere on the item
     * goes to onBannerClicked.
     */
    protected class LegacyBannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected NetworkImageView mImageView;

        public LegacyBannerViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            mImageView = (NetworkImageView) itemView.findViewById(R.id.home_banner_legacy_image);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            onBannerClicked(position);
        }
    }

    /**
     * The whole item and, when the banner has a call-to-action text, its button both lead to the
     * same onBannerClicked call.
     */
    public class CTASmartBannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public NetworkImageView imageView;
        public Button ctaButton;

        public CTASmartBannerViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            imageView = (NetworkImageView) itemView.findViewById(R.id.home_banner_cta_image);
            ctaButton = (Button) itemView.findViewById(R.id.home_banner_cta_button);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            onBannerClicked(position);
        }
    }

    /**
     * Holds the views of a product banner and the countdown runnable currently posted for this
     * holder, so a rebind can cancel it before posting a new one.
     */
    protected class ProductSmartBannerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Null when no countdown runs for this holder; set and cleared only in
         * bindProductSmartBannerViewHolder.
         */
        protected Runnable runnable;


        protected ViewGroup productLayout;
        protected TextView bannerTitleTextView;
        protected TextView titleTextView;
        protected PriceLayout priceLayout;
        protected NetworkImageView imageView;
        protected NetworkImageView discountImageView;
        protected ProgressBar loader;
        protected ViewGroup countDownView;
        /**
         * Each time unit is shown as two separate one-digit text views, filled from the first and
         * second character of the two-digit string built in the countdown runnable.
         */
        protected TextView daysLeft1TextView;
        protected TextView daysLeft2TextView;
        protected TextView hoursLeft1TextView;
        protected TextView hoursLeft2TextView;
        protected TextView separator1TextView;
        protected TextView minutesLeft1TextView;
        protected TextView minutesLeft2TextView;
        protected TextView separator2TextView;
        protected TextView secondsLeft1TextView;
        protected TextView secondsLeft2TextView;

        public ProductSmartBannerViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            productLayout = (ViewGroup) itemView.findViewById(R.id.home_banner_product_layout);
            bannerTitleTextView = (TextView) itemView.findViewById(R.id.home_banner_product_banner_title);
            titleTextView = (TextView) itemView.findViewById(R.id.home_banner_product_title);
            priceLayout = (PriceLayout) itemView.findViewById(R.id.home_banner_product_pricelayout);
            imageView = (NetworkImageView) itemView.findViewById(R.id.home_banner_product_image);
            discountImageView = (NetworkImageView) itemView.findViewById(R.id.home_banner_product_discount_image);
            loader = (ProgressBar) itemView.findViewById(R.id.home_banner_product_loader);
            countDownView = (ViewGroup) itemView.findViewById(R.id.home_banner_product_countdown_view);
            daysLeft1TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_days_1);
            daysLeft2TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_days_2);
            hoursLeft1TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_hours_1);
            hoursLeft2TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_hours_2);
            separator1TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_separator_1);
            minutesLeft1TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_minutes_1);
            minutesLeft2TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_minutes_2);
            separator2TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_separator_2);
            secondsLeft1TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_seconds_1);
            secondsLeft2TextView = (TextView) itemView.findViewById(R.id.home_banner_product_countdown_seconds_2);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            onBannerClicked(position);
        }
    }

    /**
     * Maps each banner's type string to one of three layouts and binds the fields of each holder
     * kind from mBannerList.
     */
    protected class BannerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_TYPE_LEGACY = 0;
        private static final int VIEW_TYPE_DEFAULT = 1;
        private static final int VIEW_TYPE_SMART_PRODUCT = 2;
        private static final int VIEW_TYPE_SMART_CTA = 3;

        /**
         * An empty type or any unlisted type keeps the starting value 0, the legacy layout; for
         * example "cta" gives 3, "AppBanner" gives 1 and "SmartBannerProduct" gives 2.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = 0;
            BannerModel banner = mBannerList.get(position);
            if (!TextUtils.isEmpty(banner.type)) {
                switch (banner.type) {
                    case "cta":
                        viewType = VIEW_TYPE_SMART_CTA;
                        break;
                    case "AppBanner":
                        viewType = VIEW_TYPE_DEFAULT;
                        break;
                    case "SmartBannerProduct":
                        viewType = VIEW_TYPE_SMART_PRODUCT;
                        break;
                }
            }

            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // getItemViewType only returns 0 to 3, and all four are handled here, so the holder
            // returned is not null for those types.
            switch (viewType) {
                case VIEW_TYPE_LEGACY:
                case VIEW_TYPE_DEFAULT:
                    View legacyBanner = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_banner_legacy, parent, false);
                    holder = new LegacyBannerViewHolder(legacyBanner);
                    break;
                case VIEW_TYPE_SMART_PRODUCT:
                    View productBanner = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_smartbanner_product, parent, false);
                    holder = new ProductSmartBannerViewHolder(productBanner);
                    break;
                case VIEW_TYPE_SMART_CTA:
                    View ctaBanner = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_banner_cta, parent, false);
                    holder = new CTASmartBannerViewHolder(ctaBanner);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The view type is computed again from the position so the cast below matches the
            // holder class that onCreateViewHolder made for the same type.
            int viewType = getItemViewType(position);
            switch (viewType) {
                case VIEW_TYPE_LEGACY:
                case VIEW_TYPE_DEFAULT:
                    bindLegacyBannerViewHolder((LegacyBannerViewHolder) holder, position);
                    break;
                case VIEW_TYPE_SMART_PRODUCT:
                    bindProductSmartBannerViewHolder((ProductSmartBannerViewHolder) holder, position);
                    break;
                case VIEW_TYPE_SMART_CTA:
                    bindCTASmartBannerViewHolder((CTASmartBannerViewHolder) holder, position);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mBannerList.size();
        }

        protected void bindLegacyBannerViewHolder(LegacyBannerViewHolder viewHolder, int position) {
            BannerModel banner = mBannerList.get(position);
            viewHolder.mImageView.setImageUrl(banner.imageUrl, RequestManager.getImageLoader(getActivity()));
        }

        /**
         * The call-to-action button is filled only when misc has "callToAction"; its listener
         * forwards to the holder's own onClick, so both targets share one path.
         */
        protected void bindCTASmartBannerViewHolder(final CTASmartBannerViewHolder viewHolder, int position) {
            BannerModel banner = mBannerList.get(position);
            viewHolder.imageView.setImageUrl(banner.imageUrl, RequestManager.getImageLoader(getActivity()));
            if (banner.misc.containsKey("callToAction")) {
                viewHolder.ctaButton.setText(banner.misc.get("callToAction"));
                viewHolder.ctaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewHolder.onClick(view);
                    }
                });
            }
        }

        protected void bindProductSmartBannerViewHolder(final ProductSmartBannerViewHolder viewHolder, int position) {
            BannerModel banner = mBannerList.get(position);
            // A recycled holder may still have a countdown posted for its previous banner;
            // removing it first stops two runnables from writing into the same digit views.
            if (viewHolder.runnable != null) {
                mCountDownHandler.removeCallbacks(viewHolder.runnable);
                viewHolder.runnable = null;
            }
            // Loader visible and countdown hidden until the first tick; if no end time can be
            // parsed no tick ever runs and the loader stays visible.
            viewHolder.loader.setVisibility(View.VISIBLE);
            viewHolder.countDownView.setVisibility(View.INVISIBLE);

            if (banner.misc.containsKey("title")) {
                viewHolder.bannerTitleTextView.setText(banner.misc.get("title"));
            }

            if (banner.misc.containsKey("product")) {
                ProductModel product = null;
                try {
                    // The product is parsed from a JSON string in misc; a parse failure is printed
                    // and leaves product null, so the product fields are left untouched.
                    product = ProductController.parseProduct(new JSONObject(banner.misc.get("product")), false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (product != null) {
                    viewHolder.titleTextView.setText(product.name);
                    viewHolder.priceLayout.init();
                    // With equal min and max prices, the layout shows the msrp as the from price
                    // next to the actual price; otherwise only the minimum price is shown, passed
                    // with true.
                    if (product.maxPriceEuro == product.minPriceEuro) {
                        viewHolder.priceLayout.setFromPrice(product.msrp);
                        viewHolder.priceLayout.setActualPrice(product.minPriceEuro);
                    } else {
                        viewHolder.priceLayout.setActualPrice(product.minPriceEuro, true);
                    }
                    viewHolder.priceLayout.setPointsPrice(product.maxPricePoints);
                }
            }

            viewHolder.imageView.setImageUrl(banner.imageUrl, RequestManager.getImageLoader(getActivity()));

            if (banner.misc.containsKey("discount")) {
                viewHolder.discountImageView.setImageUrl(banner.misc.get("discount"), RequestManager.getImageLoader(getActivity()));
            } else {
                // Setting a null URL clears any discount image a recycled holder still showed for
                // an earlier banner.
                viewHolder.discountImageView.setImageUrl(null, RequestManager.getImageLoader(getActivity()));
            }

            if (banner.misc.containsKey("specialDealOffline")) {
                Date date = null;
                // The end time is parsed as a fixed-format timestamp whose trailing Z is a
                // literal, and the GMT time zone makes it read as UTC.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                try {
                    date = sdf.parse(banner.misc.get("specialDealOffline"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (date != null) {
                    final Date finalDate = date;
                    viewHolder.runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Each value from DateUtils is zero-padded to at least two digits, so
                            // 7 becomes "07" and the two boxes show 0 and 7.
                            String daysLeft = String.format("%02d", DateUtils.daysFromNow(finalDate));
                            String hoursLeft = String.format("%02d", DateUtils.hoursFromNow(finalDate));
                            String minutesLeft = String.format("%02d", DateUtils.minutesFromNow(finalDate));
                            String secondsLeft = String.format("%02d", DateUtils.secondsFromNow(finalDate));

                            viewHolder.loader.setVisibility(View.GONE);
                            viewHolder.countDownView.setVisibility(View.VISIBLE);

                            viewHolder.daysLeft1TextView.setText(String.valueOf(daysLeft.charAt(0)));
                            viewHolder.daysLeft2TextView.setText(String.valueOf(daysLeft.charAt(1)));

                            viewHolder.hoursLeft1TextView.setText(String.valueOf(hoursLeft.charAt(0)));
                            viewHolder.hoursLeft2TextView.setText(String.valueOf(hoursLeft.charAt(1)));

                            viewHolder.minutesLeft1TextView.setText(String.valueOf(minutesLeft.charAt(0)));
                            viewHolder.minutesLeft2TextView.setText(String.valueOf(minutesLeft.charAt(1)));

                            viewHolder.secondsLeft1TextView.setText(String.valueOf(secondsLeft.charAt(0)));
                            viewHolder.secondsLeft2TextView.setText(String.valueOf(secondsLeft.charAt(1)));

                            // Once the end time has passed, the banners are reloaded, and
                            // onCompleted drops product banners whose deal has ended; otherwise
                            // the runnable reposts itself for the next second.
                            if (finalDate.getTime() <= System.currentTimeMillis()) {
                                loadBanners();
                            } else {
                               mCountDownHandler.postDelayed(this, COUNTDOWN_UPDATE_TIME);
                            }
                        }
                    };
                    // The first tick is posted with the same one-second delay as the repeats.
                    mCountDownHandler.postDelayed(viewHolder.runnable, COUNTDOWN_UPDATE_TIME);
                }
            }
        }
    }

    /**
     * Receives the banner load result and fills the shared mBannerList.
     */
    protected class BannerControllerListener implements BannerController.BannerControllerListener {

        @Override
        public void onFailed(String errorString) {
            // Only the spinner is hidden; the list keeps the INVISIBLE state set by loadBanners.
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onCompleted(ArrayList<BannerModel> bannerList) {
            // The existing list object is cleared and refilled rather than replaced, so a restored
            // list and the adapter keep reading the same instance.
            if (mBannerList != null) {
                mBannerList.clear();
            } else {
                mBannerList = new ArrayList<>();
            }
            for (BannerModel banner : bannerList) {
                // Banners of any type other than "SmartBannerProduct" are added unchanged and keep
                // the order of the response.
                if (banner.type.equals("SmartBannerProduct")) {
                    // product banners are only shown while their deal is still running
                    if (banner.misc.containsKey("specialDealOffline")) {
                        Date date = null;
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        try {
                            date = sdf.parse(banner.misc.get("specialDealOffline"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // A product banner is kept only when its end time parsed and lies more
                        // than 60 milliseconds after the current time; a missing key or a parse
                        // failure leaves it out.
                        if (date != null && date.getTime() > (System.currentTimeMillis() + 60)) {
                            mBannerList.add(banner);
                        }
                    }
                } else {
                    mBannerList.add(banner);
                }
            }
            // Binding here shows the list and hides the spinner even when the filtered list is
            // empty.
            bindBanners();
        }
    }

    /**
     * Refreshes only the header, not the banners, when the content-updated broadcast arrives while
     * the fragment is resumed.
     */
    private BroadcastReceiver mContentUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateHeader();
        }
    };


    protected class OnFABClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v){
            // Opens the earn screen through LinkingFactory, then asks removeToolTip to take down
            // the tooltip that points at this button.
            Intent eanScanner = new Intent(getContext(), EarnActivity.class);
            startActivity(LinkingFactory.getIntent(getContext(), eanScanner));
            removeToolTip(getContext());
        }
    }
}
