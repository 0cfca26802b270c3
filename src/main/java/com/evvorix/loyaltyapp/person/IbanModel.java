/*
 * Parcelable value object holding an IBAN and an account holder name, filled in from server JSON
 * by IbanController and able to cross Android component boundaries through a Parcel.
 */
package com.evvorix.loyaltyapp.person;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvorix.stdlib.Utils;

/**
 * Object that holds the IBAN information
 *
 */
public class IbanModel implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order, IBAN and then name, must match the read order in IbanModel(Parcel); if
        // it changes, the two fields come back swapped.
        parcel.writeString(mIBAN);
        parcel.writeString(mName);
    }

    private String mIBAN;
    private String mName;

    /**
     * Leaves both fields null until setIBAN and setName are called, as GetIbanResponse does.
     */
    public IbanModel() {
    }

    public IbanModel(String iban, String name) {
        this.mIBAN = iban;
        this.mName = name;
    }

    public IbanModel(Parcel in) {
        this.mIBAN = in.readString();
        this.mName = in.readString();
    }

    public String getIBAN() {
        return mIBAN;
    }

    /**
     * Returns formatted IBAN, by calling  {@link com.evvorix.stdlib.Utils#formatIbanNl(String)}
     *
     * @return  formatted IBAN string
     */

    public String getFormatedIBAN() {
        return Utils.formatIbanNl(mIBAN);
    }

    public void setIBAN(String iban) {
        this.mIBAN = iban;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Android needs this public static CREATOR field to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<IbanModel> CREATOR
            = new Parcelable.Creator<IbanModel>() {

        public IbanModel createFromParcel(Parcel in) {
            return new IbanModel(in);
        }

        public IbanModel[] newArray(int size) {
            return new IbanModel[size];
        }
    };
}
