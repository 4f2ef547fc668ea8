/*
 * Builds a Transition with 4 as its first argument, the from and to media, and durationMs.
 */
package com.rd.xpk.editor.transition;

import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

public class TransitionUp extends Transition {
    public TransitionUp(VisualMediaObject from, VisualMediaObject to, int durationMs) {
        super(4, from, to, durationMs);
    }
}
