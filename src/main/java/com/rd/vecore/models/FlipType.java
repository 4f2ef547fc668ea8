package com.rd.vecore.models;

/**
 * Flip of a media object (order matches ImageObject.FLIP_TYPE_*).
 */
public enum FlipType {
    /**
     * Add new kinds at the end so the existing positions keep matching ImageObject.
     */
    FLIP_TYPE_NONE,
    FLIP_TYPE_HORIZONTAL,
    FLIP_TYPE_VERTICAL
}
