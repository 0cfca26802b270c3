/*
 * Flavor entry that owns its package sizes; each flavor becomes one page in the flavor pager, and
 * AssortmentUtils lays out its packages. It parcels the base fields followed by the package list,
 * and the Parcel constructor reads them back in that order.
 */
package com.evvorix.fcframework.assortment.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AssortmentFlavorModel extends AssortmentModel
{
     public static final Parcelable.Creator<AssortmentFlavorModel> CREATOR = new Parcelable.Creator<AssortmentFlavorModel>() {
        @Override
        public AssortmentFlavorModel createFromParcel(Parcel in) {
            return new AssortmentFlavorModel(in);
        }

        @Override
        public AssortmentFlavorModel[] newArray(int size) {
            return new AssortmentFlavorModel[size];
        }
    };

    private ArrayList<AssortmentPackageModel> mPackages;

    public AssortmentFlavorModel()
    {
        super();
        // Starts empty so getPackages is non-null for this constructor.
        mPackages = new ArrayList<AssortmentPackageModel>();
    }

    public AssortmentFlavorModel(Parcel parcel) {

        super(parcel);
        // The package class loader lets readArrayList rebuild AssortmentPackageModel elements.
        mPackages = parcel.readArrayList(AssortmentPackageModel.class.getClassLoader());
    }

    public AssortmentFlavorModel(String id, String name, String imageUrl, ArrayList<AssortmentPackageModel> packages)
    {
        super(id, name, imageUrl);
        setPackages(packages);
    }

    /**
     * Typed as List but backed by the same ArrayList field, not a copy.
     */
    public List<AssortmentPackageModel> getPackages() {
        return mPackages;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(mPackages);
    }

    private void setPackages(ArrayList<AssortmentPackageModel> packages) {
        mPackages = packages;
    }
}
