/*
 * String codes for product types, a variable-rate marker, and the airtime and electricity
 * categories, kept as shared constants.
 */
package com.garnelin.kwikpay.constants;

public class Products {
    public static final String ATM = "ATM";
    public static final String BILLPAY = "BILLPAY";
    public static final String BANKING = "BANKING";

    public static final String RATE_VARIABLE = "VARIABLE";

    public static final String CATEGORY_AIRTIME = "AIRTIME";
    public static final String CATEGORY_ELECTRICITY = "ELECTRICITY";
}
