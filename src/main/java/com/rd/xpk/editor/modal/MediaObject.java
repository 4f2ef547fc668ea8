package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of every timeline item. Its properties live in numbered slots (values, byte arrays and
 * long arrays) that are handed to the engine; the slots are kept here in Java, so a getter
 * returns what was set.
 */
public abstract class MediaObject implements Parcelable {
    /** Animation of the show rectangle; the ordinal is what the engine receives. */
    public enum AnimationType {
        MO_ANIMATION_TYPE_STATIC, MO_ANIMATION_TYPE_ZOOM_IN, MO_ANIMATION_TYPE_ZOOM_OUT,
        MO_ANIMATION_TYPE_MOVE, MO_ANIMATION_TYPE_EXPAND;

        public static AnimationType valueOf(int ordinal) {
            return values()[ordinal];
        }
    }

    /** Interpolation of an animation, in the order of the models' AnimationInterpolation. */
    public enum InterpolationType {
        LINER, ACCELERATE_DECELERATE, ACCELERATE, DECELERATE, CYCLE
    }

    // Value slots of this class; subclasses use 4 and 13 to 22 (see their files).
    private static final int SLOT_FLAGS = 1;
    private static final int SLOT_INTRINSIC_DURATION = 2;
    private static final int SLOT_TIMELINE = 3;
    private static final int SLOT_TRIM = 5;
    private static final int SLOT_FADE = 6;
    private static final int SLOT_SIZE = 7;
    private static final int SLOT_EXTERNAL_BASE = 1000;
    private static final int BYTES_MEDIA_PATH = 200;
    /**
     * Shared with the subclasses for every path kept as bytes.
     */
    static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Atomic, so objects built on different threads still get distinct ids.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /**
     * Value, byte and array slots live in separate maps, so the same number can be used in each.
     */
    private HashMap<Integer, Long> values = new HashMap<>();
    private HashMap<Integer, byte[]> bytes = new HashMap<>();
    private HashMap<Integer, ArrayList<Long>> arrays = new HashMap<>();
    private int id = NEXT_ID.getAndIncrement();
    private int sortWeight;

    protected MediaObject() {
    }

