/*
 * Holds a brand's id, name and description in public fields and copies them through a Parcel. Each
 * string is written with writeValue, which records its type, so a null field is read back as null.
 * CREATOR rebuilds an instance through the private constructor, which reads the three values in
 * the order writeToParcel wrote them.
 */
package com.evvorix.loyaltyapp.shop;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product's brand. Parcelable because ProductModel parcels it; the write order in writeToParcel
 * is the read order of the Parcel constructor.
 */
public class BrandModel implements Parcelable {
    public String id;
    public String name;
    public String description;

    public static final Parcelable.Creator<BrandModel> CREATOR = new Parcelable.Creator<BrandModel>() {
        @Override
        public BrandModel createFromParcel(Parcel in) {
            return new BrandModel(in);
        }

        @Override
        public BrandModel[] newArray(int size) {
            return new BrandModel[size];
        }
    };

    public BrandModel() {
    }

    private BrandModel(Parcel in) {
        id = (String) in.readValue(String.class.getClassLoader());
        name = (String) in.readValue(String.class.getClassLoader());
        description = (String) in.readValue(String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(name);
        dest.writeValue(description);
    }
}
