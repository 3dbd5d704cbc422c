/*
 * Names each kind of API request so replies can be told apart. GenericResponseHandler parses
 * CUSTOMER_INFO and SYSTEM_CONFIG replies as objects and every other type as arrays.
 */
package com.garnelin.kwikpay.api.models;

/**
 * Type of Request we are making
 *
 */
public enum RequestType {
    LOGIN_REQUEST,
    LOGOUT_REQUEST,
    AUTH_REFRESH,
    REGISTER_FCM,
    CUSTOMER_ACCOUNTS,
    CUSTOMER_INFO,
    TX_LIST,
    VOUCHER_LIST,
    RUN_TRANSACTION,
    TX_SUCCESS,
    TX_FAILURE,
    TX_POSITION,
    UPLOAD_DOCUMENT,
    SYSTEM_CONFIG,
    MAP_POINTS,
    MAP_POINTS_BOUNDED,
    LANGUAGE_LIST,
    PRODUCT_LIST,
    PRODUCT_INPUT_LIST,
    KYC_LIST,
    TX_TYPE_LIST
}
