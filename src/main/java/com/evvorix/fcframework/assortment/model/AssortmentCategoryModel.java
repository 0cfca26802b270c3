/*
 * Category entry that holds its flavors, which the flavor pager turns into one tab each.
 * Parcelling writes the base fields and then the flavor list with writeList. The private Parcel
 * constructor reads them back in that order, so CREATOR is the only way to rebuild one from a
 * Parcel.
 */
package com.evvorix.fcframework.assortment.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AssortmentCategoryModel extends AssortmentModel {


    public static final Parcelable.Creator<AssortmentCategoryModel> CREATOR = new Parcelable.Creator<AssortmentCategoryModel>() {
        @Override
        public AssortmentCategoryModel createFromParcel(Parcel in) {
            return new AssortmentCategoryModel(in);
        }

        @Override
        public AssortmentCategoryModel[] newArray(int size) {
            return new AssortmentCategoryModel[size];
        }
    };

    private ArrayList<AssortmentFlavorModel> mFlavors;


    public AssortmentCategoryModel()
    {
        super();

        // The no-argument constructor starts with an empty list, so getFlavors is non-null for it;
        // the four-argument constructor stores whatever list it is given.
        mFlavors = new ArrayList<>();
    }

    private AssortmentCategoryModel(Parcel parcel)
    {
        super(parcel);
        // readArrayList needs the flavor class loader to recreate AssortmentFlavorModel elements
        // through their CREATOR.
        mFlavors = parcel.readArrayList(AssortmentFlavorModel.class.getClassLoader());
    }

    public AssortmentCategoryModel(String id, String name, String imageUrl, ArrayList<AssortmentFlavorModel> flavors) {
        super(id, name, imageUrl);
        setFlavors(flavors);
    }

    /**
     * Returns the stored list itself, so callers that change it change this model.
     */
    public ArrayList<AssortmentFlavorModel> getFlavors() {
        return mFlavors;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(mFlavors);
    }

    private void setFlavors(ArrayList<AssortmentFlavorModel> flavors) {
        mFlavors = flavors;
    }
}
