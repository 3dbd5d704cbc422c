/*
 * Holds the path names of the server operations the app calls, as string constants for the request
 * code to use. Each value is only the final part of a request address, and nothing here joins it
 * to a host or base path. The casing differs from one entry to the next and is kept exactly as
 * written.
 */
package com.garnelin.kwikpay.api.config;

/**
 * Application API Endpoints
 *
 */
public class APIEndpoints {
    public static final String LOGIN_URL = "authenticateuser";
    public static final String LOGOUT_URL = "logoutuser";
    public static final String INFO_URL = "getcustomerinfo";
    public static final String ACCOUNTS_URL = "getaccountlistall";
    public static final String TX_LIST = "gettransaction";
    public static final String VOUCHER_LIST = "getCustomerVouchers";
    public static final String RUN_TRANSACTION = "coretransaction";
    public static final String SAVE_TX_POSITION = "SaveTransactionPosition";
    public static final String UPLOAD_DOCUMENT = "uploaddocument";
    public static final String SETTINGS_URL = "loadsystemsettings";
    public static final String MAP_URL = "loadmappoints";
    /**
     * A separate operation from MAP_URL. Its mixed-case name is kept as it stands.
     */
    public static final String MAP_URL_BOUNDED = "LoadMapPointsBoxed";
    public static final String TRANSLATIONS = "gettranslations";
    public static final String TX_TYPE_LIST = "getTransactionTypes";
    public static final String PRODUCT_LIST = "getbillproducts";
    public static final String PRODUCT_INPUT_LIST = "GetBillProductInputs";
    public static final String KYC_LIST = "getallKYClistfull";
    public static final String PUSH_REGISTER = "messagingregistration";
}
