/*
 * Creates a transition of engine kind 2 between two items, stored by their ids, lasting
 * durationMs.
 */
package com.rd.xpk.editor.transition;

import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

public class TransitionBlinkBlack extends Transition {
    public TransitionBlinkBlack(VisualMediaObject from, VisualMediaObject to, int durationMs) {
        super(2, from, to, durationMs);
    }
}
