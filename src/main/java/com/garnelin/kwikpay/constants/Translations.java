/*
 * Group names for translation lookups, written as a single word or in dotted form. Group text is
 * matched as written, so refer to these constants.
 */
package com.garnelin.kwikpay.constants;

public class Translations {
    public static final String GENDER = "Gender";
    public static final String CHANNEL = "Channel";

    public static final String TYPE_PRODUCT = "Type.Product";
    public static final String TYPE_ADDRESS = "Type.Address";
    public static final String TYPE_ACCOUNT = "Type.Account";
    /**
     * The text here is Input.Definition, not Product.Input as the name might suggest.
     */
    public static final String PRODUCT_INPUT = "Input.Definition";
    public static final String PRODUCT = "Product";
    public static final String PRODUCT_CATEGORY = "Category.Product";
    public static final String TYPE_TX = "Type.Tx";
    public static final String STATUS_TX = "Status.Tx";
    public static final String DIRECTION_TX = "Direction.Tx";
    public static final String KYC_DEFINITION = "KYC.Definition";
}
