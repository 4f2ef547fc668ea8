/*
 * Extends the image model for video clips, adding audio settings, playback speed, repeat,
 * preloading and software-decode flags, and a timed list of clip rectangles. Audio type lives in
 * the upper 32 bits of slot 20, and audio filter type in the upper 32 bits of slot 4, whose lower
 * half ImageObject uses for the current filter type. Clip points sit in two parallel native
 * arrays, 0 for packed rectangles and 1 for times, which addClipTime, getClipTime and the parcel
 * methods index together. The zoom animation setter, layout-mode re-evaluation and byte sources
 * are turned into no-ops.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class VideoObject extends ImageObject {

    public static final Creator<VideoObject> CREATOR = new Creator<VideoObject>() {
        @Override
        public VideoObject createFromParcel(Parcel in) {
            VideoObject mo = new VideoObject();
            mo.readFromParcel(in);
            return mo;
        }

        @Override
        public VideoObject[] newArray(int size) {
            return new VideoObject[size];
        }
    };
    /**
     * Kept only in this Java field, so the parcel methods and the copy constructor carry it
     * explicitly.
     */
    private boolean hasAudio;

    /**
     * Used only by CREATOR before readFromParcel fills the object; the implicit ImageObject() call
     * still applies its defaults.
     */
    private VideoObject() {

    }

    public VideoObject(final int duration, final int width, final int height) {
        // The implicit ImageObject() call has already set layout mode 2, which is replaced with 1
        // below; mix factor 100 and audio type 0 are the starting values.
        setIntrinsicDuration(duration);
        setWidth(width);// 设置已解码出的宽高
        setHeight(height);
        setMixFactor(100);
        setLayoutMode(1);
        setAudioType(0);
    }

    public VideoObject(final String videoPath, final int duration,final int width, final int height, boolean hasAudio) {
        this(duration, width, height);
        setMediaFilePath(videoPath);
        setHasAudio(hasAudio);
    }

    public VideoObject(VideoObject src) {
        super(src);
        hasAudio = src.hasAudio;
    }

    /**
     * Final no-op, so this method can never give a video the image zoom animation.
     */
    @Override
    final public void setDefaultZoomAnimation(final boolean isZoomout) {
        // not support.
    }

    @Override
    protected void ensureLayoutMode() {
        // not support.
    }

    /**
     * 音频效果, 取值范围[0,2]
     */
    public boolean setAudioType(final int type) {
        // Keeps the low 32 bits of slot 20 and puts the type in the upper 32: type 2 over a low
        // word of 5 stores 0x0000000200000005. An out-of-range type returns false and changes
        // nothing.
        if (type >= 0 && type <= 2) {
            native_setData(20, (native_getLong(20) & 0xffffffffL) | ((long) type << 32));
            return true;
        }
        return false;
    }

    public int getAudioType() {

        return (int) (native_getLong(20) >> 32);
    }

    public void setAudioMute(final boolean isMute) {
        if (isMute) {
            appendFlag(8L);
        } else {
            removeFlag(8L);
        }
    }

    /**
     * Divides the duration by the speed unless ignoreSpeed is set.
     */
    @Override
    protected int getDuration(boolean ignoreSpeed) {
        // A speed of 0 returns the unscaled duration. Example: 10000 ms at speed 2.0 reports 5000
        // ms; at 0.5 it reports 20000 ms.
        if (!ignoreSpeed && getSpeed() != 0)
            return (int) (super.getDuration(ignoreSpeed) / getSpeed());
        return super.getDuration(ignoreSpeed);
    }

    public boolean isAudioMute() {
        return existsFlag(8L);
    }

    @Override
    protected int getMediaObjectType() {
        // Sets the id as a side effect like ImageObject, but returns 1 for video instead of 0.
        setId(hashCode());
        return 1;
    }

    public int getAudioFilterType() {
        // Arithmetic shift, so a negative type stored by setAudioFilterType reads back negative.
        return (int) (native_getLong(4) >> 32);
    }

    public void setAudioFilterType(int type) {
        // Leaves intact the low 32 bits, where ImageObject.addFilterType records the current
        // filter type.
        native_setData(4, (native_getLong(4) & 0xffffffffL) | ((long) type << 32));
    }

    public int getMixFactor() {
        return native_getInteger(18);
    }

    public void setMixFactor(int mixFactor) {
        native_setData(18, mixFactor);
    }

    @Override
    public void setAngle(int angle) {
        super.setAngle(angle);
    }

    @Override
    protected Rect getValidClipRectangleStart() {
        Rect startClip = getClipRectangleStart();
        // With no start rectangle set, the first timed clip rectangle is rounded into the returned
        // Rect; with no clips the empty rect is returned.
        if (startClip.isEmpty() && getClipListSize() > 0) {
            getClipTime(0).rectClip.round(startClip);
        }
        return startClip;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // After ImageObject's data this writes one byte for hasAudio, the clip count, then a
        // rectangle long and a time long per clip; readFromParcel reads in exactly this order.
        int listSize = getClipListSize();
        dest.writeByte((byte) (hasAudio ? 1 : 0)); //if byte 0 means false, byte 1 means true
        dest.writeInt(listSize);
        for (int i = 0; i < listSize; ++i) {
            dest.writeLong(native_getArrayData(0, i));
            dest.writeLong(native_getArrayData(1, i));
        }
    }

    public VideoObject setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
        return this;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    @Override
    public MediaObject clone() {
        return new VideoObject(this);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        hasAudio = in.readByte() == 1;
        int listSize = in.readInt();
        // Each pair is appended to arrays 0 and 1 in turn, so index i of both arrays stays paired.
        for (int i = 0; i < listSize; ++i) {
            native_setArrayData(0, -1, in.readLong());
            native_setArrayData(1, -1, in.readLong());
        }
    }

    /**
     * Adds a clip rectangle together with its time.
     */
    public void addClipTime(Rect r, int timeMs) {
        // Arrays 0 and 1 grow together so index i of each holds the same clip point; r is packed
        // into one long by rectToLong.
        native_setArrayData(0, -1, rectToLong(r));
        native_setArrayData(1, -1, timeMs);
    }

    public int getClipListSize() {
        return native_getArrayDataSize(0);
    }

    public ClipPoint getClipTime(int index) {
        final Rect r = longToRect(native_getArrayData(0, index));
        return new ClipPoint(new RectF(r),
                (int) native_getArrayData(1, index));
    }

    public boolean removeAllClipTimeList() {
        // Both arrays are cleared even if the first removal fails, because the second call is
        // evaluated before the && test; the result is true only when both succeed.
        boolean removed = native_removeArrayData(0) >= 0;
        removed = native_removeArrayData(1) >= 0 && removed;
        return removed;
    }

    public boolean setSpeed(float speed) {
        // Speed is stored in slot 19 as a truncated integer percentage: 1.5 becomes 150, and 0.333
        // becomes 33 and reads back as 0.33. A rejected speed leaves the stored value unchanged.
        if (speed >= 0.2 && speed <= 5.0) {//speed变数大小边界为0.2--5.0
            native_setData(19, (int) (speed * 100f));
            return true;
        } else {
            return false;
        }
    }

    public float getSpeed() {
        return native_getInteger(19) / 100f;
    }

    /**
     * Final no-op, so raw bytes can never replace a video's source.
     */
    @Override
    public final void setMediaSourceBytes(byte[] data, int width, int height) {
        // not support.
    }

    @Override
    public String toString() {
        // Uses the default locale, so the speed's decimal separator depends on the device
        // settings.
        return String.format(Locale.getDefault(), "%s,speed(%.3f),factor(%d)", super.toString(), getSpeed(), getMixFactor());
    }

    public boolean repeatEnabled() {
        // Flag value 16L in the shared flag set; mute uses 8L, force-software 32L and preloading
        // 64L, all distinct from ImageObject's 1L filter-disable flag.
        return existsFlag(16L);
    }

    public void enableRepeat(boolean enable) {
        if (enable) {
            appendFlag(16L);
        } else {
            removeFlag(16L);
        }
    }

    public void enablePreloading(boolean isEnable) {
        if (isEnable) {
            appendFlag(64L);
        } else {
            removeFlag(64L);
        }
    }

    public boolean preloadingEnabled() {
        return existsFlag(64L);
    }

    public void enableForceSW(boolean isEnable) {
        if (isEnable) {
            appendFlag(32L);
        } else {
            removeFlag(32L);
        }
    }

    public boolean forceSWEnabled() {
        return existsFlag(32L);
    }

    /**
     * Pair with final fields of a clip rectangle and its time in ms, as built by getClipTime from
     * arrays 0 and 1.
     */
    public static class ClipPoint implements Parcelable {
        public static final Creator<ClipPoint> CREATOR = new Creator<ClipPoint>() {
            @Override
            public ClipPoint createFromParcel(Parcel source) {
                return new ClipPoint(source);
            }

            @Override
            public ClipPoint[] newArray(int size) {
                return new ClipPoint[size];
            }
        };
        public final RectF rectClip;
        public final int clipTime;

        public ClipPoint(RectF rectClip, int clipTime) {
            super();
            this.rectClip = rectClip;
            this.clipTime = clipTime;
        }

        protected ClipPoint(Parcel in) {
            this.rectClip = in.readParcelable(Rect.class.getClassLoader());
            this.clipTime = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(rectClip, flags);
            dest.writeInt(clipTime);
        }
    }

}
