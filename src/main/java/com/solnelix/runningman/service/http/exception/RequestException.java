/*
 * Checked exception that RequestCallback passes to onFailure when errno is not 0.
 */
package com.solnelix.runningman.service.http.exception;

public class RequestException extends Exception {
    public RequestException(final String detailMessage) {
        super(detailMessage);
    }
}
