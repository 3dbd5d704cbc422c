/*
 * Collects what a confirmation step needs and carries it across a Parcel: title, icon resource id,
 * account and customer ids, command string and currency. It also holds an ordered map of
 * ConfirmList rows and a list of FileUpload entries. Callers build it with the setters and add
 * methods. The Parcel constructor reads fields in the same order writeToParcel writes them, so
 * both must change together.
 */
package com.garnelin.kwikpay.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class Confirmation implements Parcelable
{
    private int resourceIcon;
    private long AccountID;
    private long CustomerID;
    /**
     * Defaults to true both here and in the no-argument constructor.
     */
    private boolean DisplayBalance = true;
    private String Title;
    private String Command; //Service command
    /**
     * Ordered by insertion, so rows come back in the order they were added.
     */
    private final LinkedHashMap<String, ConfirmList> Inputs;
    private final ArrayList<FileUpload> Uploads;
    private String Currency;

    public Confirmation(Parcel in)
    {
        resourceIcon = in.readInt();
        AccountID = in.readLong();
        CustomerID = in.readLong();
        DisplayBalance = in.readByte()==1;
        Title = in.readString();
        Command = in.readString();
        Currency = in.readString();
        // readHashMap yields a plain HashMap, so read into an ordered map instead of casting
        Inputs = new LinkedHashMap<>();
        in.readMap(Inputs, null);
        Uploads = in.readArrayList(null);
    }

    public static final Creator<Confirmation> CREATOR = new Creator<Confirmation>() {
        @Override
        public Confirmation createFromParcel(Parcel in) {
            return new Confirmation(in);
        }

        @Override
        public Confirmation[] newArray(int size) {
            return new Confirmation[size];
        }
    };

    public Confirmation()
    {
        Inputs = new LinkedHashMap<>();
        Uploads = new ArrayList<>();
        this.Command = "";
        this.Title = "";
        this.Currency = "";
        this.CustomerID = 0;
        this.AccountID = 0;
        resourceIcon = 0;
        DisplayBalance = true;
    }

    public void setTitle(String value)
    {
        Title = value;
    }

    public String getTitle()
    {
        return Title;
    }

    public void setIcon(int resourceIcon)
    {
        this.resourceIcon = resourceIcon;
    }

    public int getIcon()
    {
        return resourceIcon;
    }

    public void setDisplayBalanceOnNextScreen(boolean show)
    {
        DisplayBalance = show;
    }

    public boolean getDisplayBalanceOnNextScreen()
    {
        return DisplayBalance;
    }

    public void setCustomerID(long CustomerID)
    {
        this.CustomerID = CustomerID;
    }

    public long getCustomerID()
    {
        return CustomerID;
    }

    public void setAccountID(long AccountID)
    {
        this.AccountID = AccountID;
    }

    public long getAccountID()
    {
        return AccountID;
    }

    public void setCommand(String Command)
    {
        this.Command = Command;
    }

    /**
     * Prefixes the first character of the account's Type: Type "Savings" with Command "PAY" gives
     * "SPAY".
     */
    public void setCommand(Account AccountFrom,String Command)
    {
        this.Command = GetAccountTypeText(AccountFrom, Command);
    }

    public String getCommand()
    {
        return Command;
    }

    public void setCurrency(String Currency)
    {
        this.Currency = Currency;
    }

    public String getCurrency()
    {
        return Currency;
    }

    /**
     * A repeated key replaces the stored row but keeps its original position in the order.
     */
    public void addConfirmListItem(String key, ConfirmList value)
    {
        Inputs.put(key,value);
    }

    /**
     * Returns the live map, typed as HashMap since LinkedHashMap extends it; changes the caller
     * makes change this object and keep insertion order.
     */
    public HashMap<String , ConfirmList> getInputList()
    {
        return Inputs;
    }

    public long getInputsCount()
    {
        return Inputs.size();
    }

    public void clearInputs()
    {
        Inputs.clear();
    }

    public void addUpload(FileUpload upload)
    {
        Uploads.add(upload);
    }

    public long getUploadCount()
    {
        return Uploads.size();
    }

    public void clearUploads()
    {
        Uploads.clear();
    }

    /**
     * Returns the live list, not a copy, so caller changes are seen by hasUploads and
     * getUploadCount.
     */
    public ArrayList<FileUpload> getUploadList()
    {
        return Uploads;
    }

    public boolean hasUploads()
    {
        return Uploads.size()>0;
    }

    /**
     * charAt(0) throws StringIndexOutOfBoundsException when Type is empty, and a null account or
     * Type throws NullPointerException.
     */
    protected String GetAccountTypeText(Account AccountFrom, String Text)
    {
        return AccountFrom.Type.charAt(0) + Text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // Order here must mirror the Parcel constructor: icon, two ids, flag byte, three strings,
        // the map, then the list.
        parcel.writeInt(resourceIcon);
        parcel.writeLong(AccountID);
        parcel.writeLong(CustomerID);
        parcel.writeByte((byte)(DisplayBalance ? 1 : 0));
        parcel.writeString(Title);
        parcel.writeString(Command);
        parcel.writeString(Currency);
        parcel.writeMap(Inputs);
        parcel.writeList(Uploads);
    }
}
