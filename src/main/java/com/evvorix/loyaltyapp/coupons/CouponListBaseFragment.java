/*
 * Shared base for coupon list screens that themes, binds and handles taps on coupon rows for
 * subclasses that own the adapter. onCreate reads the theme's coupon colors once, onCreateView
 * picks up the parent CouponFragment and creates a CouponController, and onStop stops that
 * controller. Binding chooses the row look from coupon.state ("used", "deleted", "expired", or any
 * other value treated as active) and from the stored read and favorite flags. A favorite tap
 * changes the icon at once and disables the row until the controller answers, reverting the icon
 * on failure and telling the parent on success. Deleting an expired unique coupon goes through the
 * same controller and ends in the onCouponDeleted hook.
 */
package com.evvorix.loyaltyapp.coupons;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.loyaltyapp.CustomDialog;
import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.RegisterActivity;
import com.evvorix.loyaltyapp.account.Account;
import com.evvorix.stdlib.BaseFragment;
import com.evvorix.stdlib.DateUtils;
import com.evvorix.stdlib.LinkingFactory;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.Utils;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Subclasses supply the RecyclerView adapter and call onCreateCouponViewHolder and
 * onBindCouponViewHolder from it, overriding onClickCoupon, onCouponDeleted and
 * notifyFavoriteListChanged, which do nothing here.
 */
public class CouponListBaseFragment extends BaseFragment {
    private static final String TAG = CouponListBaseFragment.class.getSimpleName();

    /**
     * Theme colors default to 0 when the attribute is absent, and each use checks for 0 before
     * applying, so a theme may leave any of them unset; a fully transparent color, whose int is
     * also 0, is treated the same as unset.
     */
    protected @ColorInt int mExpirationDefaultColorInt;
    protected @ColorInt int mExpirationWarningColorInt;
    protected @ColorInt int mExpirationDisabledColorInt;
    protected @ColorInt int mExpiredCardColorInt;
    protected @ColorInt int mExpiredTextColorInt;
    protected @ColorInt int mExpiredExpirationDateColorInt;
    /**
     * Null when the theme gives no separator drawable; binding checks for null before using it.
     */
    protected Drawable      mExpiredExpirationLayoutSeparatorBackground;
    protected @ColorInt int mExpiredFavIconColorInt;
    /**
     * Alpha applied to an expired coupon's image; falls back to 0.5 when the theme does not set
     * it.
     */
    protected float         mExpiredImageAlpha;

    /**
     * Created in onCreateView and stopped in onStop; it is null until the first onCreateView,
     * which is why onStop checks it.
     */
    protected CouponController mCouponController;

    /**
     * Set only when the parent fragment is a CouponFragment; the favorite success callbacks call
     * into it.
     */
    protected CouponFragment mParentCouponFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The attributes are resolved against the activity's theme, so each themed activity can
        // restyle the list; the TypedArray must be recycled after the reads below.
        TypedArray ta = getActivity().obtainStyledAttributes(R.styleable.la_coupon_list);
        mExpirationDefaultColorInt = ta.getColor(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expiration_default_color, 0);
        mExpirationWarningColorInt = ta.getColor(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expiration_warning_color, 0);
        mExpirationDisabledColorInt = ta.getColor(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expiration_disabled_color, 0);
        mExpiredCardColorInt = ta.getColor(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expired_card_color, 0);
        mExpiredTextColorInt = ta.getColor(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expired_text_color, 0);
        mExpiredExpirationDateColorInt = ta.getColor(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expired_expiration_date_color, 0);
        mExpiredExpirationLayoutSeparatorBackground = ta.getDrawable(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expired_expiration_layout_separator_background);
        mExpiredFavIconColorInt = ta.getColor(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expired_fav_icon_color, 0);
        mExpiredImageAlpha = ta.getFloat(R.styleable.la_coupon_list_la_coupon_list_item_coupon_expired_image_alpha, 0.5f);
        ta.recycle();

        setHasOptionsMenu(true);

