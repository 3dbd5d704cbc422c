package com.garnelin.kwikpay.validators;

public class AccountValidator {

    /**
     * Needs 3+ digits; the leading 0 pad makes the digit before the check digit always weigh x3.
     */
    public static boolean IsValidAccount(String number) {
        number = number.replaceAll("[^0-9]+","");
        if (number.length() < 3) {
            return false;
        }
        // pad string with 0 if length is even
        if (number.length() % 2 == 0) {
            number = "0"+number;
        }
        // get check digit from number
        final int checkDigit = Character.getNumericValue(number.charAt(number.length()-1));
        int total = 0;
        int add = 0;
        for(int i = 0; i < number.length()-1; i++) {
            add = Character.getNumericValue(number.charAt(i));
            // alternate between x1 and x3
            add *= ((i & 1) == 1) ? 3 : 1;
            total += add;
        }
        if (total == 0) {
            return false;
        }
        // get least significant digit
        int lsd = total % 10;
        // calculate check digit
        final int calculatedCheckDigit = (lsd > 0) ? (10 - lsd) : 0;
        return calculatedCheckDigit == checkDigit;
    }
}
