package com.rd.vecore.models;

/**
 * How the media of a scene play: one after another, or together.
 */
public enum PermutationMode {
    LINEAR_MODE,
    COMBINATION_MODE
}
