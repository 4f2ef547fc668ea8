/*
 * Holds the settings of one music clip. These are its file path, a trim range on the clip's own
 * time axis, a timeline range, a volume of 0 to 100, speed, fades, a filter, and a length read
 * once when the object is built. Volume, fade and filter setters store the value and also push it
 * to the AudioObject if one was attached through setAudioObject. The other setters only store the
 * value. writeToParcel and the Parcel constructor must list the fields in the same order, because
 * the parcel is read back by position.
 */
package com.rd.vecore;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.vecore.models.MusicFilterType;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;

/**
 * <h3>配置音乐项信息。</h3>
 * <p/>
 * 音乐信息包含，音乐路径、音量、倍速、剪切时间等
 * 注意：剪切时间是相对于音乐本身的时间轴（也叫source时间轴）.
 */
public class Music implements Parcelable {
    /**
     * 音乐path
     */
    private String musicPath;

    /**
     * 剪切开始时间
     */
    private float trimStart = 0f;
    /**
     * 剪切结束时间
     */
    private float trimEnd = 0.0f;
    /**
     * EDL开始时间
     */
    private float timelineStart = 0f;
    /**
     * EDL结束时间
     */
    private float timelineEnd = 0.0f;
    /**
     * 相对于音乐本身的音量
     * 0 ~ 100
     */
    private int mixFactor = 100;

    /**
     * Speed is only stored here and is never forwarded to the AudioObject.
     */
    private float speed = 0.0f;

    private float fadeIn = 0f;
    private float fadeOut = 0f;
    private float intrinsicDuration = 0.0f;
    private MusicFilterType musicFilter = MusicFilterType.MUSIC_FILTER_NORMAL;
    private AudioObject audioObject;

    protected Music(Parcel in) {
        musicPath = in.readString();
        trimStart = in.readFloat();
        trimEnd = in.readFloat();
        timelineStart = in.readFloat();
        timelineEnd = in.readFloat();
        mixFactor = in.readInt();
        speed = in.readFloat();
        fadeIn = in.readFloat();
        fadeOut = in.readFloat();
        intrinsicDuration = in.readFloat();
        int filterOrdinal = in.readInt();
        // The value -1 stands for a null filter, matching writeToParcel. Any other value indexes
        // values(), so reordering MusicFilterType changes what old parcels decode to.
        musicFilter = filterOrdinal == -1 ? null : MusicFilterType.values()[filterOrdinal];
        // The attached AudioObject travels with the parcel and is rebuilt with its own class
        // loader.
        audioObject = in.readParcelable(AudioObject.class.getClassLoader());
    }

    Music(String path) {
        // The probed length is divided by 1000 so it is in the seconds used by trim times. For
        // example, 185000 becomes 185.0.
        intrinsicDuration = EnhanceVideoEditor.getMediaInfo(path, null, null) / 1000f;
        musicPath = path;
    }

    void setAudioObject(AudioObject audioObject) {
        this.audioObject = audioObject;
    }

    float getFadeIn() {
        return fadeIn;
    }

    float getFadeOut() {
        return fadeOut;
    }

    public MusicFilterType getMusicFilter() {
        return musicFilter;
    }

    public Music setMusicFilter(MusicFilterType musicFilter) {
        // Null is normalised to MUSIC_FILTER_NORMAL, so after this setter the getter does not
        // return null. A null filter can still come from a parcel.
        this.musicFilter = musicFilter == null ? MusicFilterType.MUSIC_FILTER_NORMAL : musicFilter;
        if (audioObject != null) {
            // The engine takes the filter as its ordinal number.
            audioObject.setAudioFilterType(this.musicFilter.ordinal());
        }
        return this;
    }

    /**
     * 设置剪切范围
     *
     * @param start 开始
     * @param end   结束
     */
    public void setTimeRange(float start, float end) {
        trimStart = start;
        trimEnd = end;
    }

    /**
     * 起始时间 (单位:秒)
     *
     * @return
     */
    public float getTrimStart() {
        return trimStart;
    }

    /**
     * 结束时间(单位:秒)
     *
     * @return
     */
    public float getTrimEnd() {
        return trimEnd;
    }

    /**
     * 设置音量(0-100)
     *
     * @param volume
     */
    public void setMixFactor(int volume) {
        mixFactor = volume;
        if (audioObject != null) {
            audioObject.setMixFactor(volume);
        }
    }

    /**
     * 返回音量(0-100)
     *
     * @return
     */
    public int getMixFactor() {
        // Once an AudioObject is attached, its value takes precedence over the locally stored
        // mixFactor.
        if (audioObject != null) {
            return audioObject.getMixFactor();
        }
        return mixFactor;
    }

    /**
     * 设置时间轴范围
     */
    public void setTimelineRange(float s, float e) {
        timelineStart = s;
        timelineEnd = e;
    }

    /**
     * 返回时间轴结束时间
     *
     * @return
     */
    public float getTimelineEnd() {
        return timelineEnd;
    }

    /**
     * 返回时间轴开始时间
     *
     * @return
     */
    public float getTimelineStart() {
        return timelineStart;
    }

    /**
     * 返回音乐本地Path
     *
     * @return
     */
    public String getMusicPath() {
        return musicPath;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * 淡入淡出。
     * 若已关联音频对象，设置该属性会立即生效。
     *
     * @param s 淡入
     * @param e 淡出
     */
    public void setFadeInOut(float s, float e) {
        fadeIn = s;
        fadeOut = e;
        if (this.audioObject != null) {
            // Seconds become whole milliseconds for the engine. For example, 1.5 and 0.25 give
            // 1500 and 250, and fractions below 1 ms are dropped.
            audioObject.setFadeInOut((int) (s * 1000), (int) (e * 1000));
        }
    }

    /**
     * 返回音乐时长。若未设置剪切时间，返回音乐本身的时长。
     *
     * @return
     */
    public float getDuration() {
        // The trim is used only when it is a real forward range. For example, trim 2..5 gives 3.
        // The default 0..0, or a reversed range, falls back to intrinsicDuration.
        if (trimStart < trimEnd && trimEnd > 0) {
            return trimEnd - trimStart;
        }
        return intrinsicDuration;
    }

    /**
     * 音乐本身的时间轴
     *
     * @return
     */
    public float getIntrinsicDuration() {
        return intrinsicDuration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(musicPath);
        dest.writeFloat(trimStart);
        dest.writeFloat(trimEnd);
        dest.writeFloat(timelineStart);
        dest.writeFloat(timelineEnd);
        dest.writeInt(mixFactor);
        dest.writeFloat(speed);
        dest.writeFloat(fadeIn);
        dest.writeFloat(fadeOut);
        dest.writeFloat(intrinsicDuration);
        dest.writeInt(this.musicFilter == null ? -1 : this.musicFilter.ordinal());
        // The flags are passed on unchanged. A null audioObject is written so that readParcelable
        // can return null.
        dest.writeParcelable(this.audioObject, flags);
    }

    public static final Parcelable.Creator<Music> CREATOR = new Parcelable.Creator<Music>() {
        @Override
        public Music createFromParcel(Parcel in) {
            return new Music(in);
        }

        @Override
        public Music[] newArray(int size) {
            return new Music[size];
        }
    };
}
