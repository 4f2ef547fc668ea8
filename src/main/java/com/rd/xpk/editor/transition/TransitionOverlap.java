/*
 * Builds a Transition with 1 as its first argument, the from and to media, and durationMs.
 */
package com.rd.xpk.editor.transition;

import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

public class TransitionOverlap extends Transition {
    public TransitionOverlap(VisualMediaObject from, VisualMediaObject to, int durationMs) {
        super(1, from, to, durationMs);
    }
}
