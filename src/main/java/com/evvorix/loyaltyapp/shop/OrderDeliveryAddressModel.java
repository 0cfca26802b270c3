/*
 * Holds a shop order's delivery address and contact details, and passes it between Android
 * components as a Parcelable. The address constructors turn null text into empty strings and fill
 * in defaults for phone and country. The Parcel constructor and writeToParcel must handle the same
 * fields in the same order. Strings go through writeValue and readValue, so a null field survives
 * the round trip.
 */
package com.evvorix.loyaltyapp.shop;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderDeliveryAddressModel implements Parcelable {
    /* domain: { */
    String title, firstName, infix, lastName, street, houseNumberAddition, postalCode, city, state, countryISO, phoneNumber, email;
    int houseNumber;
    boolean overRuledAddress;
    /* } domain */

    public OrderDeliveryAddressModel() {
        super();
        // The other constructors chain here, so each starts with a non-null empty title; the
        // Parcel constructor does not chain here.
        title= "";
    }

    public OrderDeliveryAddressModel(String newFirstName, String newInfix, String newLastname, String email) {
        this();
        setName(newFirstName, newInfix, newLastname);
        this.email= email;
    }

    public OrderDeliveryAddressModel(String newFirstName, String newInfix, String newLastname, String newStreet, int newHouseNumber, String newAddition, String newPostCode,
                                     String newState, String newCountry, String newStringPhone, boolean newOverruled) {
        this();
        setName(newFirstName, newInfix, newLastname);

        street= newStreet==null ? "" : newStreet;

        houseNumber= newHouseNumber==0 ? 0 : newHouseNumber;

        // may be defaulted:
        houseNumberAddition= newAddition==null ? "" : newAddition;
        postalCode= newPostCode==null ? "" : newPostCode;
        // The newState argument goes into city, and the state field is left unassigned, so it
        // stays null until the object is rebuilt from a parcel.
        city= newState==null ? "" : newState;

        overRuledAddress= newOverruled;

        // A null or empty phone number becomes a fixed placeholder string.
        phoneNumber= newStringPhone==null || newStringPhone.length()==0 ? "0000000000" : newStringPhone;
        // Only a null country falls back to "NL"; an empty string is kept as given.
        countryISO= newCountry==null ? "NL" : newCountry;
    }

    /**
     * Turns each null name part into "", so firstName, infix and lastName are non-null after
     * either non-Parcel constructor.
     */
    private void setName(String newFirstName, String newInfix, String newLastname) {
        firstName= newFirstName==null ? "" : newFirstName;

        infix= newInfix==null ? "" : newInfix;

        lastName= newLastname==null ? "" : newLastname;
    }


    /**************************************************************************************** Parcelable BEGIN */
    public static final Parcelable.Creator<OrderDeliveryAddressModel> CREATOR = new Parcelable.Creator<OrderDeliveryAddressModel>() {
        public OrderDeliveryAddressModel createFromParcel(Parcel in) {
            return new OrderDeliveryAddressModel(in);
        }

        public OrderDeliveryAddressModel[] newArray(int size) {
            return new OrderDeliveryAddressModel[size];
        }
    };

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout: if a field is added, moved or dropped here but not in
        // the Parcel constructor, every later value lands in the wrong field.
        writeStringParcel(dest, title);
        writeStringParcel(dest, firstName);
        writeStringParcel(dest, infix);
        writeStringParcel(dest, lastName);

        writeStringParcel(dest, street);
        dest.writeInt(houseNumber);
        writeStringParcel(dest, houseNumberAddition);
        writeStringParcel(dest, postalCode);
        writeStringParcel(dest, city);
        writeStringParcel(dest, state);

        writeStringParcel(dest, countryISO);
        writeStringParcel(dest, phoneNumber);

        writeStringParcel(dest, email);
        // The boolean is stored as byte 1 or 0, and reading treats any non-zero byte as true.
        dest.writeByte((byte) (overRuledAddress ? 1 : 0));
    }

    /**
     * Does not chain to this(), so every field, title included, comes only from the parcel.
     */
    public OrderDeliveryAddressModel(Parcel in) {
        title= readStringParcel(in);
        firstName= readStringParcel(in);
        infix= readStringParcel(in);
        lastName= readStringParcel(in);

        street= readStringParcel(in);
        houseNumber= in.readInt();
        houseNumberAddition= readStringParcel(in);
        postalCode= readStringParcel(in);
        city= readStringParcel(in);
        state= readStringParcel(in);

        countryISO= readStringParcel(in);
        phoneNumber= readStringParcel(in);

        email= readStringParcel(in);
        overRuledAddress= in.readByte()!=0;
    }

    private static void writeStringParcel(Parcel p, String s) {
        // writeValue tags each value with its type, so a null string is written as a null marker
        // and read back as null.
        p.writeValue(s);
    }

    private static String readStringParcel(Parcel p) {
        // A null class loader is enough because only strings or nulls are written through
        // writeStringParcel.
        return (String) p.readValue(null);
    }
    /********************************************************************************************* Parcelable END */
}
