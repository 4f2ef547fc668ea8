package com.rd.xpk.editor.modal;

/**
 * A transition between two neighbouring items; the effect itself is drawn by the engine.
 */
public abstract class Transition extends MediaObject {
    private static final int SLOT_KIND = 23;
    private static final int SLOT_PAIR = 24;

    /**
     * @param kind       the transition's code for the engine
     * @param durationMs length of the overlap
     */
    protected Transition(int kind, VisualMediaObject from, VisualMediaObject to, int durationMs) {
        native_setData(SLOT_KIND, kind);
        // Refers to the neighbours by id, so their ids must be final before this call. A later
        // setId is not followed.
        setPair(SLOT_PAIR, from.getId(), to.getId());
        setIntrinsicDuration(durationMs);
    }

    @Override
    protected int getMediaObjectType() {
        return 8;
    }
}
