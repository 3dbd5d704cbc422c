/*
 * Holds the data read from a payment QR code: the amount and command, the payee's details and the
 * validity flags, exposed through simple getters.
 */
package com.garnelin.kwikpay.models;

public class QRtransaction {
    public long CustomerID;
    public boolean IsATransaction;
    public boolean IsValid;
    public boolean Expired;
    public boolean StartValid;
    public long TxAmount;
    public String TxCurrency="";
    public String TxCommand="";

    public String FullName="";
    public String Lastname = "";
    public String Firstname = "";
    public String UniqueReference="";
    public String PrimaryCLI="";
    public String AccountCurrency="";
    public String AccountType="";
    public String AccountReference="";

    public String IWAN="";

    /**
     * A new instance reports expired until Expired is set false, while its start date counts as
     * valid by default.
     */
    public QRtransaction()
    {
        Expired=true;
        StartValid=true;
    }
    public String GetFullName()
    {
        return FullName.trim();
    }
    public boolean hasExpired()
    {
        return Expired;
    }
    public boolean isStartDateValid()
    {
        return StartValid;
    }
    public boolean isTransaction() {return IsATransaction;}
}
