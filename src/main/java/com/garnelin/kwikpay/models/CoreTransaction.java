/*
 * Gathers the account, customer, pin, currency, optional location and an ordered list of string
 * parameters for one transaction; Validate checks the required parts.
 */
package com.garnelin.kwikpay.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class CoreTransaction
{
    private long AccountID;
    private long CustomerID;
    private String Pin = "";
    private String Currency = "";
    /**
     * Final reference but mutable contents; getParameters hands out this same list.
     */
    private final ArrayList<String> Parameters = new ArrayList<String>();

    //Track user location
    private LatLng Location;


    public long getCustomerID()
    {
        return CustomerID;
    }

    public void setCustomerID(long customerID)
    {
        this.CustomerID = customerID;
    }

    public long getAccountID() {
        return AccountID;
    }

    public void setAccountID(long accountID)
    {
        this.AccountID = accountID;
    }

    public String getPin()
    {
        return Pin;
    }

    public void setPin(String pin)
    {
        Pin = pin;
    }

    public String getCurrency()
    {
        return Currency;
    }

    public void setCurrency(String currency)
    {
        Currency = currency;
    }

    public LatLng getLocation()
    {
        return Location;
    }

    public void setLocation(LatLng location) {
        Location = location;
    }

    public void clearParameters()
    {
        Parameters.clear();
    }

    public void addParameter(String param)
    {
        Parameters.add(param);
    }

    public ArrayList<String> getParameters()
    {
        return Parameters;
    }


    public boolean hasParameters()
    {
        return !Parameters.isEmpty();
    }

    /**
     * Checks run in order and the first failure throws. Ids must be at least 1, so the default 0
     * fails: AccountID 5 with CustomerID 0 throws "Customer Invalid" before the pin is checked.
     * Currency and Location are not checked.
     */
    public void Validate() throws Exception
    {
        if(getAccountID()<1)
            throw new Exception("Account Invalid");
        if(getCustomerID()<1)
            throw new Exception("Customer Invalid");
        if(getPin()==null || getPin().isEmpty())
            throw new Exception("Pin Not Set");
        if(!hasParameters())
            throw new Exception("Parameters Not Set");
    }
}
