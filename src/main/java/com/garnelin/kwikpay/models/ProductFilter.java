/*
 * Holds two lists of string codes, one to include and one to exclude, adds each code at most once,
 * and makes the pair Parcelable. writeToParcel writes Includes and then Excludes, and the Parcel
 * constructor reads them back in that same order.
 */
package com.garnelin.kwikpay.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ProductFilter implements Parcelable
{
    public ArrayList<String> Includes = new ArrayList<>();
    public ArrayList<String> Excludes = new ArrayList<>();

    public ProductFilter()
    {

    }

    /**
     * Replaces the default lists with the ones read from the parcel; the order must match
     * writeToParcel.
     */
    public ProductFilter(Parcel in)
    {
        Includes = in.readArrayList(null);
        Excludes = in.readArrayList(null);
    }

    /**
     * Skips a code that is already present, using a linear contains check.
     */
    public void addInclude(String abbrev)
    {
        if(!Includes.contains(abbrev))
            Includes.add(abbrev);
    }

    /**
     * Returns the list held by the filter itself, so changes made through it affect the filter.
     */
    public ArrayList<String> getIncludes()
    {
        return Includes;
    }

    public void addExclude(String abbrev)
    {
        if(!Excludes.contains(abbrev))
            Excludes.add(abbrev);
    }

    public ArrayList<String> getExcludes()
    {
        return Excludes;
    }

    @Override
    public int describeContents() {return 0;}

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(Includes);
        dest.writeList(Excludes);
    }

    public static final Creator<ProductFilter> CREATOR = new Creator<ProductFilter>() {
        @Override
        public ProductFilter createFromParcel(Parcel source) {return new ProductFilter(source); }

        @Override
        public ProductFilter[] newArray(int size) {return new ProductFilter[size]; }
    };
}
