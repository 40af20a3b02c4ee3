/*
 * Unchecked exception the SDK throws when initialisation input or its stored context is missing.
 */
package com.telrovan.exceptions;

public class KiaskException extends RuntimeException {
    public KiaskException() {
    }

    public KiaskException(String message) {
        super(message);
    }
}
