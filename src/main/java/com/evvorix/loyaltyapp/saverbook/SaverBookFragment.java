/*
 * Shows the user's saver books as a list and lets them claim a completed book's reward or remove
 * an expired, unfinished one. Each resume calls loadData, which asks SaverBookController for the
 * books. SaverBookListener stores the result in mSaverBookList, and the adapter, the row click
 * handler and the claim and remove listeners all read from that shared list. A successful claim
 * opens a dialog that can fetch and open the reward coupon through CouponController, while a
 * successful removal reloads the list. onCreateView must run before loadData, because it creates
 * the views, the adapter and mSaverBookController.
 */
package com.evvorix.loyaltyapp.saverbook;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.lastdlib.Modules;
import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.loyaltyapp.coupons.CouponController;
import com.evvorix.loyaltyapp.coupons.CouponDetailActivity;
import com.evvorix.loyaltyapp.coupons.CouponModel;
import com.evvorix.loyaltyapp.customercard.CustomerCardController;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.DateUtils;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Every row is bound by bindListItem, which works from the book's stamp counts and expiration
 * date.
 */
public class SaverBookFragment extends BaseFragment {

    private final static String TAG = SaverBookFragment.class.getSimpleName();

    // load attributes from resources
    static final int[] ATTRS = new int[] {
            R.attr.la_saverbook_item_stamp_image_blank,
            R.attr.la_saverbook_item_stamp_image_rewarded,
            R.attr.la_saverbook_item_stamp_image_claimable,
            R.attr.la_saverbook_expired_alpha
    };

    /**
     * These come from the theme through ATTRS in onCreate. They set the stamp images and the alpha
     * used to dim expired rows.
     */
    protected int mStampBlankResource;
    protected int mStampRewardedResource;
    protected int mStampClaimableResource;
    protected float mExpiredAlpha;

    protected RecyclerView mRecyclerView;
    protected SaverBookAdapter mAdapter;
    protected ProgressBar mProgressBar;
    protected RelativeLayout mFeedbackView;
    protected TextView mFeedbackTextView;
    protected RelativeLayout mLoginView;
    protected TextView mLoginFeedbackTextView;
    protected Button mLoginButton;

    /**
     * This stays null until the first onLoadingCompleted. getItemCount treats null as an empty
     * list, so the adapter can be attached before any data arrives.
     */
    protected ArrayList<SaverBookModel> mSaverBookList;
    /**
     * This is created in onCreateView, so loadData and every listener that uses it depend on the
     * view already being created.
     */
    protected SaverBookController mSaverBookController;
    /**
     * This is created only when openReward handles a coupon and stays null until then, which is
     * why onStop checks it.
     */
    protected CouponController mCouponController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // read resources
        TypedArray a = getActivity().obtainStyledAttributes(ATTRS);
        // Indices 0 to 3 follow the order of ATTRS. Any attribute the theme leaves unset falls
        // back to a debug colour resource or, for the alpha, to 0.3.
        mStampBlankResource = a.getResourceId(0, R.color.debug_blue);
        mStampRewardedResource = a.getResourceId(1, R.color.debug_blue);
        mStampClaimableResource = a.getResourceId(2, R.color.debug_red);
        mExpiredAlpha = a.getFloat(3, 0.3f);
        // The TypedArray is recycled only after all four values are read, because it must not be
        // read after recycling.
        a.recycle();

        // allow options in ActionBar
        setHasOptionsMenu(true);

        // reset new stamps counter
        SaverBookController.resetNewStampsCount(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.saverbook_fragment, container, false);

