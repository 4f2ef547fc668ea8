/*
 * Builds a Transition with 6 as its first argument, the from and to media, and durationMs.
 */
package com.rd.xpk.editor.transition;

import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

public class TransitionLeft extends Transition {
    public TransitionLeft(VisualMediaObject from, VisualMediaObject to, int durationMs) {
        super(6, from, to, durationMs);
    }
}
