/*
 * Builds the loyalty app's home screen: a banner carousel, a welcome line, an avatar, and earn and
 * shop buttons styled from theme attributes. onCreateView reads the theme once into fields, loads
 * the fonts and wires the views and click handlers. onStart requests banners, and onResume draws
 * the welcome text. When an account is logged in, onResume chains person loading, a pending-order
 * check and a savings-account load, which ends by formatting the balance into the personal welcome
 * message. onPause stops every controller that was created, and the deprecated StyleHelper styles
 * the buttons only when a subclass assigns it.
 */
package com.evvorix.loyaltyapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.annotation.StyleRes;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvorix.lastdlib.ImageCarousel;
import com.evvorix.lastdlib.Modules;
import com.evvorix.lastdlib.Utils;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.account.AccountActivity;
import com.evvorix.loyaltyapp.banners.BannerController;
import com.evvorix.loyaltyapp.banners.BannerModel;
import com.evvorix.loyaltyapp.cashback.controller.CashbackController;
import com.evvorix.loyaltyapp.cashback.model.CashbackModel;
import com.evvorix.loyaltyapp.person.PersonController;
import com.evvorix.loyaltyapp.person.SavingsAccountController;
import com.evvorix.loyaltyapp.person.SavingsAccountModel;
import com.evvorix.loyaltyapp.shop.OrderController;
import com.evvorix.loyaltyapp.shop.OrderModel;
import com.evvorix.loyaltyapp.shop.PendingOrderActivity;
import com.evvorix.loyaltyapp.shop.ShopActivity;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.CustomTypefaceSpan;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.typeface.TypeFaceLoaderFactory;
import com.evvorix.stdlib.typeface.TypefaceLoader;
import com.evvorix.stdlib.volley.RequestManager;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Subclasses can replace behaviour through the protected fields and the protected handler classes.
 * Every field is filled in onCreateView or in the lifecycle callbacks, not in a constructor.
 */
public class HomeFragment extends BaseFragment {

    /**
     * Log tag for banner, person and savings-account failures.
     */
    private static final String TAG = "HomeFragment";

    /**
     * View references looked up in onCreateView; the lifecycle callbacks and async handlers use
     * them later without null checks.
     */
    protected TextView mWelcomeTextView;
    protected Button mEarnButton;
    protected Button mShopButton;
    protected ImageCarousel mImageCarousel;
    protected RoundedImageView mAvatar;

    /**
     * Shared loader from TypeFaceLoaderFactory, kept so createWelcomeTextWithStyle can load
     * another font after onCreateView.
     */
    protected TypefaceLoader mTypefaceLoader;

    /**
     * Controllers other than mBannerController stay null until first use: the person controller is
     * built on each logged-in onResume, order and savings controllers after a person loads,
     * cashback once when the module is enabled. onPause null-checks these four before stopping
     * them.
     */
    protected PersonController mPersonController;
    protected BannerController mBannerController;
    protected SavingsAccountController mSavingsAccountController;
    protected CashbackController mCashbackController;
    protected OrderController mOrderController;

    /**
     * Only styles the buttons when a subclass assigns it; onResume checks it for null and then
     * calls style().
     */
    @Deprecated
    protected StyleHelper mStyleHelper;

    /**
     * The button layout is looked up but not otherwise touched in this class; the progress bar is
     * hidden once banners load or fail.
     */
    protected View mButtonView;
    protected ProgressBar mProgressBar;

    /**
     * Fonts resolved from font-name theme attributes; each may be whatever the loader returns for
     * an unset (null) name.
     */
    protected Typeface mHeaderTypeface;

    protected Typeface mSavingsButtonTypeface;
    protected Typeface mSavingsButtonAltTypeface;
    protected Typeface mShopButtonTypeface;
    protected Typeface mShopButtonAltTypeface;
    protected Typeface mHelloUserTypeface;
    /**
     * Button labels from the theme; null means the attribute was unset, and applyButtonStyles then
     * falls back to the string resources.
     */
    protected String mSavingsText;
    protected String mShopText;
    protected Typeface mPointsTypeface;

    /**
     * Text-appearance style ids for the savings (earn) button; 0 means no style, and applySpan
     * then skips the TextAppearanceSpan.
     */
    @StyleRes protected int mSavingsButtonPrimaryTextStyleResId;
    @StyleRes protected int mSavingsButtonSecondaryTextStyleResId;

    @StyleRes protected int mShopButtonPrimaryTextStyleResId;
    @StyleRes protected int mShopButtonSecondaryTextStyleResId;

    /**
     * Character ranges [start, end) inside each button label that get the secondary font and
     * style; -1 in either bound turns the highlight off.
     */
    protected int mSavingsAltStart;
    protected int mSavingsAltEnd;
    protected int mShopAltStart;
    protected int mShopAltEnd;

    /**
     * Style for the welcome text shown while logged out; 0 means plain text with no spans.
     */
    @StyleRes protected int mHomeWelcomeMessageNotLoggedInStyle;

    @StyleRes protected int mHomeWelcomeMessageHelloUserStyle;
    @StyleRes protected int mHomeWelcomeMessagePointsStyle;