        // find views
        mProgressBar = (ProgressBar) v.findViewById(R.id.la_saverbook_progressbar);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.la_saverbook_recycler_view);
        mFeedbackView = (RelativeLayout) v.findViewById(R.id.la_saverbook_feedback_view);
        mFeedbackTextView = (TextView) v.findViewById(R.id.la_saverbook_feedback);
        mLoginView = (RelativeLayout) v.findViewById(R.id.la_saverbook_login_view);
        mLoginFeedbackTextView = (TextView) v.findViewById(R.id.la_saverbook_login_feedback);
        mLoginButton = (Button) v.findViewById(R.id.la_saverbook_login_button);

        // make sure feedback is hidden
        mFeedbackView.setVisibility(View.INVISIBLE);
        // Both overlays start hidden, and loadData then decides which one to show.
        mLoginView.setVisibility(View.INVISIBLE);

        // create controllers
        mSaverBookController = new SaverBookController(getActivity());

        // create adapter
        mAdapter = new SaverBookAdapter();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        // The adapter reads mSaverBookList, which is still null here, so the list starts empty.
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // login button
        mLoginButton.setOnClickListener(new OnLoginClickListener());

        return v;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Requests still running in either controller are stopped when the fragment leaves the
        // screen. A controller that was never created is skipped.
        if (mSaverBookController != null)
            mSaverBookController.stop();

        if (mCouponController != null)
            mCouponController.stop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // load saver book data
        loadData();

        // A screen view is recorded on every resume, not only when the fragment is first created.
        Utils.createGAScreenView(getActivity(), R.string.ga_saver_book_overview);
    }

    /**
     * The menu is inflated through the activity's own inflater; the inflater passed in is not
     * used.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // create options menu
        getActivity().getMenuInflater().inflate(R.menu.menu_saver_book, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than the info action returns false so that the host activity can handle
        // it.
        boolean consumed = false;

        // handle selected option menu
        int id = item.getItemId();
        if (id == R.id.menu_action_info) {
            Intent intent = new Intent(getActivity(), SaverBookInfoActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(), intent));
            consumed = true;
        }

        return consumed;
    }

    /**
     * position indexes mSaverBookList directly. The model is Parcelable, so the whole book travels
     * to the detail screen as the "SaverBookTag" extra.
     */
    protected void onSaverBookClicked(int position) {
        SaverBookModel saverBook = mSaverBookList.get(position);

        // create and start intent
        Intent intent = new Intent(getActivity(), SaverBookDetailActivity.class);
        intent.putExtra("SaverBookTag", saverBook);
        startActivity(LinkingFactory.getIntent(getActivity(), intent));
    }

    // binds list item view holder
    protected void bindListItem(ViewHolder holder, int position) {
        SaverBookModel saverBook = mSaverBookList.get(position);

        // bind image
        holder.image.setImageUrl(saverBook.thumbImageUrl, RequestManager.getImageLoader(getActivity()));

        // bind title
        holder.titleTextView.setText(saverBook.title);

        // bind stamps count text view
        bindStampsCountTextView(holder.stampsTextView, saverBook.rewardedStamps, saverBook.stampsNeeded);

        // interpret saver book expiration fields
        boolean expired = saverBook.expiration != null && saverBook.expiration.before(new Date());
        // A book without an expiration never counts as expired. Completion needs exact equality: 5
        // of 5 stamps is completed, 4 of 5 is not.
        boolean completed = saverBook.rewardedStamps == saverBook.stampsNeeded;

        // bind stamps view
        bindStampsView(holder.stampsView, saverBook, completed, expired);

        // hide all views
        holder.expiredView.setVisibility(View.GONE);
        // Rows are recycled, so every optional view and button listener is reset here before the
        // branch below turns on the ones this book needs. Without the reset, a reused row could
        // keep a previous book's claim button and position.
        holder.daysLeftView.setVisibility(View.GONE);
        holder.expirationView.setVisibility(View.GONE);
        holder.removeButton.setVisibility(View.GONE);
        holder.removeButton.setOnClickListener(null);
        holder.claimButton.setVisibility(View.GONE);
        holder.claimButton.setOnClickListener(null);

        // restore alpha of recycled views
        holder.titleTextView.setAlpha(1f);
        // The alpha is reset for the same reason: a row that showed a dimmed expired book may be
        // reused for an active one.
        holder.stampsTextView.setAlpha(1f);
        holder.image.setAlpha(1f);

        // The four cases work out as follows. Expired and completed shows the claim button only,
        // at full opacity. Expired and incomplete shows the remove button, dims the row and shows
        // the expiry date. Active and completed shows the claim button. Active and incomplete
        // shows a days-left or valid-till line. For example, a book that expired yesterday with 3
        // of 5 stamps gets a dimmed row and the remove button.
        if (expired) {
            if (completed) {
                // show claim button
                holder.claimButton.setVisibility(View.VISIBLE);
                // The listener captures the position at bind time and looks the book up in
                // mSaverBookList again when clicked.
                holder.claimButton.setOnClickListener(new OnClickClaimListener(position));
            } else {
                // show remove button
                holder.removeButton.setVisibility(View.VISIBLE);
                holder.removeButton.setOnClickListener(new OnClickRemoveListener(position));

                // show expired and adjust alpha
                holder.titleTextView.setAlpha(mExpiredAlpha);
                holder.stampsTextView.setAlpha(mExpiredAlpha);
                holder.image.setAlpha(mExpiredAlpha);
                bindExpiredView(holder.expiredView, holder.expiredTextView, saverBook.expiration);
            }
        } else {
            // not expired
            if (completed) {
                // show claim button
                holder.claimButton.setVisibility(View.VISIBLE);
                holder.claimButton.setOnClickListener(new OnClickClaimListener(position));
            } else {
                // The days-left helper may show neither view when the expiration is null, leaving
                // the row with no date line.
                bindDaysLeftView(holder.daysLeftView, holder.daysLeftTextView, holder.expirationView, holder.expirationTextView, saverBook.expiration);
            }
        }

    }

    // binds stamps view
    protected void bindStampsView(LinearLayout stampsView, SaverBookModel saverBook, boolean completed, boolean expired) {
        // clear all current stamps image views
        stampsView.removeAllViews();

        // compile and add new stamp image views
        for (int i=0; i<saverBook.stampsNeeded; i++) {
            // The stamp views are rebuilt from scratch on each bind, one inflated ImageView per
            // needed stamp, so a book with stampsNeeded of 0 shows no stamps. Only an expired,
            // incomplete book has its stamps dimmed.
            ImageView stamp = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.saverbook_item_stamp, stampsView, false);

            // adjust stamp image alpha if expired
            if (expired && !completed)
                stamp.setAlpha(mExpiredAlpha);

            // When the book is completed, every slot shows the claimable image whatever i is.
            // Otherwise the first rewardedStamps slots show the rewarded image and the rest stay
            // blank; for example, 2 of 5 gives two rewarded stamps followed by three blank ones.
            if (completed) {
                // show claimable stamp
                stamp.setImageResource(mStampClaimableResource);
            } else if (i < saverBook.rewardedStamps) {
                // user earned this stamp
                stamp.setImageResource(mStampRewardedResource);
            } else {
                // user have not earned this stamp yet
                stamp.setImageResource(mStampBlankResource);
            }

            stampsView.addView(stamp);
        }
    }

    // binds stamps count text view
    protected void bindStampsCountTextView(TextView textView, int rewardedStamps, int stampsNeeded) {
        // For example, 3 rewarded out of 10 needed reads "3/10".
        textView.setText(String.format("%s/%s", rewardedStamps, stampsNeeded));

        // hide for low screen densities
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // On displays at or below high density the count text is hidden, leaving only the stamp
        // images.
        if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH)
            textView.setVisibility(View.GONE);
    }

    // binds expired view
    protected void bindExpiredView(RelativeLayout view, TextView textView, Date expiration) {
        // bindListItem calls this only for expired books, and an expired book always has a
        // non-null expiration. If null were passed, the text would be cleared and the view left
        // hidden.
        String text = "";

        if (expiration != null) {
            // The date is shown as day, month and year, each numeric, separated by dashes, in the
            // default locale.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            text = String.format(getString(R.string.la_saver_book_expired_on), df.format(expiration));
            view.setVisibility(View.VISIBLE);
        }

        textView.setText(text);
    }

    // binds days left view
    protected void bindDaysLeftView(RelativeLayout daysLeftView, TextView daysLeftTextView, RelativeLayout expirationView, TextView expirationTextView, Date expiration) {
        if (expiration != null) {
            String days = DateUtils.expirationDateDays(expiration, getActivity());
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

            // When DateUtils returns non-empty text, the warning view shows that text with the
            // full date. When it returns empty text, the plain valid-till view is used instead.
            if (days.length() != 0) {
                // show days left view
                daysLeftView.setVisibility(View.VISIBLE);
                daysLeftTextView.setText(getString(R.string.la_saver_book_valid_till_warning, days, sdf.format(expiration)));
            } else {
                // show expiration view
                expirationView.setVisibility(View.VISIBLE);
                expirationTextView.setText(getString(R.string.la_saver_book_valid_till, sdf.format(expiration)));
            }
        }
    }

    // loads saver book data
    protected void loadData() {
        // Only the progress bar is visible while loading. SaverBookListener or the login branch
        // below later reveals the view that fits the outcome.
        mProgressBar.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.INVISIBLE);
        mFeedbackView.setVisibility(View.INVISIBLE);
        mLoginView.setVisibility(View.INVISIBLE);

        // check loyalty features
        if (Modules.getInstance(getActivity()).CUSTOMERCARD()) {
            // With the customer-card module enabled, a guest's books are requested by the card
            // number stored on the device. A logged-in member passes null instead.
            String cardNumber = null;

            // get card number in case of no member logged in
            if (!Account.isLoggedIn(getContext())) {
                cardNumber = CustomerCardController.getCustomerCard(getActivity());
            }

            // get saver book data
            mSaverBookController.getSaverBooks(new SaverBookListener(), cardNumber);
        } else {
            // check if user is logged in
            if (Account.isLoggedIn(getActivity())) {
                // get saver book data
                mSaverBookController.getSaverBooks(new SaverBookListener(), null);
            } else {
                // account required to load saver books
                mProgressBar.setVisibility(View.GONE);
                // Without the card module, a guest triggers no request at all and sees only the
                // login prompt.
                mLoginView.setVisibility(View.VISIBLE);
            }
        }

    }

    // opens view for given reward type and reward id
    protected void openReward(String rewardType, String rewardId) {
        // Only the "coupon" reward type opens a screen; any other type is just logged at debug
        // level.
        if (rewardType.equals("coupon")) {
            // Each call replaces mCouponController, and onStop stops whichever one is current.
            mCouponController = new CouponController(getActivity());
            mCouponController.getCoupon(rewardId, new CouponController.GetCouponListener() {
                @Override
                public void onFailed(String errorString) {
                    Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onCompleted(CouponModel coupon) {
                    Intent intent = new Intent(getActivity(), CouponDetailActivity.class);
                    // The fetched coupon is passed to the coupon detail screen as the "coupon"
                    // extra.
                    intent.putExtra("coupon", coupon);
                    startActivity(LinkingFactory.getIntent(getActivity(), intent));
                }
            });
        } else {
            Log.d(TAG, "unknown reward type: " + rewardType);
        }
    }

    /**
     * Holds the views of one saver book row. bindListItem fills them in, and a tap on the row
     * opens that book.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public NetworkImageView image;
        public TextView titleTextView;
        public LinearLayout stampsView;
        public TextView stampsTextView;
        public Button removeButton;
        public Button claimButton;
        public RelativeLayout expiredView;
        public TextView expiredTextView;
        public RelativeLayout daysLeftView;
        public TextView daysLeftTextView;
        public RelativeLayout expirationView;
        public TextView expirationTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The whole row is clickable. The claim and remove buttons get their own listeners in
            // bindListItem.
            itemView.setOnClickListener(this);

            image = (NetworkImageView) itemView.findViewById(R.id.la_saverbook_item_image);
            titleTextView = (TextView) itemView.findViewById(R.id.la_saverbook_item_title);
            stampsView = (LinearLayout) itemView.findViewById(R.id.la_saverbook_item_stamps_view);
            stampsTextView = (TextView) itemView.findViewById(R.id.la_saverbook_item_stamps_count);
            removeButton = (Button) itemView.findViewById(R.id.la_saverbook_item_remove);
            claimButton = (Button) itemView.findViewById(R.id.la_saverbook_item_claim);
            expiredView = (RelativeLayout) itemView.findViewById(R.id.la_saverbook_item_expired_view);
            expiredTextView = (TextView) itemView.findViewById(R.id.la_saverbook_item_expired);
            daysLeftView = (RelativeLayout) itemView.findViewById(R.id.la_saverbook_item_days_left_view);
            daysLeftTextView = (TextView) itemView.findViewById(R.id.la_saverbook_item_days_left);
            expirationView = (RelativeLayout) itemView.findViewById(R.id.la_saverbook_item_expiration_view);
            expirationTextView = (TextView) itemView.findViewById(R.id.la_saverbook_item_expiration);
        }

        @Override
        public void onClick(View v) {
            final int position = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION when the row has no current adapter position,
            // for example while a data change is pending, and such taps are ignored.
            if (position != RecyclerView.NO_POSITION) {
                onSaverBookClicked(position);
            }
        }
    }

    /**
     * Receives the result of a claim request sent by OnClickClaimListener.
     */
    protected class OnRewardListener implements SaverBookController.RewardListener {
        @Override
        public void onSuccess(final String rewardType, final String rewardId) {
            // ask user if he would like to use or view reward now
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setCancelButton(getString(R.string.la_saver_book_dialog_goto_reward_cancel));
            dialog.setOkButton(getString(R.string.la_saver_book_dialog_goto_reward_ok));
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    // The coupon is fetched only if the user confirms. Cancelling just closes the
                    // dialog.
                    openReward(rewardType, rewardId);
                    dialog.dismiss();
                }
            });
            dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(getString(R.string.la_saver_book_dialog_goto_reward_message));
            dialog.setTitle(getString(R.string.la_saver_book_dialog_goto_reward_title));
            // The dialog is shown and the list is reloaded right away behind it, so the claimed
            // book's new state appears without waiting for the user's choice.
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");

            // reload saver book list
            loadData();
        }

        @Override
        public void onFailed(String errorString) {
            Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens registration from the login prompt that loadData shows to guests when the card module
     * is off.
     */
    protected class OnLoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), RegisterActivity.class);
            startActivity(LinkingFactory.getIntent(getActivity(), intent));
        }
    }

    protected class OnClickClaimListener implements View.OnClickListener {
        /**
         * This is the row position at bind time, and it is read against mSaverBookList when the
         * button is clicked.
         */
        protected int mPosition;

        public OnClickClaimListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // check if "logged in"
            if (!Account.isLoggedIn(getContext())) {
                // start registration
                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                // A guest is sent to registration even if a card number was used to load the list,
                // because claiming needs a logged-in account.
                startActivity(com.evvorix.stdlib.LinkingFactory.getIntent(getActivity(), intent));
            } else {
                // The reward is requested by the book's id, and the outcome goes to
                // OnRewardListener.
                String id = mSaverBookList.get(mPosition).id;
                mSaverBookController.reward(new OnRewardListener(), id);
            }
        }
    }

    protected class OnClickRemoveListener implements View.OnClickListener {
        protected int mPosition;

        public OnClickRemoveListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // After a successful delete, the whole list is reloaded from the controller rather
            // than the row being removed locally.
            String id = mSaverBookList.get(mPosition).id;
            mSaverBookController.deleteSaverBook(new SaverBookController.DeleteListener() {
                @Override
                public void onSuccess() {
                    loadData();
                }

                @Override
                public void onFailed(String errorString) {
                    Toast.makeText(getActivity(), errorString, Toast.LENGTH_SHORT).show();
                }
            }, id);
        }
    }

    /**
     * The adapter keeps no copy of the data and reads mSaverBookList on every call, so after the
     * list is replaced it needs notifyDataSetChanged.
     */
    protected class SaverBookAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.saverbook_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            bindListItem(holder, position);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows until the first load completes.
            return mSaverBookList == null ? 0 : mSaverBookList.size();
        }

    }

    /**
     * Receives the result of getSaverBooks and updates the views and the shared list.
     */
    public class SaverBookListener implements SaverBookController.SaverBookControllerListener {
        @Override
        public void onLoadingFailed(String errorString) {
            // On failure, the list and feedback views stay hidden as loadData left them, and only
            // the error dialog appears.
            mProgressBar.setVisibility(View.INVISIBLE);

            // show error dialog
            final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(getActivity(), new CustomDialog());
            dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
                @Override
                public void onClick() {
                    dialog.dismiss();
                }
            });
            dialog.setMessage(errorString);
            dialog.setTitle(getResources().getString(R.string.la_general_alert_title));
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public void onLoadingCompleted(ArrayList<SaverBookModel> saverBookList) {
            mProgressBar.setVisibility(View.INVISIBLE);
            // The list is made visible even when it is empty. In that case the feedback view is
            // shown on top of it.
            mRecyclerView.setVisibility(View.VISIBLE);

            // update saver book list with results
            mSaverBookList = saverBookList;

            // show feedback/list view
            if (mSaverBookList.size() == 0)
                mFeedbackView.setVisibility(View.VISIBLE);
            else
                mFeedbackView.setVisibility(View.INVISIBLE);

            // update adapter
            mAdapter.notifyDataSetChanged();
        }
    }

}
