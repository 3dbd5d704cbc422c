/*
 * Unchecked exception with empty, message, and message-plus-cause constructors, each passed
 * straight to RuntimeException, so callers need not declare it.
 */
package com.garnelin.kwikpay.exceptions;

public class UploadBadFormatException extends RuntimeException {
    public UploadBadFormatException() {}

    public UploadBadFormatException(String message) {
        super(message);
    }

    public UploadBadFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
