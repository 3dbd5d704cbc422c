/*
 * The public constructor fills all five fields once, deriving the name halves from the trimmed
 * display name. The Parcel constructor and writeToParcel carry the same five fields in the same
 * order, so a Contact handed between screens comes back whole.
 */
package com.garnelin.kwikpay.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garnelin.kwikpay.interfaces.ListInterface;

/**
 * One number of a phone-book entry, as ContactsActivity lists it and hands it back. The display
 * name is split at its last space into first_name and last_name; every text field is non-null.
 */
public class Contact implements Parcelable, ListInterface
{
    private final int ID;
    private final String Name;
    private final String Phone;

    public String first_name;
    public String last_name;

    public Contact(int id, String name, String phone)
    {
        ID = id;
        Name = name == null ? "" : name.trim();
        Phone = phone == null ? "" : phone;

        // The name is trimmed first, so a trailing space can't leave last_name empty. For example,
        // "Ann Marie Lee" gives first_name "Ann Marie" and last_name "Lee", while "Cher" gives
        // "Cher" and "".
        int split = Name.lastIndexOf(' ');
        first_name = split < 0 ? Name : Name.substring(0, split).trim();
        last_name = split < 0 ? "" : Name.substring(split + 1);
    }

    protected Contact(Parcel in)
    {
        // The reads must follow writeToParcel's order. The name halves are read back rather than
        // split again, so values set on the public fields survive parceling.
        ID = in.readInt();
        Name = in.readString();
        Phone = in.readString();
        first_name = in.readString();
        last_name = in.readString();
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    @Override
    public int getID()
    {
        return ID;
    }

    public String getName()
    {
        return Name;
    }

    public String getPhone()
    {
        return Phone;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeInt(ID);
        parcel.writeString(Name);
        parcel.writeString(Phone);
        parcel.writeString(first_name);
        parcel.writeString(last_name);
    }
}
