/*
 * Shared app values: a default map centre, the string keys for account, customer, uid,
 * transaction, confirm and completion results, and a failed-attempt count of 4. Some key text
 * differs from its name, such as COMPLETE_RESULT being "tx_result".
 */
package com.garnelin.kwikpay.constants;

import com.google.android.gms.maps.model.LatLng;

public class Constants {
    //Transaction result/listener strings
    public static LatLng MAP_CENTER = new LatLng(-17.732908, 168.3143628);

    public static final String ACCOUNT_RESULT = "account_result";
    public static final String CUSTOMER_RESULT = "customer_id";
    public static final String UID_RESULT = "uid_id";
    public static final String TRANSACTION_RESULT = "transaction_result";
    public static final String CONFIRM_RESULT = "confirm_result";
    public static final String COMPLETE_RESULT = "tx_result";

    //Security
    public static long FAIL_ATTEMPTS = 4;
}
