/*
 * Anchored patterns that must match the whole input, each needing at least one character, so empty
 * input fails.
 */
package com.garnelin.kwikpay.constants;

public class RegExDefinitions {
    public static final String NUMERIC_ONLY = "^[0-9]+$";
    public static final String ALPHANUMERIC = "^[A-Za-z0-9]+$";
    public static final String HUMAN_NAME = "^[A-Za-z' -]+$";
    public static final String REFERENCE = "^[A-Za-z0-9 ]+$";
}
