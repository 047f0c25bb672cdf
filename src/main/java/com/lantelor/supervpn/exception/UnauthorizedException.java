/*
 * Unchecked exception holding just a message, so throwing it needs no throws clause.
 */
package com.lantelor.supervpn.exception;

public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(String message) {
        super(message);
    }
}