    /**
     * Offsets used by stylePersonalWelcomeMessage, not absolute positions: the hello range reaches
     * this many characters before and after the first name, and the points range starts before the
     * points value and stops this many characters short of the text end. -1 disables each range.
     */
    protected int mWelcomeHelloUserRangeStart;
    protected int mWelcomeHelloUserRangeEnd;
    protected int mWelcomePointsRangeStart;
    protected int mWelcomePointsRangeEnd;

    /**
     * Format string resource that takes the first name and the formatted points as arguments, in
     * that order.
     */
    @StringRes protected int mHomeWelcomeMessageTextResId;

    /**
     * Set by PersonControllerHandler before the savings account is requested, so
     * SavingAccountHandler reads the loaded name rather than this empty default.
     */
    protected String mFirstNameValue = "";

    /**
     * Inflates the layout and reads the theme attributes once into fields. It then loads fonts,
     * finds views, sizes the carousel and attaches click listeners. Spans are applied later in
     * onResume, so theme values must be cached here first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_fragment, container, false);

        // Each AttrHelper constant is the position of its attribute in AttrHelper.ATTRS, which is
        // how the TypedArray getters below find the right value.
        TypedArray attributes = getActivity().obtainStyledAttributes(AttrHelper.ATTRS);
        String headerFontName = attributes.getString(AttrHelper.home_font);
        String savingsButtonTypefaceName = attributes.getString(AttrHelper.home_earn_button_font);
        String savingsButtonAltTypefaceName = attributes.getString(AttrHelper.home_earn_button_secondary_font);
        String shopButtonTypefaceName = attributes.getString(AttrHelper.home_burn_button_font);
        String shopButtonAltTypefaceName = attributes.getString(AttrHelper.home_burn_button_secondary_font);

        String helloUserFontName = attributes.getString(AttrHelper.home_welcome_message_hello_user_font);
        String pointsFontName = attributes.getString(AttrHelper.home_welcome_message_points_font);

        // getString returns null for an unset attribute, which applyButtonStyles treats as "use
        // the default label".
        mSavingsText = attributes.getString(AttrHelper.home_earn_button_text);
        mShopText = attributes.getString(AttrHelper.home_burn_button_text);

        // Default 0 for style ids and -1 for ranges are the "not set" sentinels that applySpan and
        // applySpans test for.
        mSavingsButtonPrimaryTextStyleResId = attributes.getResourceId(AttrHelper.home_earn_button_text_style, 0);
        mSavingsButtonSecondaryTextStyleResId = attributes.getResourceId(AttrHelper.home_earn_button_alt_style, 0);
        mSavingsAltStart = attributes.getInteger(AttrHelper.home_earn_button_alt_range_start, -1);
        mSavingsAltEnd = attributes.getInteger(AttrHelper.home_earn_button_alt_range_end, -1);
        mShopButtonPrimaryTextStyleResId = attributes.getResourceId(AttrHelper.home_burn_button_text_style, 0);
        mShopButtonSecondaryTextStyleResId = attributes.getResourceId(AttrHelper.home_burn_button_alt_style, 0);

        mShopAltStart = attributes.getInteger(AttrHelper.home_burn_button_alt_range_start, -1);
        mShopAltEnd = attributes.getInteger(AttrHelper.home_burn_button_alt_range_end, -1);

        // Unlike the other style ids, the message text falls back to a real string resource, so
        // stylePersonalWelcomeMessage always has a format string to fill.
        mHomeWelcomeMessageTextResId = attributes.getResourceId(AttrHelper.home_welcome_message_text, R.string.la_home_welkom___je_hebt___punten);
        mHomeWelcomeMessageNotLoggedInStyle = attributes.getResourceId(AttrHelper.home_welcome_message_not_logged_in_style, 0);
        mHomeWelcomeMessageHelloUserStyle = attributes.getResourceId(AttrHelper.home_welcome_message_hello_user_style, 0);
        mHomeWelcomeMessagePointsStyle = attributes.getResourceId(AttrHelper.home_welcome_message_points_style, 0);
        mWelcomeHelloUserRangeStart = attributes.getInteger(AttrHelper.home_welcome_message_hello_user_range_start, -1);
        mWelcomeHelloUserRangeEnd = attributes.getInteger(AttrHelper.home_welcome_message_hello_user_range_end, -1);
        mWelcomePointsRangeStart = attributes.getInteger(AttrHelper.home_welcome_message_points_range_start, -1);
        mWelcomePointsRangeEnd = attributes.getInteger(AttrHelper.home_welcome_message_points_range_end, -1);

        // The TypedArray must be recycled once read; every value needed later has already been
        // copied into a field.
        attributes.recycle();


        // Instantiate typefaceLoader
        mTypefaceLoader = TypeFaceLoaderFactory.getInstance(getActivity());
        // Load typefaces
        mHeaderTypeface = mTypefaceLoader.loadFont(headerFontName);
        // Each button gets a primary and an alternate font; applySpans puts the primary over the
        // whole label and the alternate over the configured range.
        mSavingsButtonTypeface = mTypefaceLoader.loadFont(savingsButtonTypefaceName);
        mSavingsButtonAltTypeface = mTypefaceLoader.loadFont(savingsButtonAltTypefaceName);
        mShopButtonTypeface = mTypefaceLoader.loadFont(shopButtonTypefaceName);
        mShopButtonAltTypeface = mTypefaceLoader.loadFont(shopButtonAltTypefaceName);

        mHelloUserTypeface = mTypefaceLoader.loadFont(helloUserFontName);
        mPointsTypeface = mTypefaceLoader.loadFont(pointsFontName);

        // Created here and never set to null, so onStart and onPause can call it without a check.
        mBannerController = new BannerController(getActivity());

        mImageCarousel = (ImageCarousel) v.findViewById(R.id.la_home_carousel);
        mProgressBar = (ProgressBar) v.findViewById(R.id.la_home_progress_bar);
        mButtonView = v.findViewById(R.id.la_home_button_layout);
        mWelcomeTextView = (TextView) v.findViewById(R.id.la_home_welcome);

        mEarnButton = (Button) v.findViewById(R.id.la_home_earn_button);
        mShopButton = (Button) v.findViewById(R.id.la_home_shop_button);

        mAvatar = (RoundedImageView) v.findViewById(R.id.la_home_avatar);

        // The indicator is handed to the carousel so it can track the carousel's pages.
        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) v.findViewById(R.id.la_home_image_carousel_page_indicator);
        mImageCarousel.setCirclePageIndicator(circlePageIndicator);

        // Listeners are attached once per view creation; they start the earn and shop screens.
        mEarnButton.setOnClickListener(new EarnButtonHandler());
        mShopButton.setOnClickListener(new ShopButtonHandler());

        /*
        Size the carousel to the screen width and the matching banner height
         */
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Screen width in physical pixels from the default display.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        float width = displayMetrics.widthPixels;
        // Height is derived from the width by the banner helper, so the carousel keeps the banner
        // aspect ratio across screen sizes.
        float height = Utils.getBannerHeight(width);

