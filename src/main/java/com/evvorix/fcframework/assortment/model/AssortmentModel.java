package com.evvorix.fcframework.assortment.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the assortment entries: id, name and image URL. Subclasses write these first through
 * super.writeToParcel and read them back through super(parcel), then their own fields.
 */
public abstract class AssortmentModel implements Parcelable {

    private String mId;
    private String mName;
    private String mImageUrl;

    public AssortmentModel() {
    }

    public AssortmentModel(String id, String name, String imageUrl) {
        mId = id;
        mName = name;
        mImageUrl = imageUrl;
    }

    /**
     * Reads in the order writeToParcel writes: id, name, image URL.
     */
    public AssortmentModel(Parcel in) {
        mId = (String) in.readValue(String.class.getClassLoader());
        mName = (String) in.readValue(String.class.getClassLoader());
        mImageUrl = (String) in.readValue(String.class.getClassLoader());
    }

    public String getName() {
        return mName;
    }

    /**
     * Never null: an entry without an image gives "", which callers compare against.
     */
    public String getmImageUrl() {
        return (mImageUrl == null) ? "" : mImageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mId);
        dest.writeValue(mName);
        dest.writeValue(mImageUrl);
    }
}
