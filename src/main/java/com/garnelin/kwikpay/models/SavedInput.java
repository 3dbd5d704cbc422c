/*
 * One saved input value for a customer; only the record ID is private, behind a getter and a
 * setter.
 */
package com.garnelin.kwikpay.models;

public class SavedInput
{
    private long _recordID;
    public long CustomerID;
    public String Type;
    public String Description;
    public String Identity;
    public String Value;

    public long getRecordID()
    {
        return this._recordID;
    }
    public void setRecordID(long id)
    {
        this._recordID = id;
    }
}
