/*
 * Decides whether a phone number belongs to the configured country and rewrites it as a bare
 * national number, using the dialing, country and trunk prefixes and the valid prefixes from the
 * settings. Both methods reduce the input to digits and test prefixes in the same order: dialing
 * prefix plus country code, then the country code alone, then the trunk prefix followed by one of
 * the valid prefixes.
 */
package com.garnelin.kwikpay.validators;

import android.util.Log;

import com.garnelin.kwikpay.models.ValidNumberSettings;

public class MobileNumberValidator {
    private final static String TAG = MobileNumberValidator.class.getSimpleName();
    public static boolean IsLocalMobile(String strNumber, ValidNumberSettings settings) {
        // strip non-numbers
        String digits = GeneralValidator.RemoveNonNumber(strNumber);
        if (strNumber.length() < 1) {
            return false;
        }
        // a number starting with + must continue with the country code
        if (strNumber.charAt(0) == '+') {
            // Only the digits after the plus are checked, so a number with another country code
            // returns false without trying the trunk prefixes.
            return digits.indexOf(settings.CountryCode) == 0;
        }
        // is the number prepended with dialing prefix + country code
        if (digits.indexOf(settings.DialingPrefix+settings.CountryCode) == 0) {
            return true;
        }
        // is the number prepended with country code
        if (digits.indexOf(settings.CountryCode) == 0) {
            return true;
        }
        if (!settings.ValidPrefixes.isEmpty()) {
            for (String prfx : settings.ValidPrefixes) {
                // An indexOf result of zero works as a starts-with test, so a local number must
                // begin with the trunk prefix directly followed by a valid prefix.
                if (digits.indexOf(settings.TrunkPrefix + prfx) == 0) {
                    return true;
                }
            }
        }
        return false;
    }
    public static String GetCleanMobileNumber(String strNumber, ValidNumberSettings settings, boolean IncludeCountryCode) {
        String digits = GeneralValidator.RemoveNonNumber(strNumber);

        // is the number prepended with dialing prefix + country code
        if (digits.indexOf(settings.DialingPrefix+settings.CountryCode) == 0) {
            Log.w(TAG,"found idd + country");
            digits = digits.substring(settings.DialingPrefix.length()+settings.CountryCode.length());
        }
        // is the number prepended with country code
        if (digits.indexOf(settings.CountryCode) == 0) {
            Log.w(TAG,"found country");
            digits = digits.substring(settings.CountryCode.length());
        }
        if (!settings.ValidPrefixes.isEmpty()) {
            for (String prfx : settings.ValidPrefixes) {
                if (digits.indexOf(settings.TrunkPrefix + prfx) == 0) {
                    Log.w(TAG,"found trunk + valid" + ": " + settings.TrunkPrefix + prfx);
                    // Only the trunk prefix is cut off, so the valid prefix stays at the start of
                    // the national number.
                    digits = digits.substring(settings.TrunkPrefix.length());
                }
            }
        }
        return ((IncludeCountryCode)?settings.CountryCode:"") + digits;
    }
}
