/*
 * Pairs an integer value with a text label, both public fields set by the constructor.
 */
package com.garnelin.kwikpay.models;

public class Days {
    public int value;
    public String text;

    public Days(int val, String txt){
        this.value = val;
        this.text = txt;
    }
}
