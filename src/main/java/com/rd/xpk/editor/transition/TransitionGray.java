package com.rd.xpk.editor.transition;

import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

/**
 * A transition led by a grey-level alpha image.
 */
public class TransitionGray extends Transition {
    /**
     * 8 is the type code this class hands to Transition. This is the only subclass here that also
     * takes a media file, the grey alpha image at grayAlphaPath.
     */
    public TransitionGray(VisualMediaObject from, VisualMediaObject to, String grayAlphaPath, int durationMs) {
        // The code must stay 8. It differs from the codes of the other shown subclasses (1, 4, 6,
        // 7).
        super(8, from, to, durationMs);
        setMediaFilePath(grayAlphaPath);
    }
}
