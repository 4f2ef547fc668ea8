package com.rd.xpk.editor.modal;

/**
 * An item whose displayed aspect ratio takes part in choosing the output size.
 */
public interface AspectMediaObject {
    /**
     * @param defAsp returned when the item knows no ratio of its own
     * @return width / height as displayed
     */
    float getDisAspectRatio(float defAsp);
}
