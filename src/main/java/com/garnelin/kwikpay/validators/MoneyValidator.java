/*
 * Formats typed amount text for a currency: its digits are kept and passed as a long to the
 * currency's formatter.
 */
package com.garnelin.kwikpay.validators;

import com.garnelin.kwikpay.models.Currency;

public class MoneyValidator {

    public static String FormatAmountInput(Currency currency, String strAmount) {
        strAmount = RemoveNonNumber(strAmount);
        return currency.FormatCurrency(Long.parseLong(strAmount), true);
    }

    public static String RemoveNonNumber(String strInput) {
        strInput = strInput.replaceAll("[^0-9]+","");
        if (strInput.length() < 1) {
            strInput = "0";
        }
        // Parsing drops leading zeros, so "00450" becomes "450".
        strInput = ""+Long.parseLong(strInput);
        return strInput;
    }
}
