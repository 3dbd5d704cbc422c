/*
 * One labelled row of a confirmation: a title, the text shown for it and the value it stands for.
 * It also carries two flags, Ignore and DisplayIgnore, which callers read back through getters.
 * Rows are Parcelable so they can travel inside a Confirmation.
 */
package com.garnelin.kwikpay.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ConfirmList implements Parcelable
{
    private final String DisplayValue;
    private final String DisplayText;
    private String Value;
    private boolean Ignore;
    private boolean DisplayIgnore = false;

    public ConfirmList(Parcel in)
    {
        // DisplayText is read first to match writeToParcel, even though DisplayValue is declared
        // first.
        DisplayText = in.readString();
        DisplayValue = in.readString();
        Value = in.readString();
        Ignore = in.readByte()==1;
        DisplayIgnore = in.readByte()==1;
    }

    public static final Creator<ConfirmList> CREATOR = new Creator<ConfirmList>() {
        @Override
        public ConfirmList createFromParcel(Parcel in) {
            return new ConfirmList(in);
        }

        @Override
        public ConfirmList[] newArray(int size) {
            return new ConfirmList[size];
        }
    };

    /**
     * Value is left null here; only the two display strings become empty.
     */
    public ConfirmList()
    {
        this.DisplayValue = "";
        this.DisplayText = "";
    }

    public ConfirmList(String displayText,String displayValue,String Value)
    {
        this.DisplayText = displayText;
        this.DisplayValue = displayValue;
        this.Value = Value;
    }

    public ConfirmList(String displayText,String displayValue,String Value, boolean ignore)
    {
        this.DisplayText = displayText;
        this.DisplayValue = displayValue;
        this.Value = Value;
        Ignore = ignore;
    }

    /**
     * A value-only row: this() empties both display strings and DisplayIgnore becomes true.
     */
    public ConfirmList(String Value)
    {
        this();
        this.Value = Value;
        DisplayIgnore = true;
    }

    public String getTitle()
    {
        return DisplayText;
    }

    public String getText() {
        return DisplayValue;
    }

    public String getValue() {
        return Value;
    }

    public boolean getParametersIgnore() {
        return Ignore;
    }

    public boolean getDisplayIgnore() {
        return DisplayIgnore;
    }

    /**
     * Passing true sets the flag; returns this so calls chain, e.g. new ConfirmList(t, v,
     * x).setDisplayIgnore(true).setOutputIgnore(false).
     */
    public ConfirmList setDisplayIgnore(boolean show)
    {
        DisplayIgnore = show;
        return this;
    }

    /**
     * Sets the same Ignore flag that getParametersIgnore returns.
     */
    public ConfirmList setOutputIgnore(boolean show)
    {
        Ignore = show;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(DisplayText);
        parcel.writeString(DisplayValue);
        parcel.writeString(Value);
        parcel.writeByte((byte)(Ignore ? 1 : 0));
        parcel.writeByte((byte)(DisplayIgnore ? 1 : 0));
    }
}
