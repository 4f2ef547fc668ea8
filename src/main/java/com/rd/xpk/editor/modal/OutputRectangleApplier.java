/*
 * Contract for fitting an object into an output width and height.
 */
package com.rd.xpk.editor.modal;

import com.rd.xpk.editor.EnhanceVideoEditor;

public interface OutputRectangleApplier {
    void applyOutputRectangle(final int width, final int height, EnhanceVideoEditor editor);
}
