/*
 * Shows cashback offers in a RecyclerView, one row per CashbackModel, with a title, a formatted
 * date, a thumbnail and a coloured state label. The adapter holds the list and creates
 * CashbackItem holders. Each bind stores the model in the holder, fills the views and styles them
 * by state, using colours from theme attributes. Only rows in the "available" state are clickable,
 * and a click passes the row's model and id to the delegate.
 */
package com.evvorix.loyaltyapp.cashback;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvorix.loyaltyapp.R;
import com.evvorix.loyaltyapp.cashback.model.CashbackModel;
import com.evvorix.stdlib.RoundedImageView;
import com.evvorix.stdlib.volley.RequestManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CashbackAdapter extends RecyclerView.Adapter<CashbackAdapter.CashbackItem> {


    private ArrayList<CashbackModel> mCashbackList;
    private CashBackResponseListener mDelegate;


    public CashbackAdapter(ArrayList<CashbackModel> cashbackList, CashBackResponseListener delegate ) {
        mCashbackList = cashbackList;
        mDelegate = delegate;

    }

    /**
     * Swaps in the new list by reference and redraws every row.
     */
    public void setRenewData(ArrayList<CashbackModel> renewedData) {
        mCashbackList = renewedData;
        this.notifyDataSetChanged();
    }



    @Override
    public CashbackItem onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.cashback_list_fragment_item, parent, false);
        CashbackItem vh = new CashbackItem(v);
        return vh;
    }


    @Override
    public void onBindViewHolder(CashbackItem holder, final int position) {

        holder.bindModel(mCashbackList.get(position));
    }




    /**
     * Ids are just positions, so they change when rows are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mCashbackList.size();
    }



    protected class CashbackItem extends RecyclerView.ViewHolder {

        private CashbackModel mModel;
        private TextView mTitle;
        private TextView mTime;
        private RoundedImageView mImage;
        private TextView mImageLabel;
        /**
         * The layout's own text colours are captured once per holder. This lets an "available" row
         * get them back after a recycled holder was greyed out for another state.
         */
        private ColorStateList mTitleColors;
        private ColorStateList mTimeColors;

        public CashbackItem(View itemView) {
            super(itemView);

            mTitle = (TextView) itemView.findViewById(R.id.la_cashback_list_fragment_item_title);
            mTime = (TextView) itemView.findViewById(R.id.la_cashback_list_fragment_item_time);
            mImage = (RoundedImageView) itemView.findViewById(R.id.la_cashback_list_fragment_item_image);
            mImageLabel = (TextView) itemView.findViewById(R.id.la_cashback_list_fragment_image_label);
            mTitleColors = mTitle.getTextColors();
            mTimeColors = mTime.getTextColors();


        }

        public void bindModel(CashbackModel data) {

            mModel = data;
            setValues();

            // The listener is cleared for other states because a recycled holder may still carry
            // the one from an earlier available row.
            if (mModel.getState().equals("available")) {
                itemView.setOnClickListener(new OnRecyclerClick());
            } else {
                itemView.setOnClickListener(null);
            }
        }

        private void setValues() {

            mTitle.setText(mModel.getTitle());
            // Day, abbreviated month and four-digit year in the device locale, inserted into the
            // la_cashback_list_fragment_date string.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

            mTime.setText(itemView.getContext().getString(R.string.la_cashback_list_fragment_date, sdf.format(mModel.mOffline) ));

            // An empty thumbnail URL clears the image. getThumbImage() must not be null.
            if (mModel.getThumbImage().length() != 0) {
                mImage.setImageUrl(mModel.getThumbImage(), RequestManager.getImageLoader(itemView.getContext()));
            } else {
                mImage.setImageUrl(null, RequestManager.getImageLoader(itemView.getContext()));
            }

            setState();
        }

        private void setState() {
            // The indices used below follow this array: 0 participated label, 1 available label, 2
            // not-available label, 3 not-available title and 4 not-available date. Missing label
            // colours at indices 1 and 2 fall back to 0, which is transparent. The others fall
            // back to primary_text_dark.
            TypedArray a = itemView.getContext().obtainStyledAttributes(new int []{
                  R.attr.la_cashback_list_fragment_label_participated_color,
                  R.attr.la_cashback_list_fragment_label_available_color,
                  R.attr.la_cashback_list_fragment_label_not_available_color,
                  R.attr.la_cashback_list_fragment_not_available_color,
                  R.attr.la_cashback_list_fragment_not_available_date_color
            });

            float radius = mImage.getCornerRadius();

            GradientDrawable gd = new GradientDrawable();
            // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left. The
            // label therefore keeps square top corners and rounds its bottom corners with the
            // image's corner radius.
            gd.setCornerRadii(new float[]{0,0,0,0,radius,radius,radius,radius});

            switch (mModel.getState()){

                case "available":
                    mImageLabel.setText(R.string.la_cashback_list_fragment_available);
                    mTitle.setTextColor(mTitleColors);
                    mTime.setTextColor(mTimeColors);
                    gd.setColor(a.getColor(1, 0));
                    break;

                case "participated":
                    mImageLabel.setText(R.string.la_cashback_list_fragment_participated);
                    mTitle.setTextColor(a.getColor(3, ContextCompat.getColor(itemView.getContext(), android.R.color.primary_text_dark)));
                    mTime.setTextColor(a.getColor(4, ContextCompat.getColor(itemView.getContext(), android.R.color.primary_text_dark)));
                    gd.setColor(a.getColor(0, ContextCompat.getColor(itemView.getContext(), android.R.color.primary_text_dark)));

                    break;
                case "expired":
                    mImageLabel.setText(R.string.la_cashback_list_fragment_expired);
                    mTitle.setTextColor(a.getColor(3, ContextCompat.getColor(itemView.getContext(), android.R.color.primary_text_dark)));
                    mTime.setTextColor(a.getColor(4, ContextCompat.getColor(itemView.getContext(), android.R.color.primary_text_dark)));
                    gd.setColor(a.getColor(2, 0));
                    break;

                // Out-of-stock and any unrecognised state share this styling, so every state
                // string gets a label.
                case "outOfStock":
                default:
                    mImageLabel.setText(R.string.la_cashback_list_fragment_out_of_stock);
                    mTitle.setTextColor(a.getColor(3, ContextCompat.getColor(itemView.getContext(), android.R.color.primary_text_dark)));
                    mTime.setTextColor(a.getColor(4, ContextCompat.getColor(itemView.getContext(), android.R.color.primary_text_dark)));
                    gd.setColor(a.getColor(2, 0));
                    break;
            }

            // setBackground exists only from API 16; older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mImageLabel.setBackground(gd);
            } else {
                mImageLabel.setBackgroundDrawable(gd);
            }

            // The TypedArray must be recycled after the last getColor call and must not be read
            // afterwards.
            a.recycle();
        }

        public class OnRecyclerClick implements View.OnClickListener {

            @Override
            public void onClick(View view) {
                // Reads mModel at click time, so the delegate gets the model currently bound to
                // this holder.
                mDelegate.onClick(mModel, mModel.getId());
            }

        }
    }

    public interface CashBackResponseListener {
        void onClick(Parcelable cashbackModel, String id);
    }

}
