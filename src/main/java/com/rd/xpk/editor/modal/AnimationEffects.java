/*
 * Stores an animation or filter effect as native data slots and turns its fractional rectangles
 * into pixel values for a given output size. The constructors and setters pack the type, filter,
 * interpolation, angle and rotation center into long values under numbered slots. Show rectangles,
 * clip rectangles and clip points are kept in Java as fractions of the frame. They reach the
 * native side only when applyOutputRectangle scales them to the render width and height. That
 * method then calls onApply, and keeps calling it on later applies until it returns true. Parcel
 * reading and writing share one fixed field order after the MediaObject state.
 */
package com.rd.xpk.editor.modal;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.xpk.editor.EnhanceVideoEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * Animation effect applied to the output rectangle.
 */
public class AnimationEffects extends MediaObject implements
        OutputRectangleApplier {
    /**
     * Bit toggled by setAppliedByMainVideo and tested by isAppliedByMainVideo. The constructor
     * taking an AnimationType always sets it; the filter-type constructors leave it as MediaObject
     * starts it.
     */
    protected final long EP_FLAG_APPLIED_BY_MAIN_VIDEO = 0x00000002;

    @Deprecated
    public static final int FILTER_TYPE_SPOT_LIGHTS = 0x00010005;

    /**
     * Builds through the no-argument constructor and then readFromParcel, which replaces the clip
     * point list with the parcel's contents.
     */
    public static final Parcelable.Creator<AnimationEffects> CREATOR = new Parcelable.Creator<AnimationEffects>() {

        @Override
        public AnimationEffects createFromParcel(Parcel source) {
            AnimationEffects ep = new AnimationEffects();
            ep.readFromParcel(source);
            return ep;
        }

        @Override
        public AnimationEffects[] newArray(int size) {
            return new AnimationEffects[size];
        }

    };

    /**
     * getExternalProperty and setExternalProperty add this to every id, so id 0 here is id 1 in
     * MediaObject.
     */
    private final int propertyIdOffset = 1;
    /**
     * The four rectangles hold fractions of the frame size: a left of 0.25 at a render width of
     * 1280 becomes pixel 320 in applyOutputRectangle.
     */
    private RectF showRectStart;
    private RectF showRectEnd;
    private RectF clipRectStart;
    private RectF clipRectEnd;
    /**
     * Fractional clip rectangles with their times, rescaled and sent to the native arrays on every
     * applyOutputRectangle.
     */
    private List<VideoObject.ClipPoint> clipPoints;
    /**
     * True once onApply has returned true; cleared when the render size changes from an earlier
     * nonzero size.
     */
    private boolean applied;


    /**
     * Used by CREATOR; it sets no type, range or angle, since readFromParcel fills the state.
     */
    protected AnimationEffects() {
        super();
        clipPoints = new ArrayList<>();
    }

    /**
     * Only the MediaObject part is copied; the rectangles stay null, the clip list starts empty
     * and applied is false.
     */
    protected AnimationEffects(AnimationEffects source) {
        super(source);
        this.clipPoints = new ArrayList<>();
    }

    public AnimationEffects(AnimationType type, int timelineFrom, int timelineTo) {
        this(0, type, timelineFrom, timelineTo, null, null);
    }

    public AnimationEffects(int intrinsicDuration, AnimationType type,
                            int timelineFrom, int timelineTo) {
        this(intrinsicDuration, type, timelineFrom, timelineTo, null, null);
    }

    /**
     * Sets the duration, the type with linear interpolation, the copied show rectangles and the
     * range, then marks the effect as applied by the main video and sets angles 0 and 0 around the
     * centre point (0.5, 0.5).
     */
    public AnimationEffects(int intrinsicDuration, AnimationType type,
                            int timelineFrom, int timelineTo, RectF showRectStart,
                            RectF showRectEnd) {
        super();
        clipPoints = new ArrayList<>();
        setIntrinsicDuration(intrinsicDuration);
        setAnimationType(type);
        setShowRectangle(showRectStart, showRectEnd);
        setTimelineRange(timelineFrom, timelineTo);
        setAppliedByMainVideo(true);
        setShowAngle(0, 0);
    }

    /**
     * Create a xpk Filter Effect wrapper
     * 
     * @param filterType
     *            Animation type/sub-type. The sub-type may be 0 if not
     *            required.
     * @param timelineFrom
     *            From time
     * @param timelineTo
     *            To time
     */
    public AnimationEffects(int filterType, int timelineFrom, int timelineTo) {
        // Passes a sub-type of 0, so the upper 32 bits of slot 4 are zero.
        this(filterType, 0, timelineFrom, timelineTo);
    }

    /**
     * Create a xpk video Effect wrapper
     * 
     * @param filterType
     *            Animation type /sub-type. The sub-type may be 0 if not
     *            required.
     * @param subType
     *            The second type /sub-type. The sub-type may be 0 if not
     *            required.
     * @param timelineFrom
     *            From time
     * @param timelineTo
     *            To time
     */
    public AnimationEffects(int filterType, int subType, int timelineFrom, int timelineTo) {
        // Width and height start at 0, so the first applyOutputRectangle does not count as a size
        // change. No rectangles are set here, so slots 14 to 17 are sent as 0 unless a setter runs
        // first.
        super();
        clipPoints = new ArrayList<>();
        setFilterType(filterType, subType);
        setTimelineRange(timelineFrom, timelineTo);
        setWidth(0);
        setHeight(0);
        setShowAngle(0, 0);
    }

    /**
     * Both calls use index -1 and are made together, so each packed rectangle in array 0 lines up
     * with its time in array 1.
     */
    private void addClipArrayData(Rect rect, int timelineTo) {
        native_setArrayData(0, -1, rectToLong(rect));
        native_setArrayData(1, -1, timelineTo);
    }

    /**
     * Returns true only when both arrays report a result of 0 or more.
     */
    private boolean removeClipArrayData() {
        boolean rectsRemoved = false, timesRemoved = false;
        rectsRemoved = native_removeArrayData(0) >= 0;
        timesRemoved = native_removeArrayData(1) >= 0;
        return rectsRemoved && timesRemoved;
    }

    /**
     * The point is only kept in the list; the native side sees it at the next
     * applyOutputRectangle.
     */
    public void addClipTime(RectF rect, int timelineTo) {
        clipPoints.add(new VideoObject.ClipPoint(rect, timelineTo));
    }

    /**
     * Called with the current render size; every rectangle is rescaled on each call, even when the
     * size is unchanged.
     */
    @Override
    public void applyOutputRectangle(int frameRenderWidth,
                                     int frameRenderHeight, EnhanceVideoEditor editor) {
        synchronized (this) {

            // A change from a nonzero size, for example 1280x720 to 1920x1080, makes onApply run
            // again; a change from 0 does not.
            if (((getWidth() != frameRenderWidth) && (getWidth() != 0))
                    || ((getHeight() != frameRenderHeight) && (getHeight() != 0))) {
                applied = false;
            }
            setWidth(frameRenderWidth);
            setHeight(frameRenderHeight);
            if (showRectStart != null) {
                // Each edge is scaled and rounded: (0.1, 0.2, 0.5, 0.6) at 1280x720 gives (128,
                // 144, 640, 432).
                Rect showRect = new Rect(Math.round(showRectStart.left * frameRenderWidth),
                        Math.round(showRectStart.top * frameRenderHeight),
                        Math.round(showRectStart.right * frameRenderWidth),
                        Math.round(showRectStart.bottom * frameRenderHeight));
                // A rectangle with zero or negative width or height becomes the whole frame, so a
                // zeroed fraction rectangle shows the full output.
                if (showRect.isEmpty()) {
                    showRect.left = 0;
                    showRect.top = 0;
                    showRect.right = frameRenderWidth;
                    showRect.bottom = frameRenderHeight;
                }
                native_setData(14, showRect != null ? rectToLong(showRect) : 0L);
            } else {
                native_setData(14, 0);
            }
            // The end show rectangle uses the same scaling and fallback, in slot 15.
            if (showRectEnd != null) {
                Rect showRect = new Rect(Math.round(showRectEnd.left * frameRenderWidth),
                        Math.round(showRectEnd.top * frameRenderHeight),
                        Math.round(showRectEnd.right * frameRenderWidth),
                        Math.round(showRectEnd.bottom * frameRenderHeight));
                if (showRect.isEmpty()) {
                    showRect.left = 0;
                    showRect.top = 0;
                    showRect.right = frameRenderWidth;
                    showRect.bottom = frameRenderHeight;
                }
                native_setData(15, showRect != null ? rectToLong(showRect) : 0L);
            } else {
                native_setData(15, 0);
            }
            // The clip rectangles follow the same rule in slots 16 and 17.
            if (clipRectStart != null) {
                Rect clipRect = new Rect(Math.round(clipRectStart.left * frameRenderWidth),
                        Math.round(clipRectStart.top * frameRenderHeight),
                        Math.round(clipRectStart.right * frameRenderWidth),
                        Math.round(clipRectStart.bottom * frameRenderHeight));
                if (clipRect.isEmpty()) {
                    clipRect.left = 0;
                    clipRect.top = 0;
                    clipRect.right = frameRenderWidth;
                    clipRect.bottom = frameRenderHeight;
                }
                native_setData(16, clipRect != null ? rectToLong(clipRect) : 0L);
            } else {
                native_setData(16, 0);
            }
            if (clipRectEnd != null) {
                Rect clipRect = new Rect(Math.round(clipRectEnd.left * frameRenderWidth),
                        Math.round(clipRectEnd.top * frameRenderHeight),
                        Math.round(clipRectEnd.right * frameRenderWidth),
                        Math.round(clipRectEnd.bottom * frameRenderHeight));
                if (clipRect.isEmpty()) {
                    clipRect.left = 0;
                    clipRect.top = 0;
                    clipRect.right = frameRenderWidth;
                    clipRect.bottom = frameRenderHeight;
                }
                native_setData(17, clipRect != null ? rectToLong(clipRect) : 0L);
            } else {
                native_setData(17, 0);
            }
            // The native arrays are cleared first so repeated applies rebuild them from clipPoints
            // in list order instead of adding to old entries. Clip point rectangles get no
            // full-frame fallback.
            removeClipArrayData();
            for (int i = 0; i < clipPoints.size(); ++i) {
                Rect rect = new Rect();
                RectF rectF = clipPoints.get(i).rectClip;
                rect.set(Math.round(rectF.left * frameRenderWidth), Math.round(rectF.top
                        * frameRenderHeight), Math.round(rectF.right * frameRenderWidth),
                        Math.round(rectF.bottom * frameRenderHeight));
                addClipArrayData(rect, clipPoints.get(i).clipTime);
            }
            // onApply is retried on every apply until it returns true.
            if (!applied) {
                applied = onApply(editor);
            }
        }
    }

    @Override
    public MediaObject clone() {
        // Any call to clone throws, so copies must use the copy constructor, which drops the
        // rectangles and clip points.
        throw new RuntimeException("Not support!");
    }

    public AnimationType getAnimationType() {
        // The low 16 bits of slot 13 hold the AnimationType ordinal written by setAnimationType;
        // the interpolation bits above are masked off.
        return AnimationType.valueOf(native_getInteger(13) & 0xFFFF);
    }

    public int getClipListSize() {
        return clipPoints.size();
    }

    public RectF getClipRectangleStart() {
        return clipRectStart;
    }

    public RectF getClipShowRectangleEnd() {
        return clipRectEnd;
    }

    public VideoObject.ClipPoint getClipTime(int index) {
        return clipPoints.get(index);
    }

    @Override
    public long getExternalProperty(int propertyId) {
        return super.getExternalProperty(propertyId + propertyIdOffset);
    }

    public int getFilterType() {
        // Keeps the low 32 bits of slot 4, which hold the main filter type; the sub-type in the
        // upper half is dropped.
        return (int) (native_getLong(4) & 0xFFFFFFFFL);
    }

    @Override
    public int getIntrinsicDuration() {
        // A zero intrinsic duration falls back to the timeline span: from 1000 to 4000 gives 3000.
        int dur = super.getIntrinsicDuration();
        if (dur == 0) {
            dur = getTimelineTo() - getTimelineFrom();
        }
        return dur;
    }

    @Override
    protected int getMediaObjectType() {
        // Also sets the id from hashCode on each call before returning the type code 7.
        setId(hashCode());
        return 7;
    }

    public int getShowAngleEnd() {
        // The end angle is bits 0 to 15 of slot 22. Values above 32767 undo the 65535 offset from
        // setShowAngle: -90 is stored as 65445 and read back as -90.
        int angle = (int) (native_getLong(22) & 0xFFFF);
        if (angle > 32767)
            angle -= 65535;
        return angle;
    }

    public int getShowAngleStart() {
        // The start angle is bits 16 to 31; the rotation centre in the upper 32 bits is shifted
        // out.
        int angle = (int) ((native_getLong(22) >> 16) & 0xFFFF);
        if (angle > 32767)
            angle -= 65535;
        return angle;
    }

    public RectF getShowRectangleEnd() {
        return showRectEnd;
    }

    public RectF getShowRectangleStart() {
        return showRectStart;
    }

    public boolean isAppliedByMainVideo() {
        return this.existsFlag(EP_FLAG_APPLIED_BY_MAIN_VIDEO);
    }

    /**
     * A callback on which the inherited classes can place their customized
     * adjustments in applying.
     *
     * @param editor The editor
     * @return applied { true: apply finished, false: apply failed }
     */
    protected boolean onApply(EnhanceVideoEditor editor) {
        return true;
    }

    @Override
    protected void readFromParcel(Parcel source) {
        int clipPointCount;
        super.readFromParcel(source);
        // Fields are read in the order writeToParcel writes them; each rectangle is read only when
        // its presence byte is 1.
        applied = source.readByte() == 1;
        byte truth = source.readByte();
        if (truth == 1)
            showRectStart = source.readParcelable(this.getClass().getClassLoader());
        truth = source.readByte();
        if (truth == 1)
            showRectEnd = source.readParcelable(this.getClass().getClassLoader());
        truth = source.readByte();
        if (truth == 1)
            clipRectStart = source.readParcelable(this.getClass().getClassLoader());
        truth = source.readByte();
        if (truth == 1)
            clipRectEnd = source.readParcelable(this.getClass().getClassLoader());
        // The list is rebuilt, not appended to; a null array leaves it empty.
        Parcelable clipPoint[] = source.
                readParcelableArray(this.getClass().getClassLoader());
        clipPoints = new ArrayList<>();
        if (clipPoint != null) {
            clipPointCount = clipPoint.length;
            for (int i = 0; i < clipPointCount; i++)
                clipPoints.add((VideoObject.ClipPoint) clipPoint[i]);
        }
    }

    public void removeAllClipPoints() {
        clipPoints.clear();
    }

    /**
     * Define the AnimationType with linear interpolation.
     *
     * @param type AnimationType
     */
    public void setAnimationType(AnimationType type) {
        // Uses InterpolationType.LINER.
        setAnimationType(type, InterpolationType.LINER);
    }

    public void setAnimationType(AnimationType animationType,
                                 MediaObject.InterpolationType interpolation) {
        long packed = 0;
        // The interpolation ordinal goes into bits 32 to 47 and the animation ordinal into the low
        // bits: ordinals 2 and 5 give 0x200000005.
        packed = ((long) interpolation.ordinal()) << 32;
        packed &= 0xFFFF00000000L;
        packed |= animationType.ordinal();
        native_setData(13, packed);
    }

    /**
     * Adds or clears the main-video bit in the MediaObject flags.
     */
    public void setAppliedByMainVideo(boolean applied) {
        if (applied) {
            appendFlag(EP_FLAG_APPLIED_BY_MAIN_VIDEO);
        } else {
            removeFlag(EP_FLAG_APPLIED_BY_MAIN_VIDEO);
        }
    }

    public AnimationEffects setClipRectangle(RectF clipRectStart,
                                             RectF clipRectEnd) {
        // Both rectangles are copied, so later changes to the caller's objects have no effect; the
        // native side gets them at the next applyOutputRectangle.
        this.clipRectStart = new RectF(clipRectStart);
        this.clipRectEnd = new RectF(clipRectEnd);
        return this;
    }

    @Override
    public void setExternalProperty(int propertyId, long value) {
        super.setExternalProperty(propertyId + propertyIdOffset, value);
    }

    /**
     * Set filter type. Finally calls to {@link #setFilterType(int, int)}. Use
     * one of the {@code FILTER_TYPE_*} types to perform this function.
     *
     * @param filterType Filter main/sub type
     */
    public void setFilterType(int filterType) {
        setFilterType(filterType, 0);
    }

    /**
     * Set filter main and sub types. Use one of the {@code FILTER_TYPE_*} types
     * to perform this function.
     *
     * @param filterType Filter main/sub type
     */
    public void setFilterType(int filterType, int subType) {
        // The sub-type goes into the upper 32 bits: 0x10005 with sub-type 3 gives 0x300010005.
        native_setData(4, (long) filterType | ((long) subType) << 32);
    }

    /**
     * Set show angle start and end.
     *
     * @param angleStart Start angle in degrees.
     * @param angleEnd   End angle in degrees.
     */
    public void setShowAngle(int angleStart, int angleEnd) {
        setShowAngle(angleStart, angleEnd, new PointF(0.5f, 0.5f));
    }

    /**
     * Set show angle start and end and the center.
     *
     * @param angleStart Start angle in degrees.
     * @param angleEnd   End angle in degrees.
     * @param center     Rotating center point, either relative with x,y in [0, 1]
     *                   or absolute with x,y in [0, 4999].
     */
    public void setShowAngle(int angleStart, int angleEnd, PointF center) {
        long centerValue = 0L;
        // A point with both coordinates in [0, 1] is read as relative and scaled by 10000, so
        // (0.5, 0.5) becomes 5000 and 5000. The relative test comes first, so an absolute point
        // (1, 1) is read as 10000 and 10000.
        if (center.x >= 0 && center.x <= 1 && center.y >= 0 && center.y <= 1)
            centerValue = ((long) (10000 * center.x) << 16) + (long) (10000 * center.y);
        else if (center.x <= 4999 && center.y <= 4999 && center.x >= 0 && center.y >= 0)
            centerValue = ((long) center.x << 16) + (long) center.y;
        else
            centerValue = ((long) 5000 << 16) + (long) 5000;
        // Values from 0 to 4999 are kept as given. Anything else falls back to 5000 and 5000, the
        // same encoding as the relative centre.
        long degrees = 0L;
        // A negative angle is stored as angle + 65535, which getShowAngleStart and getShowAngleEnd
        // undo.
        int startAngle = angleStart < 0 ? angleStart + 65535 : angleStart;
        int endAngle = angleEnd < 0 ? angleEnd + 65535 : angleEnd;
        degrees = ((long) startAngle << 16) + endAngle;
        // Center in the upper 32 bits, angles in the lower 32 bits
        centerValue <<= 32;
        // Start 0 and end 90 around the centre point (0.5, 0.5) give ((5000 << 16) + 5000) << 32,
        // plus 90.
        native_setData(22, centerValue + degrees);
    }

    public AnimationEffects setShowRectangle(RectF showRectStart,
                                             RectF showRectEnd) {
        // Copies are stored, as in setClipRectangle.
        this.showRectStart = new RectF(showRectStart);
        this.showRectEnd = new RectF(showRectEnd);
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The write order here must match readFromParcel. Each rectangle is preceded by a presence
        // byte and written only when present.
        dest.writeByte((byte) (applied ? 1 : 0));
        dest.writeByte((byte) (showRectStart != null ? 1 : 0));
        if (showRectStart != null) dest.writeParcelable(showRectStart, flags);
        dest.writeByte((byte) (showRectEnd != null ? 1 : 0));
        if (showRectEnd != null) dest.writeParcelable(showRectEnd, flags);
        dest.writeByte((byte) (clipRectStart != null ? 1 : 0));
        if (clipRectStart != null) dest.writeParcelable(clipRectStart, flags);
        dest.writeByte((byte) (clipRectEnd != null ? 1 : 0));
        if (clipRectEnd != null) dest.writeParcelable(clipRectEnd, flags);
        // Clip points go out as one array; readFromParcel casts each element back to ClipPoint.
        VideoObject.ClipPoint[] clipPoint = new VideoObject.ClipPoint[clipPoints.size()];
        clipPoints.toArray(clipPoint);
        dest.writeParcelableArray(clipPoint, flags);
    }
}
