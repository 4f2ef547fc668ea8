package com.beldarex.loveeditor.data;

import java.util.List;

/**
 * Reply envelope whose data is a list.
 */
public class BaseListResponse<T> {
    private int state;
    private String msg;
    private List<T> data;

    public int getState() {
        return state;
    }

    public String getMsg() {
        return msg;
    }

    public List<T> getData() {
        return data;
    }
}
