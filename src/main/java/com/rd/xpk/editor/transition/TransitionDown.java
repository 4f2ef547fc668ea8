/*
 * Creates a transition of engine kind 5 between two items, stored by id, over durationMs.
 */
package com.rd.xpk.editor.transition;

import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

public class TransitionDown extends Transition {
    public TransitionDown(VisualMediaObject from, VisualMediaObject to, int durationMs) {
        super(5, from, to, durationMs);
    }
}
