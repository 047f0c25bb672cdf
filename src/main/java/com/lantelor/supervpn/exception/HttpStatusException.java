/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.lantelor.supervpn.exception;

public class HttpStatusException extends RuntimeException {

    public HttpStatusException(String message) {
        super(message);
    }
}
