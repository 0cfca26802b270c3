/*
 * Holds a partner's id, name, description and terms in public fields and copies them through a
 * Parcel. writeValue stores each string with its type, so null fields come back as null. CREATOR
 * calls the private constructor, whose four reads must match the four writes in writeToParcel one
 * for one.
 */
package com.evvorix.loyaltyapp.shop;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A shop partner. Parcelable because ProductModel parcels it; the write order in writeToParcel is
 * the read order of the Parcel constructor.
 */
public class PartnerModel implements Parcelable {
    public String id;
    public String name;
    public String description;
    public String terms;

    public static final Parcelable.Creator<PartnerModel> CREATOR = new Parcelable.Creator<PartnerModel>() {
        @Override
        public PartnerModel createFromParcel(Parcel in) {
            return new PartnerModel(in);
        }

        @Override
        public PartnerModel[] newArray(int size) {
            return new PartnerModel[size];
        }
    };

    public PartnerModel() {
    }

    private PartnerModel(Parcel in) {
        id = (String) in.readValue(String.class.getClassLoader());
        name = (String) in.readValue(String.class.getClassLoader());
        description = (String) in.readValue(String.class.getClassLoader());
        // Read last because writeToParcel writes it last; a new field has to take the same slot in
        // both methods.
        terms = (String) in.readValue(String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(name);
        dest.writeValue(description);
        dest.writeValue(terms);
    }
}
