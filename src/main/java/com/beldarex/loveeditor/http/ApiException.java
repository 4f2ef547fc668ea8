package com.beldarex.loveeditor.http;

/**
 * A reply whose state is not 200, carried down the stream as an error.
 */
public class ApiException extends RuntimeException {
    private final int state;
    private final String msg;

    public ApiException(int state, String msg) {
        // super(msg) makes getMessage return the server text, which the observers show to the
        // user.
        super(msg);
        this.state = state;
        this.msg = msg;
    }

    public int getState() {
        return state;
    }

    public String getMsg() {
        return msg;
    }
}
