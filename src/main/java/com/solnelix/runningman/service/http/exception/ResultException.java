/*
 * Checked exception that RequestCallback uses when a response can't be handled; it keeps only the
 * message of the cause.
 */
package com.solnelix.runningman.service.http.exception;

public class ResultException extends Exception {
    public ResultException(final String detailMessage) {
        super(detailMessage);
    }
}
