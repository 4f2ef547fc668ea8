package com.rd.vecore.models;

/**
 * Special effects. TREMBLE..SPOTLIGHT are animation effects, SLOW..REVERSE act on time:
 * callers compare ordinals against these ranges, so keep them contiguous.
 */
public enum EffectType {
    /**
     * AnimationEffectsSource builds effects only for TREMBLE and SPOTLIGHT; SLOW and REVERSE get
     * null.
     */
    TREMBLE,
    SPOTLIGHT,
    SLOW,
    REVERSE
}