    /** A copy of every slot; the copy gets its own id. */
    protected MediaObject(MediaObject src) {
        // Long values are immutable, so copying the map is enough. Byte arrays and lists are
        // copied below so the two objects share no buffer.
        values.putAll(src.values);
        for (Map.Entry<Integer, byte[]> e : src.bytes.entrySet()) {
            bytes.put(e.getKey(), e.getValue().clone());
        }
        for (Map.Entry<Integer, ArrayList<Long>> e : src.arrays.entrySet()) {
            arrays.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        sortWeight = src.sortWeight;
    }

    protected final void native_setData(int slot, long value) {
        values.put(slot, value);
    }

    /** null removes the byte slot. */
    protected final void native_setData(int slot, byte[] value) {
        if (value == null) {
            bytes.remove(slot);
        } else {
            bytes.put(slot, value);
        }
    }

    protected final long native_getLong(int slot) {
        Long v = values.get(slot);
        // An unset slot reads as 0, the same as a slot set to 0.
        return v != null ? v : 0L;
    }

    protected final int native_getInteger(int slot) {
        return (int) native_getLong(slot);
    }

    protected final byte[] native_getByteArray(int slot) {
        return bytes.get(slot);
    }

    /** Sets an element of an array slot; index -1 (or the size) appends. */
    protected final void native_setArrayData(int array, int index, long value) {
        ArrayList<Long> list = arrays.get(array);
        if (list == null) {
            list = new ArrayList<>();
            arrays.put(array, list);
        }
        // Any other index must be below the size, or ArrayList.set throws.
        if (index < 0 || index == list.size()) {
            list.add(value);
        } else {
            list.set(index, value);
        }
    }

    protected final long native_getArrayData(int array, int index) {
        // The array slot must exist and the index must be in range. An unset slot throws rather
        // than reading 0.
        return arrays.get(array).get(index);
    }

    protected final int native_getArrayDataSize(int array) {
        ArrayList<Long> list = arrays.get(array);
        return list != null ? list.size() : 0;
    }

    /** Clears an array slot; returns the number of elements removed. */
    protected final int native_removeArrayData(int array) {
        ArrayList<Long> list = arrays.remove(array);
        return list != null ? list.size() : 0;
    }

    /** Packs the four edges, 16 signed bits each (left, top, right, bottom from the top bits). */
    public static long rectToLong(Rect r) {
        // Each edge is masked to 16 bits so a negative one does not spill into its neighbours.
        // Edges outside -32768..32767 wrap.
        return ((long) (r.left & 0xFFFF) << 48) | ((long) (r.top & 0xFFFF) << 32)
                | ((long) (r.right & 0xFFFF) << 16) | (r.bottom & 0xFFFF);
    }

    public static Rect longToRect(long v) {
        // The short casts restore the sign: a left edge of -1 is stored as 0xFFFF and read back as
        // -1.
        return new Rect((short) (v >> 48), (short) (v >> 32), (short) (v >> 16), (short) v);
    }

    /** Largest centred rectangle of the given aspect that fits inside srcWidth x srcHeight. */
    public static void getClipSrcRect(int srcWidth, int srcHeight, float aspect, Rect out) {
        centredRect(srcWidth, srcHeight, aspect, false, out);
    }

    /** Smallest centred rectangle of the given aspect that covers dstWidth x dstHeight. */
    public static void getClipDstRect(float aspect, int dstWidth, int dstHeight, Rect out) {
        centredRect(dstWidth, dstHeight, aspect, true, out);
    }

    /** A centred rectangle of the given aspect inside width x height, or covering it. */
    private static void centredRect(int width, int height, float aspect, boolean cover, Rect out) {
        int w = width, h = height;
        if (aspect > 0) {
            // Checks whether the area is wider than the aspect. For a fit that narrows the width,
            // and for a cover it grows the height. An aspect of 0 or less keeps the whole area.
            boolean wider = width > height * aspect;
            if (wider != cover) {
                w = Math.round(height * aspect);
            } else {
                h = Math.round(width / aspect);
            }
        }
        // Example: fitting aspect 1 in 1920 x 1080 gives (420, 0, 1500, 1080). Covering gives (0,
        // -420, 1920, 1500), which reaches past the edges.
        out.left = (width - w) / 2;
        out.top = (height - h) / 2;
        out.right = out.left + w;
        out.bottom = out.top + h;
    }

    /** Two ints in one slot, the first in the high word. */
    final void setPair(int slot, int high, int low) {
        // The low int is masked so a negative value does not fill the high word with ones.
        native_setData(slot, ((long) high << 32) | (low & 0xFFFFFFFFL));
    }

    final int getHigh(int slot) {
        // This is an arithmetic shift, so a negative high int comes back negative.
        return (int) (native_getLong(slot) >> 32);
    }

    public void appendFlag(long flag) {
        native_setData(SLOT_FLAGS, native_getLong(SLOT_FLAGS) | flag);
    }

    public void removeFlag(long flag) {
        native_setData(SLOT_FLAGS, native_getLong(SLOT_FLAGS) & ~flag);
    }

    public boolean existsFlag(long flag) {
        // True only when every bit of flag is set, so flag 0 is always true.
        return (native_getLong(SLOT_FLAGS) & flag) == flag;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getSortWeight() {
        return sortWeight;
    }

    public void setSortWeight(int weight) {
        sortWeight = weight;
    }

    public boolean isDefaultSortWeight() {
        return sortWeight == 0;
    }

    public void resetSortWeight() {
        sortWeight = 0;
    }

    /** Full length of the source in ms. */
    public void setIntrinsicDuration(int ms) {
        native_setData(SLOT_INTRINSIC_DURATION, ms);
    }

    public int getIntrinsicDuration() {
        return native_getInteger(SLOT_INTRINSIC_DURATION);
    }

    /** Place on the output timeline in ms, stored as given (negative counts from the end, 0/0 is the default). */
    public void setTimelineRange(int fromMs, int toMs) {
        setPair(SLOT_TIMELINE, fromMs, toMs);
    }

    public int getTimelineFrom() {
        return getHigh(SLOT_TIMELINE);
    }

    public int getTimelineTo() {
        return native_getInteger(SLOT_TIMELINE);
    }

    /** Trim inside the source in ms; an end not after the start means "to the end". */
    public void setTimeRange(int startMs, int endMs) {
        setPair(SLOT_TRIM, startMs, endMs);
    }

    public int getTimeStart() {
        return getHigh(SLOT_TRIM);
    }

    public int getTimeEnd() {
        return native_getInteger(SLOT_TRIM);
    }

    public int getDuration() {
        return getDuration(false);
    }

    /** The trimmed length, within the intrinsic length where that is known. */
    protected int getDuration(boolean rawTimeline) {
        int intrinsic = getIntrinsicDuration();
        int end = getTimeEnd();
        // Example with intrinsic 10000: trim 2000..0 and trim 2000..12000 both give 8000. With
        // intrinsic 0 (unknown), an open end gives 0.
        if (intrinsic > 0 && (end <= getTimeStart() || end > intrinsic)) {
            end = intrinsic;
        }
        return Math.max(0, end - getTimeStart());
    }

    public void setFadeInOut(int fadeInMs, int fadeOutMs) {
        setPair(SLOT_FADE, fadeInMs, fadeOutMs);
    }

    public void setMediaFilePath(String path) {
        native_setData(BYTES_MEDIA_PATH, path != null ? path.getBytes(UTF8) : null);
    }

    public String getMediaFilePath() {
        byte[] path = native_getByteArray(BYTES_MEDIA_PATH);
        return path != null ? new String(path, UTF8) : null;
    }

    public void setWidth(int width) {
        // Width and height share one slot, so each setter rewrites the other with its current
        // value.
        setPair(SLOT_SIZE, width, getHeight());
    }

    public void setHeight(int height) {
        setPair(SLOT_SIZE, getWidth(), height);
    }

    public int getWidth() {
        return getHigh(SLOT_SIZE);
    }

    public int getHeight() {
        return native_getInteger(SLOT_SIZE);
    }

    public void setExternalProperty(int propertyId, long value) {
        // The offset keeps external property ids clear of the class's own slot numbers.
        native_setData(SLOT_EXTERNAL_BASE + propertyId, value);
    }

    public long getExternalProperty(int propertyId) {
        return native_getLong(SLOT_EXTERNAL_BASE + propertyId);
    }

    /** The engine's type code of this object. */
    protected abstract int getMediaObjectType();

    /**
     * Frees the decoded media bytes (slot 0) the object may hold; its settings stay, since the
     * same object may be handed to an editor again. Calling it again does nothing.
     */
    public void recycle() {
        bytes.remove(0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match readFromParcel. The id is not written, so an object read
        // back keeps the id it got at construction.
        dest.writeInt(sortWeight);
        dest.writeMap(values);
        dest.writeMap(bytes);
        dest.writeInt(arrays.size());
        for (Map.Entry<Integer, ArrayList<Long>> e : arrays.entrySet()) {
            dest.writeInt(e.getKey());
            dest.writeList(e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    protected void readFromParcel(Parcel in) {
        sortWeight = in.readInt();
        values = in.readHashMap(null);
        bytes = in.readHashMap(null);
        arrays = new HashMap<>();
        // Reads the count that was written before the array entries.
        for (int n = in.readInt(); n > 0; n--) {
            int key = in.readInt();
            arrays.put(key, in.readArrayList(null));
        }
    }
}
