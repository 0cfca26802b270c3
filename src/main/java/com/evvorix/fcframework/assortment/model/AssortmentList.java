/*
 * Ordered, parcelable list of assortment entries that the category screen shows. A typed list in a
 * Parcel does not record its element class. For that reason writeToParcel first writes the simple
 * class name of the first element, or an empty string when the list is empty. The Parcel
 * constructor uses that name to pick the brand CREATOR, and the category CREATOR for any other
 * name.
 */
package com.evvorix.fcframework.assortment.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AssortmentList<T extends AssortmentModel> implements Parcelable {


    public static final Parcelable.Creator<AssortmentList> CREATOR = new Parcelable.Creator<AssortmentList>() {
        @Override
        public AssortmentList createFromParcel(Parcel in) {
            return new AssortmentList(in);
        }

        @Override
        public AssortmentList[] newArray(int size) {
            return new AssortmentList[size];
        }
    };
    private ArrayList<T> mCategories;

    public AssortmentList()
    {
        mCategories = new ArrayList<T>();
    }

    private AssortmentList(Parcel in)
    {
        String type = (String)in.readValue(String.class.getClassLoader());

        // Any other name, including the empty string of an empty list, uses the category CREATOR.
        // All elements must share the first element's class, since only that one name is written.
        if ( type.equals(AssortmentBrandModel.class.getSimpleName())) {

            mCategories = (ArrayList<T>) in.createTypedArrayList(AssortmentBrandModel.CREATOR);
        }
        else
        {
            mCategories = (ArrayList<T>) in.createTypedArrayList(AssortmentCategoryModel.CREATOR);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAssortmentType()
    {
        // Gives the first element's class name, or an empty string when the list is empty, which
        // is the same tag writeToParcel writes.
        return (mCategories.size() > 0) ? mCategories.get(0).getClass().getSimpleName(): "";
    }

    public void add(T assortment)
    {
        mCategories.add(assortment);
    }


    /**
     * Despite its name, id is a position index: get throws IndexOutOfBoundsException outside 0 to
     * size-1.
     */
    @SuppressWarnings("unchecked")
    public T getCategoryById(int id) {
        return (T) mCategories.get(id);
    }

    public int getSize()
    {
        return mCategories.size();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        if (mCategories.size() > 0)
        {
            T value = mCategories.get(0);
            dest.writeValue(value.getClass().getSimpleName());
        }
        else
        {
            dest.writeValue("");
        }

        // writeTypedList writes each element's fields without its class, so the type tag above has
        // to come first.
        dest.writeTypedList(mCategories);
    }
}
