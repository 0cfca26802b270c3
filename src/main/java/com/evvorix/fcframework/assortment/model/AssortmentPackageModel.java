/*
 * Package entry of a flavor: the base fields plus one extra URL string. It is parcelled as the
 * base fields followed by that string with writeString, and the Parcel constructor reads them back
 * with readString in the same order.
 */
package com.evvorix.fcframework.assortment.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AssortmentPackageModel extends AssortmentModel {

    public static final Parcelable.Creator<AssortmentPackageModel> CREATOR = new Parcelable.Creator<AssortmentPackageModel>() {
        @Override
        public AssortmentPackageModel createFromParcel(Parcel in) {
            return new AssortmentPackageModel(in);
        }

        @Override
        public AssortmentPackageModel[] newArray(int size) {
            return new AssortmentPackageModel[size];
        }
    };

    /**
     * Set only from a constructor, because the setter is private.
     */
    private String mAppieUrl;

    public AssortmentPackageModel(String id, String name, String imageUrl, String appieUrl) {
        super(id, name, imageUrl);

       setAppieUrl(appieUrl);
    }

    public AssortmentPackageModel(Parcel parcel) {

        super(parcel);
        // Read last, matching writeToParcel, which appends the string after super's fields.
        setAppieUrl(parcel.readString());
    }

    public String getAppieUrl() {
        return mAppieUrl;
    }

    private void setAppieUrl(String appieUrl) {
        mAppieUrl = appieUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(getAppieUrl());
    }
}
