package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;

import com.rd.xpk.editor.EnhanceVideoEditor;

/**
 * A still image or a sequence of frames drawn at an explicit rectangle and time (captions,
 * watermark, trailer, theme stickers). It does not shape the output size.
 */
public class SubtitleEffectsObject extends ImageObject {
    private static final int ARRAY_FRAME_PTS = 6;
    private static final int BYTES_FRAME_PATH_BASE = 300;
    private static final int SLOT_REPEAT = 11;
    private static final long FLAG_SMART_FADE = 128L;

    /** A frame sequence of width x height images, added with addMediaFilePath. */
    public SubtitleEffectsObject(int width, int height) {
        setWidth(width);
        setHeight(height);
        // Stays static until an animation type is set.
        setAnimationType(AnimationType.MO_ANIMATION_TYPE_STATIC);
    }

    public SubtitleEffectsObject(String path, int width, int height) {
        this(width, height);
        setMediaFilePath(path);
    }

    public SubtitleEffectsObject(SubtitleEffectsObject src) {
        super(src);
    }

    /** Adds a frame shown from ptsMs on. */
    public void addMediaFilePath(long ptsMs, String path) {
        // The byte slot is chosen from the frame count before the pts is appended, so frame n
        // keeps its path and its pts at index n. For example, the third frame goes to byte slot
        // 302 and pts index 2. A null path throws.
        native_setData(BYTES_FRAME_PATH_BASE + native_getArrayDataSize(ARRAY_FRAME_PTS),
                path.getBytes(UTF8));
        native_setArrayData(ARRAY_FRAME_PTS, -1, ptsMs);
    }

    /** First frame of the repeated part of the sequence. */
    public void setRepeatStartIndex(int index) {
        // Start and end share one slot, and each setter keeps the other.
        setPair(SLOT_REPEAT, index, native_getInteger(SLOT_REPEAT));
    }

    public void setRepeatEndIndex(int index) {
        setPair(SLOT_REPEAT, getHigh(SLOT_REPEAT), index);
    }

    public void setSmartFadeInOut(boolean enable) {
        if (enable) {
            appendFlag(FLAG_SMART_FADE);
        } else {
            removeFlag(FLAG_SMART_FADE);
        }
    }

    /**
     * The show rectangles stay where they were set; layout mode 1 fits the image inside them
     * and 2 fills them.
     */
    @Override
    public void applyOutputRectangle(int outputWidth, int outputHeight, EnhanceVideoEditor editor) {
        RectF start = getShowRectangleStart();
        float ratio = getClipAspectRatio();
        // Layout mode 0, no rectangle, or an unknown clip size leave the rectangles as they were
        // set.
        if (getLayoutMode() == 0 || start == null || !(ratio > 0)) {
            return;
        }
        setShowRectangle(layout(start, ratio), layout(getShowRectangleEnd(), ratio));
    }

    private RectF layout(RectF area, float ratio) {
        Rect r = new Rect();
        if (getLayoutMode() == 1) {
            // Example: area (100, 50, 500, 350) with ratio 1 and mode 1 gives (150, 50, 450, 350).
            // Sizes are rounded to whole pixels.
            getClipSrcRect(Math.round(area.width()), Math.round(area.height()), ratio, r);
        } else {
            getClipDstRect(ratio, Math.round(area.width()), Math.round(area.height()), r);
        }
        RectF out = new RectF(r);
        out.offset(area.left, area.top);
        return out;
    }

    @Override
    protected int getMediaObjectType() {
        return 4;
    }

    @Override
    public MediaObject clone() {
        return new SubtitleEffectsObject(this);
    }
}
