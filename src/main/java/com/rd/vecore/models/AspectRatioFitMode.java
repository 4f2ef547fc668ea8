package com.rd.vecore.models;

/**
 * How media fits the output frame (layout mode 0, 1, 2 in this order).
 */
public enum AspectRatioFitMode {
    /** Stretch to fill */
    IGNORE_ASPECTRATIO,
    /** Fit inside, keeping the ratio */
    KEEP_ASPECTRATIO,
    /** Cover, keeping the ratio */
    KEEP_ASPECTRATIO_EXPANDING
}
