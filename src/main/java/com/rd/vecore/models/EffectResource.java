/*
 * Holds an effect type, a start and end time and a store of extra arguments; the span can be
 * tested against other spans and widened to merge with the ones it overlaps. Copies made with the
 * copy constructor share the source's store object and so its argument array.
 */
package com.rd.vecore.models;

import java.util.List;

/**
 * One special effect over a time span, in seconds.
 */
public class EffectResource {

    private EffectType effectType;
    private float timeStart;
    private float timeEnd;
    private EffectResourceStore resourceStore;

    public EffectResource(EffectType type, float timeStart, float timeEnd, Object... extraArgs) {
        // The extra arguments are wrapped in a new store; with none given, the store holds an
        // empty array.
        this(type, timeStart, timeEnd, new EffectResourceStore(extraArgs));
    }

    public EffectResource(EffectType type, float timeStart, float timeEnd,
                          EffectResourceStore store) {
        this.effectType = type;
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.resourceStore = store;
    }

    public EffectResource(EffectResource src) {
        this(src.effectType, src.timeStart, src.timeEnd, src.resourceStore);
    }

    public EffectType getEffectType() {
        return effectType;
    }

    public Object[] getExtraArgs() {
        // Null only when the resource was built with a null store.
        return resourceStore != null ? resourceStore.getArgs() : null;
    }

    public EffectResourceStore getResourceStore() {
        return resourceStore;
    }

    public float getTimeStart() {
        return timeStart;
    }

    public float getTimeEnd() {
        return timeEnd;
    }

    public void setTimeStart(float timeStart) {
        this.timeStart = timeStart;
    }

    public void setTimeEnd(float timeEnd) {
        this.timeEnd = timeEnd;
    }

    /**
     * Whether the two spans overlap (touching ends do not count).
     */
    public boolean intersects(EffectResource other) {
        // Half-open test: 1..3 and 3..5 do not overlap, 1..3 and 2.5..4 do.
        return timeStart < other.timeEnd && other.timeStart < timeEnd;
    }

    public boolean intersects(List<EffectResource> others) {
        for (EffectResource other : others) {
            if (intersects(other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether this span fully covers the other.
     */
    public boolean contains(EffectResource other) {
        // Equal spans contain each other.
        return timeStart <= other.timeStart && other.timeEnd <= timeEnd;
    }

    /**
     * Widens this span to cover every span of the list that it overlaps.
     */
    public void union(List<EffectResource> others) {
        // One pass in list order: for 2..3 with the list [3.5..5, 2.5..4], the second item widens
        // it to 2..4, but the first, now overlapping, is not merged.
        for (EffectResource other : others) {
            if (intersects(other)) {
                timeStart = Math.min(timeStart, other.timeStart);
                timeEnd = Math.max(timeEnd, other.timeEnd);
            }
        }
    }
}
