package com.rd.vecore.exception;

/**
 * Thrown by the SDK; see the callers for when.
 */
public class InvalidStateException extends Exception {

    /**
     * The message becomes the cause's toString; a null cause leaves it null.
     */
    public InvalidStateException(Throwable cause) {
        super(cause);
    }
}
