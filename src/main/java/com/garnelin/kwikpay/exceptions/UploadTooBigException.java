/*
 * Unchecked exception built the same way: empty, message, or message-and-cause constructors that
 * forward to RuntimeException.
 */
package com.garnelin.kwikpay.exceptions;

public class UploadTooBigException extends RuntimeException {
    public UploadTooBigException(){}

    public UploadTooBigException(String message) {
        super(message);
    }

    public UploadTooBigException(String message, Throwable cause) {
        super(message, cause);
    }
}
