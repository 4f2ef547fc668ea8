package com.rd.xpk.editor.modal;

import com.rd.xpk.editor.EnhanceVideoEditor;

/**
 * A video or image that the engine blends over the whole output (theme screen, mask or acv
 * colour curve).
 */
public class BlendVideoObject extends VisualMediaObject {
    /** Blend types: 0 screen, 4 mask, 65536 acv colour curve. */
    private static final int SLOT_BLEND_TYPE = 12;
    /**
     * Byte slot for the extra file path, in UTF-8. It is left unset when there is none.
     */
    private static final int BYTES_PARAM = 203;

    public BlendVideoObject(String path, int durationMs, int width, int height) {
        // Uses type 0, the screen blend, with no extra file.
        this(path, durationMs, width, height, 0);
    }

    public BlendVideoObject(String path, int durationMs, int width, int height, int type) {
        this(path, durationMs, width, height, type, null);
    }

    /** @param param an extra file the blend type needs, or null */
    public BlendVideoObject(String path, int durationMs, int width, int height, int type, String param) {
        setMediaFilePath(path);
        setIntrinsicDuration(durationMs);
        setWidth(width);
        setHeight(height);
        native_setData(SLOT_BLEND_TYPE, type);
        // A null param removes the byte slot rather than storing an empty path.
        native_setData(BYTES_PARAM, param != null ? param.getBytes(UTF8) : null);
    }

    /** Covers the whole output. */
    @Override
    public void applyOutputRectangle(int width, int height, EnhanceVideoEditor editor) {
        android.graphics.Rect all = new android.graphics.Rect(0, 0, width, height);
        // The show frame is the output itself, so the rectangle is in output pixels and is the
        // same at start and end.
        setShowRectangle(all, all, width, height);
    }

    @Override
    protected int getMediaObjectType() {
        return 5;
    }
}
