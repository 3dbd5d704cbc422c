/*
 * Holds one account's ids, display strings, flags, balances, contact preferences and permission
 * names, and moves it between Android components as a Parcel. The Parcel constructor must read
 * fields in exactly the order writeToParcel writes them. PrimaryCLI is declared first but written
 * after Description, so a change to either method needs the same change in the other.
 */
package com.garnelin.kwikpay.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Account implements Parcelable
{
    public long _recordID;
    public long AccountID;
    public long CustomerID;
    public long ParentID;
    public String PrimaryCLI = "";
    public   String IWAN = "";
    public   String AccountReference = "";
    public   String Currency = "";
    public   String Type = "";
    public   String Description = "";
    public boolean Active;
    public boolean IsDefault;
    public boolean IsPrivate;
    public boolean IsSub;
    public boolean AllowBusiness;
    public boolean AllowMobile;
    public boolean AllowOnline;
    /**
     * Balances are whole long values; no decimal part is stored.
     */
    public long Balance;
    public long PendingBalance;
    public ContactPreferences Preferences;
    public ArrayList<String> Permissions;

    /**
     * An exact, case-sensitive String.equals match against the list.
     */
    public boolean HasPermission(String text)
    {
        return Permissions.contains(text);
    }

    public Account(Parcel in)
    {
        _recordID = in.readLong();
        AccountID = in.readLong();
        CustomerID = in.readLong();
        ParentID = in.readLong();
        IWAN = in.readString();
        AccountReference = in.readString();
        Currency = in.readString();
        Type = in.readString();
        Description = in.readString();
        PrimaryCLI = in.readString();
        // Each flag travels as one byte: true is written as 1, and any byte other than 1 reads
        // back as false.
        Active = in.readByte()==1;
        IsDefault = in.readByte()==1;
        IsPrivate = in.readByte()==1;
        IsSub = in.readByte()==1;
        AllowBusiness = in.readByte()==1;
        AllowMobile = in.readByte()==1;
        AllowOnline = in.readByte()==1;
        Balance = in.readLong();
        PendingBalance = in.readLong();
        // A null class loader suffices for a list of Strings.
        Permissions = in.readArrayList(null);
        // The class loader is passed explicitly so the nested Parcelable can be recreated.
        Preferences = in.readParcelable(ContactPreferences.class.getClassLoader());
    }

    /**
     * Parcelable requires this static CREATOR field; the framework uses it to rebuild single
     * Account objects and arrays of them.
     */
    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    /**
     * Unlike the Parcel path, this sets Preferences and Permissions to fresh empty objects, so
     * HasPermission works at once and returns false.
     */
    public Account()
    {
        this.IWAN = "";
        Preferences = new ContactPreferences();
        Permissions = new ArrayList<>();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeLong(_recordID);
        parcel.writeLong(AccountID);
        parcel.writeLong(CustomerID);
        parcel.writeLong(ParentID);
        parcel.writeString(IWAN);
        parcel.writeString(AccountReference);
        parcel.writeString(Currency);
        parcel.writeString(Type);
        parcel.writeString(Description);
        parcel.writeString(PrimaryCLI);
        parcel.writeByte((byte)(Active ? 1 : 0));
        parcel.writeByte((byte)(IsDefault ? 1 : 0));
        parcel.writeByte((byte)(IsPrivate ? 1 : 0));
        parcel.writeByte((byte)(IsSub ? 1 : 0));
        parcel.writeByte((byte)(AllowBusiness ? 1 : 0));
        parcel.writeByte((byte)(AllowMobile ? 1 : 0));
        parcel.writeByte((byte)(AllowOnline ? 1 : 0));
        parcel.writeLong(Balance);
        parcel.writeLong(PendingBalance);
        parcel.writeList(Permissions);
        parcel.writeParcelable(Preferences, i);
    }


}
