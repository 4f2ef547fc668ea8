package com.rd.vecore.models;

/**
 * Kinds of transition between two scenes.
 */
public enum TransitionType {
    TRANSITION_NULL,
    TRANSITION_OVERLAP,
    TRANSITION_BLINK_BLACK,
    TRANSITION_BLINK_WHITE,
    TRANSITION_TO_DOWN,
    TRANSITION_TO_UP,
    TRANSITION_TO_LEFT,
    TRANSITION_TO_RIGHT,
    TRANSITION_GRAY
}
