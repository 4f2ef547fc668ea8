package com.rd.vecore.exception;

/**
 * Thrown by the SDK; see the callers for when.
 */
public class InitializeException extends Exception {

    /**
     * Message only; a cause can still be attached with initCause.
     */
    public InitializeException(String message) {
        super(message);
    }

    public InitializeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes the cause's toString, as with Exception(Throwable).
     */
    public InitializeException(Throwable cause) {
        super(cause);
    }
}
