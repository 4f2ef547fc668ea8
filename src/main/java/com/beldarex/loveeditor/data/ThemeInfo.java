/*
 * Theme holder with getters only; home's grid click matches k_title exactly against one title to
 * pick the album flow.
 */
package com.beldarex.loveeditor.data;

/**
 * A theme: title, description and cover image.
 */
public class ThemeInfo {
    private String k_title;
    private String k_name;
    private String k_imgPath;

    public String getK_title() {
        return k_title;
    }

    public String getK_name() {
        return k_name;
    }

    public String getK_imgPath() {
        return k_imgPath;
    }
}
