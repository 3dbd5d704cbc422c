/*
 * Static input checks: a password of at least four characters, an email containing an at sign, and
 * removal of non-digits.
 */
package com.garnelin.kwikpay.validators;

public class GeneralValidator {
    public static boolean isPasswordValid(String password) {
        return password.length() >= 4;
    }
    public static boolean isEmailValid(String email) {
        return email.contains("@");
    }
    public static String RemoveNonNumber(String strInput) {
        strInput = strInput.replaceAll("[^0-9]+","");
        return strInput;
    }
}
