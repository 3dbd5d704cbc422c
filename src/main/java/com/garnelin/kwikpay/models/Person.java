/*
 * Holds a person's profile data and builds a display name and a formatted birth date from it. The
 * string fields start empty rather than null, so the empty checks work unless a caller assigns
 * null.
 */
package com.garnelin.kwikpay.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Person
{
    public long _recordID;
    public boolean AvatarSynced;
    public long ID;
    public String Type;
    public String Nationality = "";
    public String PrimaryMobile = "";
    public Date DateOfBirth;
    public String Avatar = "";
    public String JobTitle = "";
    public String UniqueReference = "";
    public String Language = "";
    public String EmailAddress = "";
    public String Organisation = "";
    public String Lastname = "";
    public String Middlename = "";
    public String Firstname = "";
    public String Title = "";
    public int GenderIso = 0;

    public ContactPreferences Preferences = new ContactPreferences();

    /**
     * Joins Title, Firstname, Middlename and Lastname and skips the empty ones; e.g. "", "Ann",
     * "", "Lee" gives "Ann Lee".
     */
    public String GetFullName()
    {
        String name = "";
        if(!Title.isEmpty()) name += Title + " ";
        if(!Firstname.isEmpty()) name += Firstname + " ";
        if(!Middlename.isEmpty()) name += Middlename + " ";
        if(!Lastname.isEmpty()) name += Lastname;
        return name.trim();
    }

    /**
     * Returns null when no birth date is set; a formatter that is passed in gets its time zone set
     * to the device default.
     */
    public String GetDateOfBirth(SimpleDateFormat sdf)
    {
        if (DateOfBirth == null)
        {
            return null;
        }
        else
        {
            if(sdf == null)
            {
                return DateOfBirth.toString();
            }
            else
            {
                sdf.setTimeZone(TimeZone.getDefault());
                return sdf.format(DateOfBirth);
            }
        }
    }
}
