/*
 * Brand entry of the assortment: the base fields plus one brand URL, carried across Parcel
 * boundaries. The Parcel constructor reads the base fields through super and then the URL, in the
 * order writeToParcel writes them, so the two must change together.
 */
package com.evvorix.fcframework.assortment.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AssortmentBrandModel extends AssortmentModel {

    public static final Parcelable.Creator<AssortmentBrandModel> CREATOR = new Parcelable.Creator<AssortmentBrandModel>() {
        @Override
        public AssortmentBrandModel createFromParcel(Parcel in) {
            return new AssortmentBrandModel(in);
        }

        @Override
        public AssortmentBrandModel[] newArray(int size) {
            return new AssortmentBrandModel[size];
        }
    };

    private String mBrandUrl;

    public AssortmentBrandModel(String id, String name, String image, String brandImage) {
        super(id, name, image);
        setBrandUrl(brandImage);
    }

    public AssortmentBrandModel(Parcel in) {
        super(in);

        // Read after the base fields because writeToParcel writes the URL last; reordering either
        // side shifts every later read.
        setBrandUrl((String)in.readValue(String.class.getClassLoader()));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(getBrandUrl());
    }

    public String getBrandUrl() {
        return mBrandUrl;
    }

    private void setBrandUrl(String brandUrl) {
        mBrandUrl = brandUrl;
    }
}