        // Reset new coupon count
        CouponController.resetNewCouponCount(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState
    ) {
        // BaseFragment builds the view; this method only adds the parent lookup and the
        // controller.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Save parent fragment
        Fragment parentFragment = getParentFragment();
        // When the parent is not a CouponFragment the activity is asked to finish, but this method
        // still creates the controller and returns the view, leaving mParentCouponFragment null.
        if(parentFragment instanceof CouponFragment) {
            mParentCouponFragment = (CouponFragment)parentFragment;
        }
        else {
            Log.e(TAG, "parent fragment not found");
            // Parent is not CouponFragment -> finish
            getActivity().finish();
        }

        // Create controller to handle favorite and deleted coupons
        mCouponController = new CouponController(getContext());

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop may run on a fragment whose onCreateView never ran, in which case there is no
        // controller to stop.
        if( mCouponController != null ) {
            mCouponController.stop();
        }
    }

    /**
     * Common holder type for list rows; ViewHolderCoupon extends it, and subclasses may derive
     * other row holders from it.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the row's child views once, so binding a recycled row only sets values. A tap on
     * the whole row is forwarded to onClickCoupon with the adapter position.
     */
    protected class ViewHolderCoupon extends ViewHolder implements View.OnClickListener
    {
        public RoundedImageView mImage;
        public TextView         mTitle;
        public TextView         mLabel;
        public ImageView        mFavorite;
        public ViewGroup        mExpirationLayout;
        public TextView         mExpirationDate;
        public Button           mRemoveButton;
        public TextView         mNewLabel;
        public CardView         mCardView;
        public View             mExpirationSeparator;

        public ViewHolderCoupon(View itemView) {
            super(itemView);
            // The row itself gets this listener; the favorite icon and remove button get their own
            // listeners during binding, so taps on them are handled there instead.
            itemView.setOnClickListener(this);

            mImage = (RoundedImageView) itemView.findViewById(R.id.la_coupon_list_item_coupon_image);
            mTitle = (TextView)itemView.findViewById(R.id.la_coupon_list_item_coupon_title );
            mLabel = (TextView)itemView.findViewById(R.id.la_coupon_list_item_coupon_label);
            mFavorite = (ImageView)itemView.findViewById(R.id.la_coupon_list_item_coupon_favorite);
            mExpirationLayout = (ViewGroup)itemView.findViewById(R.id.la_coupon_list_item_coupon_expiration_layout);
            mExpirationDate = (TextView)itemView.findViewById(R.id.la_coupon_list_item_coupon_expiration_date );
            mRemoveButton = (Button)itemView.findViewById(R.id.la_coupon_list_item_coupon_remove_button);
            mNewLabel = (TextView)itemView.findViewById(R.id.la_coupon_list_item_coupon_new_label);
            mCardView = (CardView) itemView.findViewById(R.id.la_coupon_list_item_coupon_card_view);
            mExpirationSeparator = itemView.findViewById(R.id.la_coupon_list_item_coupon_expiration_layout_separator);
        }

