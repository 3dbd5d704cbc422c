/*
 * Dotted permission key strings; ALLOW_DEPOSIT's text is plural (Allow.Deposits), so compare
 * against the constant rather than retyping it.
 */
package com.garnelin.kwikpay.constants;

public class Permissions {
    public static final String MANAGE_ADDRESSES = "Manage.Addresses";
    public static final String DISPLAY_APP = "Display.App";
    public static final String ALLOW_DEPOSIT = "Allow.Deposits";
    public static final String MANAGE_KYC = "Manage.KYC";
    public static final String CUSTOMER_CREATE = "Customer.Create";


}
