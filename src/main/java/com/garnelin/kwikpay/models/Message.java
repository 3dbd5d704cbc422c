/*
 * Carries one inbox message with its ids, text, time and read flag, and is Parcelable so it can be
 * passed inside a Parcel. The Parcel constructor and writeToParcel read and write the same fields
 * in the same order, and the two must stay in step.
 */
package com.garnelin.kwikpay.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Message implements Parcelable
{
    public long _recordID;
    public long CustomerID;
    public long AccountID;
    public long QueueID;
    public long HeaderID;
    public String MsgID;
    public String Title;
    public String Body;
    public String TxReference;
    public long MsgTime;
    public boolean MsgRead;

    public Message()
    {
        CustomerID = 0;
        AccountID = 0;
        MsgRead = false;
    }

    public boolean GetRead()
    {
        return MsgRead;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so adding a field means
     * changing both methods.
     */
    public Message(Parcel in)
    {
        _recordID = in.readLong();
        CustomerID = in.readLong();
        AccountID = in.readLong();
        QueueID = in.readLong();
        HeaderID = in.readLong();
        MsgID = in.readString();
        Title = in.readString();
        Body = in.readString();
        TxReference = in.readString();
        MsgTime = in.readLong();
        // The read flag travels as one byte, 1 for true and 0 for false.
        MsgRead = in.readByte() == 1;
    }

    /**
     * Treats MsgTime as milliseconds since the epoch. With no formatter it returns Date.toString;
     * otherwise it sets the given formatter's time zone to the device default before formatting,
     * which also changes the caller's formatter.
     */
    public String getMessageDate(SimpleDateFormat sdf)
    {
        Date mDate = new Date(MsgTime);
        if(sdf == null)
        {
            return mDate.toString();
        }
        else
        {
            sdf.setTimeZone(TimeZone.getDefault());
            return sdf.format(mDate);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(_recordID);
        dest.writeLong(CustomerID);
        dest.writeLong(AccountID);
        dest.writeLong(QueueID);
        dest.writeLong(HeaderID);
        dest.writeString(MsgID);
        dest.writeString(Title);
        dest.writeString(Body);
        dest.writeString(TxReference);
        dest.writeLong(MsgTime);
        dest.writeByte((byte) (MsgRead ? 1 : 0));
    }

    @Override
    public int describeContents() {return 0;}

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {return new Message(source); }

        @Override
        public Message[] newArray(int size) {return new Message[size]; }
    };
}
