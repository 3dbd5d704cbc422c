/*
 * Holds one map location for an account, with its address parts, latitude and longitude, and type.
 * Helpers build a display name, a one-string address, a map coordinate and a numeric category from
 * these fields. The fields are public and filled from outside, and the helpers read them without
 * null checks, so any string field they touch must be set.
 */
package com.garnelin.kwikpay.models;

import com.google.android.gms.maps.model.LatLng;

public class MapPoint
{
    private int icon;

    public String AccountRef;
    public String Company;

    public String HouseNumber;
    public String Address1;
    public String Address2;
    public String Address3;
    public String Address4;
    public String State;
    public String Region;
    public String Country;
    public String Postcode;

    public double Lat;
    public double Lng;

    public String AddressType;
    public String AccountType;
    public long AccountID;
    public String IWAN;
    public String What3Words;
    public long _recordID;

    /**
     * Returns this so the call can be chained right after construction.
     */
    public MapPoint setIcon(int iconId)
    {
        icon = iconId;
        return this;
    }

    /**
     * Uses AccountRef only when Company is empty; Company must not be null.
     */
    public String getName()
    {
        String name = AccountRef;
        if(Company.length() > 0) name = Company;
        return name;
    }

    /**
     * Joins only the non-empty parts, each with its own separator, then trims whitespace; e.g.
     * HouseNumber "12", Address1 "High St", Country "UK" and the rest empty gives "12 High St,
     * UK".
     */
    public String getAddress()
    {
        String address = "";
        if(HouseNumber.length() > 0) address += HouseNumber + " ";
        if(Address1.length() > 0) address += Address1 + ", ";
        if(Address2.length() > 0) address += Address2 + ",\n";
        if(Address3.length() > 0) address +=  Address3 + ", ";
        if(Address4.length() > 0) address +=  Address4 + "\n";
        if(State.length() > 0) address +=  State + "\n";
        if(Region.length() > 0) address +=  Region + "\n";
        if(Country.length() > 0) address +=  Country;

        return address.trim();
    }

    public String getPostcode()
    {
        return Postcode;
    }

    public String getIWAN()
    {
        return IWAN;
    }

    public String getAccountReference()
    {
        return AccountRef;
    }

    public LatLng getCoordinate()
    {
        return new LatLng(Lat, Lng);
    }

    public int getIcon()
    {
        return icon;
    }

    public String getType()
    {
        return AccountType;
    }

    /**
     * Maps AccountType to 0 for AGENT, 1 for MERCHANT and 2 for TELLER; any other value also gives
     * 0, and a null AccountType throws from the switch.
     */
    public int getCategory()
    {
        int code = 0;

        switch (AccountType)
        {
            case "AGENT":
                code = 0;
                break;
            case "MERCHANT":
                code = 1;
                break;
            case "TELLER":
                code = 2;
                break;
            default:
                code = 0;
        }

        return code;
    }
}
