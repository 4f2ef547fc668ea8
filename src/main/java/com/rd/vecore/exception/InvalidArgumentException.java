package com.rd.vecore.exception;

/**
 * Thrown by the SDK; see the callers for when.
 */
public class InvalidArgumentException extends Exception {

    /**
     * The only constructor; it takes a message and no cause.
     */
    public InvalidArgumentException(String message) {
        super(message);
    }
}