        // Both values are truncated to whole pixels; RelativeLayout params are used because the
        // carousel sits in a RelativeLayout in this layout.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) width, (int) height);

        mImageCarousel.setLayoutParams(layoutParams);

        // Placeholder shown until setImageUrl delivers the avatar image or when the image has no
        // URL.
        mAvatar.setDefaultImageResId(R.drawable.profile_placeholder);
        // The avatar doubles as the account entry point; the login state is checked on each click,
        // not at creation.
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.evvorix.stdlib.Utils.createGAEventButtonPress(getActivity(), R.string.ga_home_account_button);

                // Logged in opens the account screen flagged to finish on logout; logged out opens
                // registration flagged to finish on login. Both intents pass through
                // LinkingFactory.getIntent before starting.
                if (Account.isLoggedIn(getActivity())) {
                    final Intent intent = new Intent(getActivity(), AccountActivity.class);
                    intent.putExtra("finishOnLogout", true);
                    startActivity(LinkingFactory.getIntent(getActivity(), intent));
                } else {
                    final Intent intent = new Intent(getActivity(), RegisterActivity.class);
                    intent.putExtra("finishOnLogin", true);
                    startActivity(LinkingFactory.getIntent(getActivity(), intent));
                }
            }
        });

        return v;
    }

    /**
     * Styles a label in two layers: the primary font and style over the whole text, then the
     * highlight font and style over [primaryStart, primaryEnd). For example, "Earn points" with
     * start 5 and end 11 puts the highlight on "points". The first two parameters are named
     * "primary" but carry the highlight range.
     */
    static void applySpans(Context context, Spannable spannable, int primaryStart, int primaryEnd, Typeface primaryTypeFace, Typeface highlightedTypeFace, @StyleRes int primaryStyle, @StyleRes int highlightStyle) {
        // The base layer always covers 0 to length, so an empty string gets zero-length spans.
        applySpan(context, spannable, 0, spannable.length(), primaryTypeFace, primaryStyle);
        // A -1 from an unset theme range in either bound skips the highlight, leaving only the
        // base layer.
        if (primaryStart != -1 && primaryEnd != -1) {
            applySpan(context, spannable, primaryStart, primaryEnd, highlightedTypeFace, highlightStyle);
        }
    }

    /**
     * Adds up to two spans over the same range. Either is skipped when its input is "unset": a
     * style id of 0 or a null typeface. Indices must lie inside the text, or setSpan throws
     * IndexOutOfBoundsException.
     */
    static private void applySpan(Context context, Spannable spannable, int primaryStart, int primaryEnd, Typeface highlightedTypeFace, @StyleRes int highlightStyle) {
        // The TextAppearanceSpan reads color, size and similar settings from the style resource at
        // construction.
        if (highlightStyle != 0) {
            spannable.setSpan(new TextAppearanceSpan(context, highlightStyle), primaryStart, primaryEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The typeface span is added after the appearance span, so its font is layered over any
        // font the style brings.
        if (highlightedTypeFace != null) {
            spannable.setSpan(CustomTypefaceSpan.from(highlightedTypeFace), primaryStart, primaryEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Rebuilds both button labels from the cached theme values on every onResume. Because it runs
     * after the style helper, its setText replaces the helper's label, though backgrounds the
     * helper set stay.
     */
    protected void applyButtonStyles() {
        Context context = getActivity();

        // Apply styling to the savings button
        String primaryText = mSavingsText == null ? getResources().getString(R.string.la_home_earn) : mSavingsText;
        Spannable earnButtonText = new SpannableString(primaryText);
        applySpans(context, earnButtonText, mSavingsAltStart, mSavingsAltEnd, mSavingsButtonTypeface, mSavingsButtonAltTypeface, mSavingsButtonPrimaryTextStyleResId, mSavingsButtonSecondaryTextStyleResId);
        mEarnButton.setText(earnButtonText);

        // Apply styling to the shopping button
        String secondaryText = mShopText == null ? getResources().getString(R.string.la_home_shop) : mShopText;
        Spannable spanShop = new SpannableString(secondaryText);
        applySpans(context, spanShop, mShopAltStart, mShopAltEnd, mShopButtonTypeface, mShopButtonAltTypeface, mShopButtonPrimaryTextStyleResId, mShopButtonSecondaryTextStyleResId);
        mShopButton.setText(spanShop);

    }

    /**
     * Builds the logged-in welcome line by formatting the name and points into the configured
     * string. It then styles two regions located by searching for those values in the result. The
     * parameter is named mFirstName but is a plain argument, usually mFirstNameValue.
     */
    protected void stylePersonalWelcomeMessage(String mFirstName, String points) {

        // getString formats the resource with both arguments in order, so the format string
        // decides where the name and points appear.
        String welcomeMessageText = getString(mHomeWelcomeMessageTextResId, mFirstName, points);

        Spannable spannable = new SpannableString(welcomeMessageText);
        // Worked example for "Hello Anna, you have 1.234 points" with hello range start 6 and end
        // 1. Anna is found at 6, so start is 6-6=0 and end is 6+4+1=11, styling "Hello Anna,".
        if (mWelcomeHelloUserRangeStart != -1 && mWelcomeHelloUserRangeEnd != -1) {
            // indexOf finds the first occurrence, so the search lands on the earliest match if the
            // name text appears more than once.
            int index = welcomeMessageText.indexOf(mFirstName);
            int start = index - mWelcomeHelloUserRangeStart;
            int end = index + mFirstName.length() + mWelcomeHelloUserRangeEnd;
            applySpan(getActivity(), spannable, start, end, mHelloUserTypeface, mHomeWelcomeMessageHelloUserStyle);
        }

        if (mWelcomePointsRangeStart != -1 && mWelcomePointsRangeEnd != -1) {
            // Continuing the example with points range start 0: "1.234" is found at 21, so the
            // span starts at 21.
            int start = welcomeMessageText.indexOf(points) - mWelcomePointsRangeStart;
            // The end counts back from the end of the whole text, not from the points value. With
            // a 33-character message and range end 7, end is 26, covering "1.234" and leaving "
            // points" unstyled.
            int end = spannable.length() - mWelcomePointsRangeEnd;
            applySpan(getActivity(), spannable, start, end, mPointsTypeface, mHomeWelcomeMessagePointsStyle);
        }
        mWelcomeTextView.setText(spannable);
    }

    /**
     * Requests banners on every start; results go to BannerControllerHandler, which fills the
     * carousel.
     */
    @Override
    public void onStart() {
        super.onStart();


        // Banner requests are cancelled again in onPause through mBannerController.stop().
        mBannerController.getBanners(new BannerControllerHandler(), null);
    }

    /**
     * Stops every controller created so far, so callbacks for this screen are halted once another
     * screen takes over. Each is null-checked because most are created only in particular states.
     */
    @Override
    public void onPause() {
        super.onPause();

        // When navigating to new scren stop all controllers
        if (mPersonController != null) {
            mPersonController.stop();
        }
        if (mSavingsAccountController != null) {
            mSavingsAccountController.stop();
        }
        if (mOrderController != null) {
            mOrderController.stop();
        }

        if (mCashbackController != null) {
            mCashbackController.stop();
        }

        // mBannerController exists from onCreateView, so it needs no null check.
        mBannerController.stop();
    }

    /**
     * Refreshes all state-dependent parts on each return to the screen: it logs a screen view and
     * shows either the personal or the generic welcome. It also creates the cashback controller
     * once and reapplies button styling.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Screen-view event through the shared stdlib helper, sent on each resume.
        com.evvorix.stdlib.Utils.createGAScreenView(getActivity(), R.string.ga_home);

        // A new PersonController is created on every logged-in resume. Its handler chains the
        // order check, savings load and avatar update, so the personal welcome only appears once
        // those calls return.
        if (Account.isLoggedIn(getActivity())) {
            mPersonController = new PersonController(getActivity());
            mPersonController.loadPerson(new PersonControllerHandler());
        } else {
            String welcometext = getString(R.string.la_home_welkom_bij_spaarprogramma);
            // With no logged-out style (0) the plain string is shown; otherwise
            // createWelcomeTextWithStyle adds the style and its font.
            CharSequence spannableWelcomeText = mHomeWelcomeMessageNotLoggedInStyle != 0 ? createWelcomeTextWithStyle(welcometext, mHomeWelcomeMessageNotLoggedInStyle) : welcometext;
            mWelcomeTextView.setText(spannableWelcomeText);
            // Resets the avatar to the placeholder, so an avatar from an earlier logged-in session
            // is not left on screen.
            mAvatar.setImageDrawable(getResources().getDrawable(R.drawable.profile_placeholder));
        }

        // Cashback is only fetched when the module flag is on for this context.
        if (Modules.getInstance(getContext()).CASHBACK()) {
            // The null check means the cashback request is issued once per fragment instance; the
            // controller is stopped in onPause but kept for later resumes.
            if (mCashbackController == null) {
                mCashbackController = new CashbackController(getActivity());
                mCashbackController.getCashbacks(new CashbackController.CashbacksListener() {
                    @Override
                    public void onFailed(String errorString) {
                    }

                    @Override
                    public void onCompleted(ArrayList<CashbackModel> cashbackList) {
                    }
                });
            }
        }

        // The deprecated helper runs first, so applyButtonStyles on the next line decides the
        // final button text.
        if (mStyleHelper != null) {
            mStyleHelper.style();
        }
        applyButtonStyles();
    }

    /**
     * Wraps the logged-out welcome in a TextAppearanceSpan for the given style. It also reads the
     * style's own typeface attribute and adds that font as a second span over the whole text. The
     * parameter shadows the field of the same name; onResume passes the field in.
     */
    protected CharSequence createWelcomeTextWithStyle(String welcometext, int mHomeWelcomeMessageNotLoggedInStyle) {
        CharSequence styledText = null;
        SpannableString spannableWelcomeText = new SpannableString(welcometext);
        TextAppearanceSpan span = new TextAppearanceSpan(getActivity(), mHomeWelcomeMessageNotLoggedInStyle);
        spannableWelcomeText.setSpan(span, 0, welcometext.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Reads the typeface attribute straight from the style resource; a single-entry array
        // means the font name is at index 0.
        TypedArray attributes = getActivity().obtainStyledAttributes(mHomeWelcomeMessageNotLoggedInStyle, new int[]{R.attr.typeface});
        String fontName = attributes.getString(0);
        attributes.recycle();
        // The font is resolved through the shared loader, so the same font name yields the same
        // loading path as the theme fonts.
        Typeface typeface = mTypefaceLoader.loadFont(fontName);
        CustomTypefaceSpan typefaceSpan = CustomTypefaceSpan.from(typeface);
        spannableWelcomeText.setSpan(typefaceSpan, 0, welcometext.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText = spannableWelcomeText;
        return styledText;
    }

    /**
     * Maps readable names to positions in ATTRS. Each constant must equal the index of its
     * attribute in the array below, so adding or reordering an attribute means updating both
     * together.
     */
    static class AttrHelper {
            public static final int home_font = 0;
            public static final int home_earn_button_text_style = 1;
            public static final int home_earn_button_alt_style = 2;
            public static final int home_earn_button_alt_range_start = 3;
            public static final int home_earn_button_alt_range_end = 4;
            public static final int home_burn_button_text_style = 5;
            public static final int home_burn_button_alt_style = 6;
            public static final int home_burn_button_alt_range_start = 7;
            public static final int home_burn_button_alt_range_end = 8;
            public static final int home_earn_button_font = 9;
            public static final int home_earn_button_secondary_font = 10;
            public static final int home_burn_button_font = 11;
            public static final int home_burn_button_secondary_font = 12;
        public static final int home_earn_button_text = 13;
        public static final int home_burn_button_text = 14;
        public static final int home_welcome_message_text = 15;
        public static final int home_welcome_message_hello_user_style = 16;
        public static final int home_welcome_message_points_style = 17;
        public static final int home_welcome_message_hello_user_range_start = 18;
        public static final int home_welcome_message_hello_user_range_end = 19;
        public static final int home_welcome_message_points_range_start = 20;
        public static final int home_welcome_message_points_range_end = 21;
        public static final int home_welcome_message_hello_user_font = 22;
        public static final int home_welcome_message_points_font = 23;
        public static final int home_welcome_message_not_logged_in_style = 24;
        /**
         * Order matters: the TypedArray from obtainStyledAttributes is indexed by position in this
         * array, matching the constants above.
         */
        static final int[] ATTRS = {
                R.attr.la_home_font,
                R.attr.la_home_earn_button_text_style,
                R.attr.la_home_earn_button_alt_style,
                R.attr.la_home_earn_button_alt_range_start,
                R.attr.la_home_earn_button_alt_range_end,
                R.attr.la_home_burn_button_text_style,
                R.attr.la_home_burn_button_alt_style,
                R.attr.la_home_burn_button_alt_range_start,
                R.attr.la_home_burn_button_alt_range_end,
                R.attr.la_home_earn_button_font,
                R.attr.la_home_earn_button_secondary_font,
                R.attr.la_home_burn_button_font,
                R.attr.la_home_burn_button_secondary_font,
            R.attr.la_home_earn_button_text,
            R.attr.la_home_burn_button_text,
            R.attr.la_home_welcome_message_text,
            R.attr.la_home_welcome_message_hello_user_style,
            R.attr.la_home_welcome_message_points_style,
            R.attr.la_home_welcome_message_hello_user_range_start,
            R.attr.la_home_welcome_message_hello_user_range_end,
            R.attr.la_home_welcome_message_points_range_start,
            R.attr.la_home_welcome_message_points_range_end,
            R.attr.la_home_welcome_message_hello_user_font,
            R.attr.la_home_welcome_message_points_font,
            R.attr.la_home_welcome_message_not_logged_in_style
        };
    }

    /**
     * Listener for {@link BannerController}
     */
    protected class BannerControllerHandler implements BannerController.BannerControllerListener {


        /**
         * Hides the progress bar so a failed load does not leave a spinner; the carousel keeps
         * whatever it showed before.
         */
        @Override
        public void onFailed(String errorString) {
            mProgressBar.setVisibility(View.INVISIBLE);

            Log.e(TAG, "Failed to load banners");
        }

        /**
         * Copies each banner's image URL in list order, so carousel position i shows
         * bannerList.get(i). The click listener relies on that to map a tapped position back to
         * its banner.
         */
        @Override
        public void onCompleted(final ArrayList<BannerModel> bannerList) {

            ArrayList<String> imageUrls = new ArrayList<String>();

            // An empty list gives an empty URL list and hides the progress bar just the same.
            for (BannerModel individualModel : bannerList) {
                imageUrls.add(individualModel.imageUrl);
            }

            mProgressBar.setVisibility(View.INVISIBLE);
            mImageCarousel.setImageList(imageUrls);
            // A new listener replaces the previous one on each load, and it captures the newest
            // bannerList.
            mImageCarousel.setImageClickListener(new ImageCarousel.onImageClickListener() {
                @Override
                public void onClick(int position) {
                    // Position comes from the carousel and indexes the list captured in this
                    // callback.
                    BannerModel bannerModel = bannerList.get(position);

                    com.evvorix.stdlib.Utils.createGAEventButtonPress(getActivity(), R.string.ga_home_banner__button, bannerModel.id);

                    // Parse the internal link
                    NavigationHelper.parseInternalLink(getActivity(), bannerModel.internalLinkType, bannerModel.internalLink);
                }
            });
        }
    }


    /**
     * Listener for {@link SavingsAccountController}
     */
    protected class SavingAccountHandler implements SavingsAccountController.SavingsAccountListener {


        /**
         * Both failure paths only log, so the welcome text keeps its earlier content.
         */
        @Override
        public void onModuleNotActive(String errorString) {
            Log.e(TAG, errorString);
        }

        @Override
        public void onFailed(String errorString) {
            Log.e(TAG, "Failed to load savingsaccount");
        }

        /**
         * Last step of the logged-in chain: the balance is formatted with the shared points
         * formatter, then written into the welcome message.
         */
        @Override
        public void onCompleted(SavingsAccountModel savingsAccount) {

            // getTwoDigitsBalance supplies the value that the shared points formatter turns into
            // display text.
            NumberFormat pointsFormatter = Utils.getPointsFormatter();
            String formattedAmount = pointsFormatter.format(savingsAccount.getTwoDigitsBalance());

            // mFirstNameValue was set in onLoadingCompleted before this request was started.
            stylePersonalWelcomeMessage(mFirstNameValue, formattedAmount);
        }
    }

    /**
     * Listener for {@link PersonController}
     */
    protected class PersonControllerHandler implements PersonController.PersonControllerListener {

        /**
         * Runs after the person loads and drives the rest of the logged-in setup. It stores the
         * first name, sets the app-wide user id, checks pending orders, starts the savings-account
         * load, asks the menu to refresh and loads the avatar.
         */
        @Override
        public void onLoadingCompleted() {
            // Must be set before the savings request below, because SavingAccountHandler reads
            // this field when it builds the welcome message.
            mFirstNameValue = mPersonController.getLoadedPerson().firstName;
            LoyaltyAppApplication loyaltyAppApplication = (LoyaltyAppApplication) getActivity().getApplication();
            // The cast assumes the application object is a LoyaltyAppApplication.
            loyaltyAppApplication.setUserIdentifier(mPersonController.getLoadedPerson().accountId);

            // check pending orders
            mOrderController = new OrderController(getActivity());
            // When the order controller reports a pending order, the pending-order screen is
            // started on top of home.
            mOrderController.checkPendingOrders(new OrderController.CheckPendingOrdersListener() {
                @Override
                public void hasPendingOrder(OrderModel order) {
                    final Intent intent = new Intent(getActivity(), PendingOrderActivity.class);
                    startActivity(LinkingFactory.getIntent(getActivity(), intent));
                }
            });

            // Assigned to a field so onPause can stop it.
            mSavingsAccountController = new SavingsAccountController(getActivity());
            mSavingsAccountController.getSavingsAccount(new SavingAccountHandler());

            // A local, in-process broadcast; receivers registered for the "updateMenu" action can
            // refresh the menu for the now-known person.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("updateMenu"));

            // The avatar is fetched through the shared image loader; the placeholder set in
            // onCreateView shows until then.
            String url = mPersonController.getLoadedPerson().avatarUrl;
            mAvatar.setImageUrl(url, RequestManager.getImageLoader(getActivity()));
        }

        @Override
        public void onNoConnection() {
            Log.e(TAG, "Failed to load person");
        }

        @Override
        public void onLoadingFailed(String errorString) {
            Log.e(TAG, "Failed to load person");
        }
    }

    /**
     * onClickListener for earn button
     */
    protected class EarnButtonHandler implements View.OnClickListener {

        /**
         * Logs a button-press event with the shared helper, then opens the earn screen through
         * LinkingFactory.getIntent.
         */
        @Override
        public void onClick(View v) {

            com.evvorix.stdlib.Utils.createGAEventButtonPress(getActivity(), R.string.ga_home_account_button);

            final Intent intent = new Intent(getActivity(), EarnActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(), intent));
        }
    }

    /**
     * onClickListener for shop button
     */
    protected class ShopButtonHandler implements View.OnClickListener {

        /**
         * Logs the shop press, then opens the shop screen through LinkingFactory.getIntent.
         */
        @Override
        public void onClick(View v) {

            com.evvorix.stdlib.Utils.createGAEventButtonPress(getActivity(), R.string.ga_home_shop_button);

            final Intent intent = new Intent(getActivity(), ShopActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(), intent));
        }
    }

    /**
     * Older way of styling the buttons, kept alongside the theme attributes. Setters store values
     * in nullable fields, and style() applies only the values that were set.
     */
    @Deprecated
    protected class StyleHelper {

        /**
         * These two background fields are stored by their setters; style() uses only the
         * per-button backgrounds.
         */
        protected Integer mBackgroundResource;
        protected Integer mButtonBackgroundResource;

        /**
         * The welcome text fields are only stored; style() builds button labels only.
         */
        protected Typeface mWelcomeTextTypeface;
        protected Integer mWelcomeTextColor;
        protected Integer mWelcomeTextFontSize;

        protected Typeface mWelcomeTextLoggedInTypeface;
        protected Integer mWelcomeTextLoggedInColor;
        protected Integer mWelcomeTextLoggedInFontSize;

        protected Typeface mWelcomeTextLoggedInAltTypeface;
        protected Integer mWelcomeTextLoggedInAltColor;
        protected Integer mWelcomeTextLoggedInAltFontSize;
        protected Integer mWelcomeTextLoggedInAltStart;
        protected Integer mWelcomeTextLoggedInAltEnd;

        protected Typeface mEarnButtonTypeface;
        protected Integer mEarnButtonColor;
        protected Integer mEarnButtonFontSize;
        protected Integer mEarnButtonBackground;

        protected Typeface mEarnButtonAltTypeface;
        protected Integer mEarnButtonAltColor;
        protected Integer mEarnButtonAltFontSize;
        protected Integer mEarnButtonAltStart;
        protected Integer mEarnButtonAltEnd;

        protected Typeface mBurnButtonTypeface;
        protected Integer mBurnButtonColor;
        protected Integer mBurnButtonFontSize;
        protected Integer mBurnButtonBackground;

        protected Typeface mBurnButtonAltTypeface;
        protected Integer mBurnButtonAltColor;
        protected Integer mBurnButtonAltFontSize;
        protected Integer mBurnButtonAltStart;
        protected Integer mBurnButtonAltEnd;

        /**
         * Set the background resource
         * @param background
         */
        protected void setBackgroundResource(int background) {
            mBackgroundResource = background;
        }

        /**
         * Set the button background resource
         * @param background
         */
        protected void setButtonBackgroundResource(int background) {
            mButtonBackgroundResource = background;
        }

        /**
         * Set the style of the welcome text.
         *
         * @param color color resource id
         * @param typeface
         * @param fontSize
         */
        protected void setWelcomeTextStyle(int color, Typeface typeface, int fontSize) {
            // The argument is a color resource id, resolved here into a color int through the
            // fragment's resources; fragment resources need the fragment attached.
            mWelcomeTextColor = getResources().getColor(color);
            mWelcomeTextTypeface = typeface;
            mWelcomeTextFontSize = fontSize;
        }

        /**
         * Set the style of the welcome text when logged in.
         *
         * @param color color resource id
         * @param typeface
         * @param fontSize
         */
        protected void setWelcomeTextLoggedInStyle(int color, Typeface typeface, int fontSize) {
            mWelcomeTextLoggedInColor = getResources().getColor(color);
            mWelcomeTextLoggedInTypeface = typeface;
            mWelcomeTextLoggedInFontSize = fontSize;
        }

        /**
         * Set the style of the alternative part of the welcome text when logged in.
         *
         * @param color color resource id
         * @param typeface
         * @param fontSize
         */
        protected void setWelcomeTextLoggedInAltStyle(int color, Typeface typeface, int fontSize) {
            mWelcomeTextLoggedInAltColor = getResources().getColor(color);
            mWelcomeTextLoggedInAltTypeface = typeface;
            mWelcomeTextLoggedInAltFontSize = fontSize;
        }

        /**
         * Set the range for the alternative welcome text
         * @param start
         * @param end
         */
        protected void setWelcomeTextLoggedInAltRange(int start, int end) {
            // The range is stored as given; no bound check is made against the text length.
            mWelcomeTextLoggedInAltStart = start;
            mWelcomeTextLoggedInAltEnd = end;
        }

        /**
         * Set style for the earn button
         * @param color color resource id
         * @param typeface
         * @param fontSize
         * @param background
         */

        protected void setEarnButtonStyle(int color, Typeface typeface, int fontSize, int background) {
            mEarnButtonColor = getResources().getColor(color);
            mEarnButtonTypeface = typeface;
            mEarnButtonFontSize = fontSize;
            mEarnButtonBackground = background;
        }

        protected void setEarnButtonAltStyle(int color, Typeface typeface, int fontSize) {
            mEarnButtonAltColor = getResources().getColor(color);
            mEarnButtonAltTypeface = typeface;
            mEarnButtonAltFontSize = fontSize;
        }

        protected void setEarnButtonAltRange(int start, int end) {
            mEarnButtonAltStart = start;
            mEarnButtonAltEnd = end;
        }

        protected void setBurnButtonStyle(int color, Typeface typeface, int fontSize, int background) {
            mBurnButtonColor = getResources().getColor(color);
            mBurnButtonTypeface = typeface;
            mBurnButtonFontSize = fontSize;
            mBurnButtonBackground = background;
        }

        protected void setBurnButtonAltStyle(int color, Typeface typeface, int fontSize) {
            mBurnButtonAltColor = getResources().getColor(color);
            mBurnButtonAltTypeface = typeface;
            mBurnButtonAltFontSize = fontSize;

        }

        protected void setBurnButtonAltRange(int start, int end) {
            mBurnButtonAltStart = start;
            mBurnButtonAltEnd = end;
        }

        /**
         * Builds both button labels from the default string resources, not the theme text. It
         * layers main color, typeface and size over the whole label, then the alt versions over
         * the alt range. Each alt span needs its value and both range bounds set.
         */
        protected void style() {
            // EARN BUTTON LAYOUT CUSTOMIZATIONS

            // Create Spannable for earn button text
            String earnButtonText = getActivity().getResources().getString(R.string.la_home_earn);
            // The label always comes from the string resource, so a theme button text is ignored
            // here until applyButtonStyles runs.
            Spannable earnButtonTextSpannable = new SpannableString(earnButtonText);

            // Set main text color
            if (mEarnButtonColor != null) {
                earnButtonTextSpannable.setSpan(new ForegroundColorSpan(mEarnButtonColor), 0, earnButtonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Set alt text color
            if (mEarnButtonAltColor != null && mEarnButtonAltStart != null && mEarnButtonAltEnd != null) {
                // Added after the main color span, so the alt color is layered over the main color
                // inside the range.
                earnButtonTextSpannable.setSpan(new ForegroundColorSpan(mEarnButtonAltColor), mEarnButtonAltStart, mEarnButtonAltEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Set main text typeface
            if (mEarnButtonTypeface != null) {
                earnButtonTextSpannable.setSpan(new CustomTypefaceSpan("", mEarnButtonTypeface), 0, earnButtonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Set alt text typeface
            if (mEarnButtonAltTypeface != null && mEarnButtonAltStart != null && mEarnButtonAltEnd != null) {
                earnButtonTextSpannable.setSpan(new CustomTypefaceSpan("", mEarnButtonAltTypeface), mEarnButtonAltStart, mEarnButtonAltEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Set main text fontSize
            if (mEarnButtonFontSize != null) {
                // The true flag makes the size dip, so it scales with screen density.
                earnButtonTextSpannable.setSpan(new AbsoluteSizeSpan(mEarnButtonFontSize, true), 0, earnButtonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Set alt text fontSize
            if (mEarnButtonAltFontSize != null && mEarnButtonAltStart != null && mEarnButtonAltEnd != null) {
                earnButtonTextSpannable.setSpan(new AbsoluteSizeSpan(mEarnButtonAltFontSize, true), mEarnButtonAltStart, mEarnButtonAltEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            mEarnButton.setText(earnButtonTextSpannable);

            // Set earn button background
            if (mEarnButtonBackground != null) {
                // The background is an integer resource id, applied as given.
                mEarnButton.setBackgroundResource(mEarnButtonBackground);
            }

            // SHOP/BURN BUTTON LAYOUT CUSTOMIZATIONS

            // Create Spannable for shop/burn button text
            String burnButtonText = getString(R.string.la_home_shop);
            // Same layering as the earn button, applied to the shop label.
            Spannable burnButtonTextSpannable = new SpannableString(burnButtonText);

            // Set main text color
            if (mBurnButtonColor != null) {
                burnButtonTextSpannable.setSpan(new ForegroundColorSpan(mBurnButtonColor), 0, burnButtonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Set alt text color
            if (mBurnButtonAltColor != null && mBurnButtonAltStart != null && mBurnButtonAltEnd != null) {
                burnButtonTextSpannable.setSpan(new ForegroundColorSpan(mBurnButtonAltColor), mBurnButtonAltStart, mBurnButtonAltEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }

            // Set main text typeface
            if (mBurnButtonTypeface != null) {
                burnButtonTextSpannable.setSpan(new CustomTypefaceSpan("", mBurnButtonTypeface), 0, burnButtonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }

            // Set alt text typeface
            if (mBurnButtonAltTypeface != null && mBurnButtonAltStart != null && mBurnButtonAltEnd != null) {
                burnButtonTextSpannable.setSpan(new CustomTypefaceSpan("", mBurnButtonAltTypeface), mBurnButtonAltStart, mBurnButtonAltEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Set main text fontSize
            if (mBurnButtonFontSize != null) {
                burnButtonTextSpannable.setSpan(new AbsoluteSizeSpan(mBurnButtonFontSize, true), 0, burnButtonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Set alt text fontSize
            if (mBurnButtonAltFontSize != null && mBurnButtonAltStart != null && mBurnButtonAltEnd != null) {
                burnButtonTextSpannable.setSpan(new AbsoluteSizeSpan(mBurnButtonAltFontSize, true), mBurnButtonAltStart, mBurnButtonAltEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // applyButtonStyles runs next in onResume and sets this text again; the background
            // below stays.
            mShopButton.setText(burnButtonTextSpannable);

            // Set shop button background
            if (mBurnButtonBackground != null) {
                // Applied only when a background was passed to setBurnButtonStyle.
                mShopButton.setBackgroundResource(mBurnButtonBackground);
            }
        }

    }
}
