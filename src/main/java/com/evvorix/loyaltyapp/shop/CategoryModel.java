package com.evvorix.loyaltyapp.shop;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A shop category. The same values are cached in the category table, which needs all three to be
 * non-null. Parcelable, so the category list survives in saved instance state; the write order in
 * writeToParcel is the read order of the Parcel constructor.
 */
public class CategoryModel implements Parcelable {
    private String mId;
    private String mName;
    private String mImage;

    public static final Parcelable.Creator<CategoryModel> CREATOR = new Parcelable.Creator<CategoryModel>() {
        @Override
        public CategoryModel createFromParcel(Parcel in) {
            return new CategoryModel(in);
        }

        @Override
        public CategoryModel[] newArray(int size) {
            return new CategoryModel[size];
        }
    };

    public CategoryModel(String id, String name, String image) {
        mId = id;
        mName = name;
        mImage = image;
    }

    private CategoryModel(Parcel in) {
        mId = (String) in.readValue(String.class.getClassLoader());
        mName = (String) in.readValue(String.class.getClassLoader());
        mImage = (String) in.readValue(String.class.getClassLoader());
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getImage() {
        return mImage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mId);
        dest.writeValue(mName);
        dest.writeValue(mImage);
    }
}
