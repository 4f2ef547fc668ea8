package com.rd.recorder;

/**
 * A recording could not start or went wrong; the code is the value reported to the caller.
 */
public class RecorderStateException extends Exception {
    /**
     * Kept apart from the message so callers can act on the code; it is fixed at construction.
     */
    private final int code;

    public RecorderStateException(int code, String message) {
        super(message);
        this.code = code;
    }

    public RecorderStateException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
