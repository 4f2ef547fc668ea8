package com.rd.vecore.models;

/**
 * The extra arguments given with an effect, handed on to the effect builders.
 */
public class EffectResourceStore {

    private final Object[] args;

    /**
     * Keeps the caller's array itself, and getArgs returns that same array.
     */
    public EffectResourceStore(Object[] args) {
        this.args = args;
    }

    public Object[] getArgs() {
        return args;
    }
}
