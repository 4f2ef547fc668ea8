package com.rd.vecore.models;

/**
 * Audio filters; the ordinal goes to the engine, NORMAL (0) means none.
 */
public enum MusicFilterType {
    /**
     * Keep this first: ordinal 0 is what means no filter.
     */
    MUSIC_FILTER_NORMAL
}
