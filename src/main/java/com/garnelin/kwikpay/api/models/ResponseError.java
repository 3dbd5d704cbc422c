/*
 * A code and message pair from an error reply, both starting as empty strings.
 */
package com.garnelin.kwikpay.api.models;

public class ResponseError {
    public String ResponseCode = "";
    public String ErrorMessage = "";
}
