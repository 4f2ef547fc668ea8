package com.rd.xpk.editor.modal;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;

/**
 * An item that is drawn: source clip rectangle, rotation, layout mode and its show rectangles
 * on the output frame.
 */
public abstract class VisualMediaObject extends MediaObject implements OutputRectangleApplier, AspectMediaObject {
    // Slots 13 (animation, as AnimationEffects), 16/17 (clip rectangles) and 22 (show angles).
    private static final int SLOT_ANIMATION = 13;
    private static final int SLOT_CLIP_START = 16;
    private static final int SLOT_CLIP_END = 17;
    private static final int SLOT_SHOW_ANGLE = 22;
    private static final int SLOT_LAYOUT_MODE = 8;
    private static final int SLOT_ANGLE = 9;
    private static final int SLOT_SHOW_FRAME = 10;

    protected Matrix matrix = new Matrix();
    /** Show rectangles in pixels of the frame stored in SLOT_SHOW_FRAME (0 x 0: the output). */
    private RectF showStart, showEnd;

    protected VisualMediaObject() {
    }

    protected VisualMediaObject(VisualMediaObject src) {
        super(src);
        // The show rectangles are fields, not slots, so super does not copy them.
        setShowRectangle(src.showStart, src.showEnd);
    }

    /** 0 = stretch to the output, 1 = fit inside it, 2 = fill it (cropping). */
    public void setLayoutMode(int mode) {
        native_setData(SLOT_LAYOUT_MODE, mode);
    }

    public int getLayoutMode() {
        return native_getInteger(SLOT_LAYOUT_MODE);
    }

    /** After a rotation a fill layout turns to fit where the rotated clip is portrait or cropped, as at construction. */
    protected void ensureLayoutMode() {
        // Example: a 1920 x 1080 clip turned 90 degrees has ratio 0.5625, so fill becomes fit.
        if (getLayoutMode() == 2 && (getClipAspectRatio() < 1 || !getValidClipRectangleStart().isEmpty())) {
            setLayoutMode(1);
        }
    }

    public void setAngle(int angle) {
        native_setData(SLOT_ANGLE, angle);
    }

    public int getAngle() {
        return native_getInteger(SLOT_ANGLE);
    }

    public int getIntrinsicWidth() {
        return getWidth();
    }

    public int getIntrinsicHeight() {
        return getHeight();
    }

    /** Ratio of the clipped source as rotated; 0 while its size is unknown. */
    public float getClipAspectRatio() {
        Rect clip = getValidClipRectangleStart();
        float w = clip.isEmpty() ? getWidth() : clip.width();
        float h = clip.isEmpty() ? getHeight() : clip.height();
        // -90 % 180 is -90, so negative quarter turns swap too.
        if (getAngle() % 180 != 0) {
            float t = w;
            w = h;
            h = t;
        }
        // Example: 1920 x 1080 at angle 90 gives 1080 / 1920 = 0.5625.
        return w > 0 && h > 0 ? w / h : 0;
    }

    protected Rect getValidClipRectangleStart() {
        return getClipRectangleStart();
    }

    /** A new Rect each call, empty when no clip is set. */
    public Rect getClipRectangleStart() {
        // An unset slot reads as 0, which decodes to an empty rectangle.
        return longToRect(native_getLong(SLOT_CLIP_START));
    }

    /** Source crop at the start and end; null clears. */
    public void setClipRectangle(Rect start, Rect end) {
        // Edges must fit in 16 signed bits. Null stores 0, which reads back as an empty rectangle.
        native_setData(SLOT_CLIP_START, start != null ? rectToLong(start) : 0L);
        native_setData(SLOT_CLIP_END, end != null ? rectToLong(end) : 0L);
    }

    /** Placement on the output at the start and the end; a null end keeps the start. */
    public void setShowRectangle(RectF start, RectF end) {
        // Copies the caller's rectangles. A null end shares the start's copy.
        showStart = start != null ? new RectF(start) : null;
        showEnd = end != null ? new RectF(end) : showStart;
    }

    /** Placement in pixels of a width x height frame. */
    public void setShowRectangle(RectF start, RectF end, int width, int height) {
        setShowRectangle(start, end);
        // Only this form records the frame. The two-argument form leaves the earlier frame in
        // place.
        setPair(SLOT_SHOW_FRAME, width, height);
    }

    public void setShowRectangle(Rect start, Rect end, int width, int height) {
        setShowRectangle(start != null ? new RectF(start) : null, end != null ? new RectF(end) : null, width, height);
    }

    public RectF getShowRectangleStart() {
        return showStart;
    }

    public RectF getShowRectangleEnd() {
        return showEnd;
    }

    /** Show angles in degrees, stored as AnimationEffects does (negative ones offset by 65535). */
    public void setShowAngle(int start, int end) {
        // Example: -90 is stored as 65445 and read back by getShowAngleEnd as -90. Each angle
        // takes 16 bits.
        native_setData(SLOT_SHOW_ANGLE, ((long) (start < 0 ? start + 65535 : start) << 16)
                + (end < 0 ? end + 65535 : end));
    }

    public int getShowAngleEnd() {
        int angle = (int) (native_getLong(SLOT_SHOW_ANGLE) & 0xFFFF);
        return angle > 32767 ? angle - 65535 : angle;
    }

    public void setAnimationType(AnimationType type) {
        setAnimationType(type, InterpolationType.LINER);
    }

    /** Interpolation in bits 32-47, the animation type in the low bits. */
    public void setAnimationType(AnimationType type, InterpolationType interpolation) {
        native_setData(SLOT_ANIMATION, ((long) interpolation.ordinal() << 32) | type.ordinal());
    }

    public AnimationType getAnimationType() {
        // Reads the low 16 bits only, so the interpolation does not affect the type.
        return AnimationType.valueOf((int) (native_getLong(SLOT_ANIMATION) & 0xFFFF));
    }

    /** Truncates to one decimal. */
    public static float floor1(float value) {
        // Floors rather than rounds: 1.78 gives 1.7 and -1.72 gives -1.8.
        return (float) Math.floor(value * 10) / 10;
    }

    /** The show rectangle's ratio, else the clip's as rotated, else defAsp. */
    @Override
    public float getDisAspectRatio(float defAsp) {
        // A non-empty show rectangle takes precedence over the clip, and an empty one falls
        // through.
        if (showStart != null && !showStart.isEmpty()) {
            return showStart.width() / showStart.height();
        }
        float ratio = getClipAspectRatio();
        return ratio > 0 ? ratio : defAsp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after super and read back in the same order. The matrix is not parceled.
        dest.writeParcelable(showStart, flags);
        dest.writeParcelable(showEnd, flags);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        showStart = in.readParcelable(RectF.class.getClassLoader());
        showEnd = in.readParcelable(RectF.class.getClassLoader());
    }
}
