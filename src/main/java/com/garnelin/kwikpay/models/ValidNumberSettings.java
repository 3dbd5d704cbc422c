/*
 * Holds one country's phone-number rules: country code, prefixes, accepted leading prefixes and
 * length. By default the strings are empty, the length is 12, FixedLength is false, the prefix
 * list is empty and IsDefault is false.
 */
package com.garnelin.kwikpay.models;

import java.util.ArrayList;

public class ValidNumberSettings {
    public ValidNumberSettings(){
        TrunkPrefix = "";
        DialingPrefix = "";
        CountryCode = "";
        Identifier = "";
        ValidLength = 12;
        FixedLength = false;
        ValidPrefixes = new ArrayList<String>();
    }

    public String CountryCode;
    public String DialingPrefix;
    public String TrunkPrefix;
    public String Identifier;
    public boolean FixedLength;
    public int ValidLength;
    public ArrayList<String> ValidPrefixes;
    public boolean IsDefault;
}
