package com.beldarex.loveeditor.utils;

import android.support.annotation.DrawableRes;

import com.bumptech.glide.request.RequestOptions;

/**
 * Glide options shared by the lists.
 */
public class GlideUtils {

    /**
     * Shows the given drawable while loading and when the image fails.
     */
    public static RequestOptions getOption(@DrawableRes int res) {
        // A new RequestOptions is built on each call, so a caller can add to it without affecting
        // others.
        return new RequestOptions().placeholder(res).error(res);
    }
}
