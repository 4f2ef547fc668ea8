package com.rd.recorder.api;

/**
 * Audio filter applied while recording; its ordinal is handed to the encoder.
 */
public enum AudioFilter {
    /**
     * The encoder receives the ordinal, so NONE must stay at 0 and new constants go after it.
     */
    NONE,
}
