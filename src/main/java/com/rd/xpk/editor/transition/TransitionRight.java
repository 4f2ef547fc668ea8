/*
 * Builds a Transition with 7 as its first argument, the from and to media, and durationMs.
 */
package com.rd.xpk.editor.transition;

import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

public class TransitionRight extends Transition {
    public TransitionRight(VisualMediaObject from, VisualMediaObject to, int durationMs) {
        super(7, from, to, durationMs);
    }
}
