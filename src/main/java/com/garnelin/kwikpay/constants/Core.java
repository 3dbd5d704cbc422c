/*
 * String codes for debit and credit direction, two-letter QR types and account kinds, kept as
 * public constants.
 */
package com.garnelin.kwikpay.constants;

public class Core {
    public static final String DIR_DEBIT = "DEBIT";
    public static final String DIR_CREDIT = "CREDIT";

    //QR Type
    public static final String QR_MERCHANT = "PM";
    public static final String QR_AGENT = "PA";

    /**
     * The standard account kind's text is CUSTOMER, not STANDARD.
     */
    public static final String AC_STANDARD = "CUSTOMER";
    public static final String AC_MERCHANT = "MERCHANT";
    public static final String AC_TELLER = "TELLER";
    public static final String AC_AGENT = "AGENT";
}