        @Override
        public void onClick(View v) {
            // This is RecyclerView.NO_POSITION (-1) if the item was removed or a layout is
            // pending; such a click is dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                onClickCoupon(position);
            }
        }
    }

    /**
     * Hook for a tap on a row; the position is an adapter position already checked against
     * NO_POSITION.
     */
    public void onClickCoupon(int position){
    }

    protected ViewHolderCoupon onCreateCouponViewHolder(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.coupon_list_item_coupon, parent, false);
        return new ViewHolderCoupon(itemView);
    }

    /**
     * Formats the coupon data for the viewholder
     */
    protected void onBindCouponViewHolder(
            final ViewHolderCoupon viewHolderCoupon,
            final CouponModel coupon) {
        // Rows are recycled, so each state branch below sets the remove button and new-label
        // visibility itself. A favorite request cut off by onStop left its row disabled.
        viewHolderCoupon.itemView.setEnabled(true);
        // The read flag only matters in the active-coupon branch, where it decides whether the
        // "new" label shows.
        final boolean isItemSeen = CouponController.isCouponRead(getContext(), coupon.id);
        // Coupon title
        viewHolderCoupon.mTitle.setText(coupon.name);

        // Favorite button
        final boolean isFavorite = CouponController.isFavorite(getContext(), coupon.id);
        // The icon comes from the stored favorite state on every bind, so a recycled row never
        // keeps a previous coupon's icon.
        updateFavoriteIcon(viewHolderCoupon, isFavorite);
        // Expired coupons cannot be favorited; the null listener on the other branch clears a
        // listener that a previous bind of this recycled row may have set.
        if( coupon.state.equals("expired") == false ) {
            viewHolderCoupon.mFavorite.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onFavoriteClicked(coupon, viewHolderCoupon);
                        }
                    }
            );
        }
        else {
            viewHolderCoupon.mFavorite.setOnClickListener(null);
        }

        if( coupon.state.equals("expired") ) {
            // Expired styling: each themed value is applied only if the theme set it.
            if( mExpiredCardColorInt != 0 ) {
                viewHolderCoupon.mCardView.setCardBackgroundColor(mExpiredCardColorInt);
            }
            if( mExpiredTextColorInt != 0 ) {
                viewHolderCoupon.mTitle.setTextColor(mExpiredTextColorInt);
                viewHolderCoupon.mLabel.setTextColor(mExpiredTextColorInt);
            }
            if( mExpiredExpirationDateColorInt != 0 ) {
                viewHolderCoupon.mExpirationDate.setTextColor(mExpiredExpirationDateColorInt);
            }
            if( mExpiredExpirationLayoutSeparatorBackground != null ) {
                viewHolderCoupon.mExpirationSeparator.setBackgroundDrawable(
                        mExpiredExpirationLayoutSeparatorBackground
                );
            }
            if( mExpiredFavIconColorInt != 0 ) {
                // mutate() gives this row its own drawable state, so the MULTIPLY tint does not
                // spread to other icons loaded from the same resource.
                viewHolderCoupon.mFavorite.getDrawable().mutate().setColorFilter(
                        mExpiredFavIconColorInt,
                        PorterDuff.Mode.MULTIPLY);
            }
            viewHolderCoupon.mImage.setAlpha(mExpiredImageAlpha);
        }

        String imageUrl;
        // The thumbnail is preferred; the full image is used when thumb is null or empty, e.g.
        // thumb "" falls back to coupon.image.
        if( (coupon.thumb != null) && (coupon.thumb.isEmpty() == false) ) {
            imageUrl = coupon.thumb;
        }
        else {
            imageUrl = coupon.image;
        }
        // The image is loaded from the URL through the shared Volley image loader obtained for
        // this activity.
        viewHolderCoupon.mImage.setImageUrl(
                imageUrl,
                RequestManager.getImageLoader(getActivity()));

        // Set expiration date
        if( coupon.state.equals("used")) {
            // Used and deleted coupons show a fixed status text on the disabled color, with no
            // remove button and no "new" label.
            viewHolderCoupon.mExpirationDate.setText(R.string.la_coupon_list_item_coupon_used);
            if( mExpirationDisabledColorInt != 0 ) {
                viewHolderCoupon.mExpirationLayout.setBackgroundColor(mExpirationDisabledColorInt);
            }
            viewHolderCoupon.mRemoveButton.setVisibility(View.GONE);
            viewHolderCoupon.mNewLabel.setVisibility(View.GONE);
        }
        else if(coupon.state.equals("deleted")) {
            viewHolderCoupon.mExpirationDate.setText(R.string.la_coupon_list_item_coupon_deleted);
            if( mExpirationDisabledColorInt != 0 ) {
                viewHolderCoupon.mExpirationLayout.setBackgroundColor(mExpirationDisabledColorInt);
            }
            viewHolderCoupon.mRemoveButton.setVisibility(View.GONE);
            viewHolderCoupon.mNewLabel.setVisibility(View.GONE);
        }
        else if(coupon.state.equals("expired")) {
            // Expired coupons also use the disabled color; only the remove button depends on the
            // coupon type.
            viewHolderCoupon.mExpirationDate.setText(R.string.la_coupon_list_item_coupon_expired);
            if( mExpirationDisabledColorInt != 0 ) {
                viewHolderCoupon.mExpirationLayout.setBackgroundColor(mExpirationDisabledColorInt);
            }
            // Remove button should be visible only for unique coupon
            if( coupon.type.equals("unique") ) {
                // A fresh listener is set on each bind so the button always refers to the coupon
                // now shown in this row.
                viewHolderCoupon.mRemoveButton.setVisibility(View.VISIBLE);
                viewHolderCoupon.mRemoveButton.setOnClickListener(
                        new CouponDeletedClickListener(coupon));
            }
            else {
                viewHolderCoupon.mRemoveButton.setVisibility(View.GONE);
            }
            viewHolderCoupon.mNewLabel.setVisibility(View.GONE);
        }
        else {
            // A non-empty result is treated as a warning text that replaces the date and switches
            // to the warning color; null or empty falls through to the plain date on the default
            // color.
            String warningExpiration =
                    DateUtils.expirationDateDays(
                            coupon.expirationDate,
                            getContext());
            // Active coupons never show the remove button.
            viewHolderCoupon.mRemoveButton.setVisibility(View.GONE);
            if( (warningExpiration != null) && (warningExpiration.isEmpty() == false) ) {
                if( mExpirationWarningColorInt != 0 ) {
                    viewHolderCoupon.mExpirationLayout.setBackgroundColor(mExpirationWarningColorInt);
                }
                viewHolderCoupon.mExpirationDate.setText(warningExpiration);
            }
            else {
                if( mExpirationDefaultColorInt != 0 ) {
                    viewHolderCoupon.mExpirationLayout.setBackgroundColor(mExpirationDefaultColorInt);
                }
                // Formats as two-digit day, full month name and four-digit year in the device
                // locale; a new formatter is built per bind.
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
                viewHolderCoupon.mExpirationDate.setText(sdf.format(coupon.expirationDate));
            }
            // The "new" label shows only for active coupons not yet marked read.
            if(isItemSeen) {
                viewHolderCoupon.mNewLabel.setVisibility(View.GONE);
            }
            else {
                viewHolderCoupon.mNewLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds or removes the coupon from favorites for a logged-in user, otherwise shows the login
     * prompt. The row's enabled flag doubles as an in-flight marker, and the icon is switched
     * before the request and switched back in onFailed.
     */
    protected void onFavoriteClicked(
            final CouponModel coupon,
            final ViewHolderCoupon viewHolderCoupon) {
        if( Account.isLoggedIn(getContext()) ) {
            // A second tap while a request for this row is pending is ignored, because the row
            // stays disabled until a callback re-enables it.
            if( viewHolderCoupon.itemView.isEnabled() == false ) {
                return;
            }
            viewHolderCoupon.itemView.setEnabled(false);
            // Add or remove is decided from the stored favorite state, not from the icon, which
            // may already show the optimistic change.
            if( CouponController.isFavorite(getContext(), coupon.id) == false ) {
                // Optimistic update: the icon shows the favorite at once and onFailed reverts it.
                updateFavoriteIcon(viewHolderCoupon, true);
                // Records the button press as an analytics event before sending the request.
                Utils.createGAEventButtonPress(getContext(), R.string.ga_coupon_add_button);
                mCouponController.addFavourite(
                        new CouponController.AddFavouriteListener() {
                            @Override
                            public void onFailed(final String errorString) {
                                viewHolderCoupon.itemView.setEnabled(true);
                                Toast.makeText(
                                        getContext(),
                                        errorString,
                                        Toast.LENGTH_SHORT).show();
                                // Restores the unselected icon, since the add did not take effect.
                                updateFavoriteIcon(viewHolderCoupon, false);
                            }

                            @Override
                            public void onCompleted(final ArrayList<String> couponIdList) {
                                viewHolderCoupon.itemView.setEnabled(true);
                                // Check that the coupon is added to favorites
                                if(couponIdList.contains(coupon.id) == false) {
                                    // Coupon is not in current favorites
                                    Log.e(TAG, "added but not in favorites");
                                }
                                // Notify changes to coupon fragment
                                mParentCouponFragment.notifyFavoritesUpdated(coupon);

                                // The snackbar is attached to this fragment's view, so it needs
                                // the view to still exist when the callback arrives.
                                Snackbar snackbar = Snackbar.make(
                                        getView(),
                                        R.string.la_coupon_list_item_coupon_snackbar_added,
                                        Snackbar.LENGTH_SHORT);
                                snackbar.show();
                            }
                        },
                        coupon.id);
            }
            else {
                // Mirror of the add path: the icon is cleared first and restored to selected in
                // onFailed.
                updateFavoriteIcon(viewHolderCoupon, false);
                Utils.createGAEventButtonPress(getContext(), R.string.ga_coupon_remove_button);
                mCouponController.removeFavourite(
                        new CouponController.DeleteFavouriteListener() {
                            @Override
                            public void onFailed(final String errorString) {
                                viewHolderCoupon.itemView.setEnabled(true);
                                Toast.makeText(
                                        getContext(),
                                        errorString,
                                        Toast.LENGTH_SHORT).show();
                                // Restores the selected icon, since the removal did not take
                                // effect.
                                updateFavoriteIcon(viewHolderCoupon, true);
                            }

                            @Override
                            public void onCompleted(final ArrayList<String> couponIdList) {
                                viewHolderCoupon.itemView.setEnabled(true);
                                // Notify changes to coupon fragment
                                mParentCouponFragment.notifyFavoritesUpdated(coupon);

                                Snackbar snackbar = Snackbar.make(
                                        getView(),
                                        R.string.la_coupon_list_item_coupon_snackbar_removed,
                                        Snackbar.LENGTH_SHORT);
                                snackbar.show();
                            }
                        },
                        coupon.id);
            }
        }
        else {
            onFavoriteClickedNotLoggedIn();
        }
    }

    /**
     * Offers registration instead of favoriting: OK opens RegisterActivity and closes the dialog,
     * Cancel only closes it.
     */
    protected void onFavoriteClickedNotLoggedIn() {
        // User is not logged in. Clicking opens a dialog.
        final CustomDialog dialog = (CustomDialog) LinkingFactory.getDialog(
                getContext(),
                new CustomDialog());
        dialog.setOnOkClickListener(new CustomDialog.OnOkClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                // The intent is passed through LinkingFactory before starting, as the dialog
                // itself is obtained through LinkingFactory.
                startActivity(LinkingFactory.getIntent(getContext(), intent));
                dialog.dismiss();
            }
        });
        dialog.setOnCancelClickListener(new CustomDialog.OnCancelClickListener() {
            @Override
            public void onClick() {
                dialog.dismiss();
            }
        });
        dialog.setMessage(getString(R.string.la_coupon_list_dialog_login_message));
        dialog.setOkButton(getString(R.string.la_coupon_list_dialog_login_ok));
        dialog.setCancelButton(getString(R.string.la_coupon_list_dialog_login_cancel));
        dialog.setCancelable(true);
        // Shown with the child fragment manager, so the dialog belongs to this fragment rather
        // than the activity.
        dialog.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Only changes the displayed image; the stored favorite state is read and written elsewhere.
     */
    protected void updateFavoriteIcon(final ViewHolderCoupon viewHolderCoupon,
                                    final boolean isFavorite) {
        viewHolderCoupon.mFavorite.setImageResource(
                (isFavorite) ?
                        R.drawable.ic_coupon_fav_selected :
                        R.drawable.ic_coupon_fav_unselected);
    }

    /**
     * Hook run after the controller reports a successful delete; a subclass uses it to drop the
     * coupon from its list.
     */
    public void onCouponDeleted(CouponModel coupon) {
    }

    /**
     * Hook for favorite list changes; it does nothing here and is not called from this class.
     */
    public void notifyFavoriteListChanged(CouponModel coupon){
    }

    /**
     * Keeps the coupon captured at bind time, so the delete targets the coupon the row showed when
     * its button was set up.
     */
    protected class CouponDeletedClickListener implements View.OnClickListener {

        private CouponModel mCoupon;

        protected CouponDeletedClickListener(CouponModel coupon) {
            mCoupon = coupon;
        }

        @Override
        public void onClick(View v) {
            // On failure the controller's error text is shown as a toast and the row is left as
            // is; on success onCouponDeleted receives the captured coupon.
            mCouponController.deleteCoupon(
                    mCoupon.id,
                    new CouponController.DeleteCouponListener() {
                        @Override
                        public void onFailed(String errorString) {
                            Toast.makeText(
                                    getContext(),
                                    errorString,
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onCompleted() {
                            onCouponDeleted(mCoupon);
                        }
                    });
        }
    }
}
