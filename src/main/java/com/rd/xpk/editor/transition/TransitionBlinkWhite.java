/*
 * Creates a transition of engine kind 3 between two items, stored by their ids, lasting
 * durationMs.
 */
package com.rd.xpk.editor.transition;

import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

public class TransitionBlinkWhite extends Transition {
    public TransitionBlinkWhite(VisualMediaObject from, VisualMediaObject to, int durationMs) {
        super(3, from, to, durationMs);
    }
}
