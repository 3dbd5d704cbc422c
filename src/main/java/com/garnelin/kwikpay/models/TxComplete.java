/*
 * Carries one completed transaction message between Android components as a Parcelable, holding
 * references, status, content, two timestamps, and queue and account ids. Timestamps arrive as UTC
 * text and are parsed by SetMainTxDate, which expects fractional seconds, and by SetTxDate, which
 * does not. getTransactionDate turns TxTime back into device-local text. The Parcel constructor
 * must read fields in exactly the order writeToParcel writes them.
 */
package com.garnelin.kwikpay.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TxComplete implements Parcelable {
    private SimpleDateFormat txMilliTimeFormat;
    private SimpleDateFormat txNormalTimeFormat;
    public TxComplete() {
        Content = "";
        TransactionReference = "";
        ToNumber = "";
        Status = "";
        HeaderStatus = "";
        GUID = "";
        // Both dates start as the same Date object, the construction time, until a setter parses a
        // new one.
        TxMainTime = TxTime = new Date();
        txMilliTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS", Locale.getDefault());
        txMilliTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        txNormalTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        txNormalTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    }

    public String GUID;
    public String HeaderStatus;
    public String TransactionReference;
    public String Status;
    public String ToNumber;
    public String Content;
    public Date TxMainTime;

    public Date TxTime;


    /**
     * A null TxTime is replaced with the current time and kept. The given formatter is switched to
     * the device time zone, and that change stays on the caller's formatter.
     */
    public String getTransactionDate(SimpleDateFormat dateFormat) {
        if(TxTime == null) {
            TxTime = new Date();
        }

        if(dateFormat == null) {
            return TxTime.toString();
        }
        else {
            dateFormat.setTimeZone(TimeZone.getDefault());
            return dateFormat.format(TxTime);
        }
    }

    /**
     * The all-zero placeholder and unparsable text both leave TxMainTime unchanged; a failed parse
     * only prints the stack trace. A null timestamp throws.
     */
    public void SetMainTxDate(String timestamp) {
        if (!timestamp.contentEquals("0000-00-00T00:00:00.0000")) {
            try {
                TxMainTime = txMilliTimeFormat.parse(timestamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public void SetTxDate(String timestamp) {
        if (!timestamp.contentEquals("0000-00-00T00:00:00")) {
            try {
                TxTime = txNormalTimeFormat.parse(timestamp);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }
    public long QueueID;

    public int MessagesCount;
    public long AccountID;
    public long AccountModifiedID;
    public long CustomerModifiedID;


    /**
     * The formatters are not created on this path, so SetMainTxDate and SetTxDate need an instance
     * from the no-argument constructor.
     */
    public TxComplete(Parcel in) {
        GUID = in.readString();
        HeaderStatus = in.readString();
        TransactionReference = in.readString();
        Status = in.readString();
        ToNumber = in.readString();
        Content = in.readString();
        TxMainTime = new Date(in.readLong());
        TxTime = new Date(in.readLong());

        QueueID = in.readLong();
        MessagesCount = in.readInt();
        AccountID = in.readLong();
        AccountModifiedID = in.readLong();
        CustomerModifiedID = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GUID);
        dest.writeString(HeaderStatus);
        dest.writeString(TransactionReference);
        dest.writeString(Status);
        dest.writeString(ToNumber);
        dest.writeString(Content);
        // Both dates must be non-null here. They travel as epoch milliseconds and come back as new
        // Date objects.
        dest.writeLong(TxMainTime.getTime());
        dest.writeLong(TxTime.getTime());

        dest.writeLong(QueueID);
        dest.writeInt(MessagesCount);
        dest.writeLong(AccountID);
        dest.writeLong(AccountModifiedID);
        dest.writeLong(CustomerModifiedID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TxComplete> CREATOR = new Creator<TxComplete>() {
        @Override
        public TxComplete createFromParcel(Parcel in) {
            return new TxComplete(in);
        }

        @Override
        public TxComplete[] newArray(int size) {
            return new TxComplete[size];
        }
    };
}
