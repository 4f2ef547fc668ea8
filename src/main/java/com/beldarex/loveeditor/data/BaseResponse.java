package com.beldarex.loveeditor.data;

import com.beldarex.loveeditor.http.ApiException;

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

    /**
     * The data of a successful reply; any other state is thrown as an ApiException.
     */
    public T dataOrThrow() {
        // A reply without a state key parses as 0 and is thrown too. On 200, data may still be
        // null.
        if (state != 200)
            throw new ApiException(state, msg);
        return data;
    }
}
