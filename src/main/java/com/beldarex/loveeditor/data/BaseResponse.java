package com.beldarex.loveeditor.data;

/**
 * Reply envelope of every endpoint: state 200 means success.
 */
public class BaseResponse<T> {
    private int state;
    private String msg;
    private T data;

    public int getState() {
        return state;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
