/*
 * RecyclerView adapter for the category screen's AssortmentList. getItemViewType sorts entries
 * into brand rows (type 1) and category rows (type 0), and onCreateViewHolder inflates the
 * matching layout and holder. onBindViewHolder only stores the model; the image and texts are
 * filled when the view is attached to the window. Taps go to the AssortmentClickListener the owner
 * supplies, and loadNewdata swaps in a whole new list.
 */
package com.evvorix.fcframework.assortment.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.evvorix.fcframework.R;
import com.evvorix.fcframework.assortment.model.AssortmentBrandModel;
import com.evvorix.fcframework.assortment.model.AssortmentList;
import com.evvorix.fcframework.assortment.model.AssortmentModel;
import com.evvorix.stdlib.volley.RequestManager;

public class AssortmentCategoryAdapter  extends RecyclerView.Adapter<AssortmentCategoryAdapter.AssortmentCategoryItem> {

    /**
     * Raw type: it may hold brands or categories; its size is the item count.
     */
    private AssortmentList mAssortmentList;
    private AssortmentClickListener mListener;

    public interface AssortmentClickListener
    {
        void onClick(AssortmentModel model);
    }

    public AssortmentCategoryAdapter(AssortmentList list, AssortmentClickListener listener)
    {
        mAssortmentList = list;
        mListener = listener;
    }

    public AssortmentCategoryAdapter(AssortmentClickListener listener)
    {
        // Starts with an empty list, so getItemCount returns 0 until loadNewdata is called.
        mAssortmentList = new AssortmentList();
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {

        // Brands use their own layout (type 1), everything else the category layout (type 0)
        AssortmentModel model = (AssortmentModel)  mAssortmentList.getCategoryById(position);

        return (model instanceof AssortmentBrandModel) ? 1  : 0;
    }

    /**
     * Base holder for both row types: it keeps the bound model and the image view, and forwards
     * taps to the adapter's listener.
     */
    protected class AssortmentCategoryItem<T extends AssortmentModel> extends  RecyclerView.ViewHolder {

        private NetworkImageView mImage;
        private T mModel;

        /**
         * Click listener to handle any click within the item including brands.
         */
        protected View.OnClickListener itemListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reads mModel at click time, so a recycled holder reports the model it was last
                // bound to.
                mListener.onClick(mModel);
            }
        };

        public AssortmentCategoryItem(View itemView) {
            super(itemView);

            mImage = (NetworkImageView) itemView.findViewById(R.id.assortment_category_item_image);
            // The image is always clickable; loadImage decides whether the rest of the row is too.
            mImage.setOnClickListener(itemListener);
        }

        protected T getModel()
        {
            return mModel;
        }

        public void setData(T data)
        {
            mModel = data;
        }

        /**
         * Must run after setData because it reads mModel; the adapter calls it from
         * onViewAttachedToWindow.
         */
        public void loadImage()
        {
            ImageLoader loader = RequestManager.getImageLoader(itemView.getContext());

            // Without an image the whole item becomes clickable
            if ( !mModel.getmImageUrl().equals("")) {

                // Clearing matters because holders are recycled: a row last bound to an entry
                // without an image would otherwise keep its whole-row click.
                itemView.setOnClickListener(null);
                mImage.setImageUrl(mModel.getmImageUrl(), loader);
            }
            else
            {
                // Passing null clears the picture of whatever model this recycled holder showed
                // before.
                mImage.setImageUrl(null, loader);
                itemView.setOnClickListener(itemListener);
            }

        }
    }

    /**
     * Holder for brand rows: the whole row stays clickable whether or not there is an image, and
     * it adds the name and link texts.
     */
    protected class AssortmentBrandHolder extends AssortmentCategoryItem
    {
        private TextView mTitle;
        private TextView mLink;

        public AssortmentBrandHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(itemListener);
            mTitle = (TextView) itemView.findViewById(R.id.assortment_category_item_name);
            mLink = (TextView) itemView.findViewById(R.id.assortment_category_item_link);
        }

        @Override
        public void loadImage() {
            super.loadImage();
            // Set again after super.loadImage, which removes the row listener when an image URL is
            // present.
            itemView.setOnClickListener(itemListener);

            mTitle.setText(getModel().getName());
            String link = (  ((AssortmentBrandModel)getModel()).getBrandUrl()).replace("http://", "").replace("https://", "");
            mLink.setText(link);
        }
    }

    @Override
    public AssortmentCategoryItem onCreateViewHolder(ViewGroup parent, int viewType) {

        AssortmentCategoryItem item;

        switch (viewType)
        {
            case 1:
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.assortment_brand_item, parent, false);
                item = new AssortmentBrandHolder(v);
                break;
            }
            case 0:
            // Unknown view types fall back to the category layout.
            default:
            {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.assortment_category_item, parent, false);
                item = new AssortmentCategoryItem(v);

                break;
            }
        }

        return item;
    }

    @Override
    public void onBindViewHolder(AssortmentCategoryItem holder, int position) {
        // Binding only stores the model; images and texts are set later by loadImage.
        holder.setData(mAssortmentList.getCategoryById(position));
    }

    @Override
    public void onViewDetachedFromWindow(AssortmentCategoryItem holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewAttachedToWindow(AssortmentCategoryItem holder) {
        super.onViewAttachedToWindow(holder);

        // Fills the row each time it comes on screen, using the model stored by onBindViewHolder.
        holder.loadImage();
    }


    @Override
    public int getItemCount()
    {
        return mAssortmentList.getSize();
    }

    public void loadNewdata(AssortmentList data)
    {
        // Replaces the list reference outright and redraws every row; no difference between old
        // and new is computed.
        mAssortmentList = data;

        notifyDataSetChanged();
    }
}
