/*
 * Four on/off choices for how contact is delivered, by SMS, push, portal and email, each parcelled
 * as one byte.
 */
package com.garnelin.kwikpay.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactPreferences implements Parcelable
{
    public boolean SendSMS;
    public boolean SendPush;
    public boolean SendPortal;
    public boolean SendEmail;

    /**
     * All four flags start false.
     */
    public ContactPreferences()
    {

    }

    public ContactPreferences(Parcel in)
    {
        // Read in the same order writeToParcel writes them; a mismatch would swap the channels
        // without any error.
        SendSMS = in.readByte()==1;
        SendPush = in.readByte()==1;
        SendPortal = in.readByte()==1;
        SendEmail = in.readByte()==1;
    }

    /**
     * Static CREATOR required by Parcelable; Account reads its Preferences with this class's
     * loader.
     */
    public static final Creator<ContactPreferences> CREATOR = new Creator<ContactPreferences>() {
        @Override
        public ContactPreferences createFromParcel(Parcel in)
        {
            return new ContactPreferences(in);
        }

        @Override
        public ContactPreferences[] newArray(int size)
        {
            return new ContactPreferences[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeByte((byte)(SendSMS ? 1 : 0));
        parcel.writeByte((byte)(SendPush ? 1 : 0));
        parcel.writeByte((byte)(SendPortal ? 1 : 0));
        parcel.writeByte((byte)(SendEmail ? 1 : 0));
    }
}
