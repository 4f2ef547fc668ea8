/*
 * Holds one subtitle image as the editor places it: file path, image size, a reference video size,
 * a target timeline range in seconds, the rectangle to show it in, fade times and an optional
 * CaptionAnimation. Setters return this so calls can be chained. The copy constructor and the
 * Parcel pair let the object be duplicated or passed between components. The Parcel pair neither
 * writes nor reads the tag, so it is null after unparceling.
 */
package com.rd.vecore.models;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.vecore.models.caption.CaptionAnimation;

/**
 * 字幕对象
 */
public class SubtitleObject implements Parcelable {
    private String path;
    /**
     * The reference video size comes from the five-argument constructor and is 0 by 0 when the
     * three-argument one is used.
     */
    private int videoWidth, videoHeight;
    private int width, height;
    private float timelineStart, timelineEnd; // target timeline
    /**
     * Holds the instance passed to setShowRectangle and is null until that is called.
     */
    private RectF showRectF;// 字幕会显示的区域
    private CaptionAnimation captionAnimation;
    private float fadeInTime = 0, fadeOutTime = 0;
    private Object tag = null;

    /**
     * 构造函数
     *
     * @param path   字幕文件路径
     * @param width  字幕图的宽(字幕区域的宽)。
     * @param height 字幕图的高(字幕区域的高)。
     */
    public SubtitleObject(String path, int width, int height) {
        // Delegates with the reference video size left at 0 by 0.
        this(path, width, height, 0, 0);
    }

    public SubtitleObject(String path, int width, int height, int reWidth, int reHeight) {
        this.path = path;
        this.width = width;
        this.height = height;
        videoWidth = reWidth;
        videoHeight = reHeight;
    }

    /**
     * 构造函数
     */
    protected SubtitleObject(Parcel in) {
        // Field order here differs from the declaration order but must stay identical to
        // writeToParcel.
        path = in.readString();
        width = in.readInt();
        height = in.readInt();
        timelineStart = in.readFloat();
        timelineEnd = in.readFloat();
        showRectF = in.readParcelable(RectF.class.getClassLoader());
        fadeInTime = in.readFloat();
        fadeOutTime = in.readFloat();
        videoWidth = in.readInt();
        videoHeight = in.readInt();
        captionAnimation = in.readParcelable(CaptionAnimation.class.getClassLoader());
    }

    /**
     * 构造函数
     */
    public SubtitleObject(SubtitleObject obj) {
        // A shallow copy: the show rectangle, caption animation and tag are the same objects as in
        // the source, so editing the rectangle in place changes both.
        path = obj.getPath();
        width = obj.getWidth();
        height = obj.getHeight();
        timelineStart = obj.getTimelineStart();
        timelineEnd = obj.getTimelineEnd();
        showRectF = obj.getShowRectF();
        fadeInTime = obj.getFadeInTime();
        fadeOutTime = obj.getFadeOutTime();
        videoWidth = obj.getVideoWidth();
        videoHeight = obj.getVideoHeight();
        captionAnimation = obj.getCaptionAnimation();
        setTag(obj.getTag());
    }


    public void setTag(Object obj) {
        tag = obj;
    }

    public Object getTag() {
        return tag;
    }


    /**
     * 获取视频高度
     *
     * @return videoHeight
     */
    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * Seconds, stored as given with no order check.
     */
    public SubtitleObject setTimelineRange(float from, float to) {
        timelineStart = from;
        timelineEnd = to;
        return this;
    }


    /**
     * 在指定的绝对位置和大小显示字幕。
     *
     * @param showRect
     * @return
     */
    public SubtitleObject setShowRectangle(RectF showRect) {
        // Keeps the caller's instance rather than a copy.
        showRectF = showRect;
        return this;
    }

    /**
     * 设置字幕的入点与出点。例如传入fadein=1.5f，则0-1.5s为淡入的过程，
     *
     * @param fadein  淡入时间(s)
     * @param fadeout 淡出时间(s)
     * @return SubtitleObject
     */
    public SubtitleObject setFadeInOut(float fadein, float fadeout) {
        // Stored without any check against the timeline range.
        this.fadeInTime = fadein;
        this.fadeOutTime = fadeout;
        return this;
    }


    public SubtitleObject setCaptionAnimation(CaptionAnimation captionAnimation) {
        this.captionAnimation = captionAnimation;
        return this;
    }

    /**
     * 获取字幕图的路径
     *
     * @return 图片路径
     */
    public String getPath() {
        return path;
    }

    /**
     * 获取字幕固有宽度
     *
     * @return width
     */
    public int getWidth() {
        return width;
    }

    /**
     * 获取字幕固有高度
     *
     * @return height
     */
    public int getHeight() {
        return height;
    }

    /**
     * 获取在时间轴上开始时间点，单位/秒
     */
    public float getTimelineStart() {
        return timelineStart;
    }

    /**
     * 获取在时间轴上的结束点，单位/秒
     */
    public float getTimelineEnd() {
        return timelineEnd;
    }

    /**
     * 获取字幕显示的区域
     *
     * @return RectF
     */
    public RectF getShowRectF() {
        return showRectF;
    }

    /**
     * 获取字幕起始点淡入时间
     *
     * @return float
     */
    public float getFadeInTime() {
        return fadeInTime;
    }

    /**
     * 获取字幕结束点淡出时间
     *
     * @return float
     */

    public float getFadeOutTime() {
        return fadeOutTime;
    }

    public CaptionAnimation getCaptionAnimation() {
        return captionAnimation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order mirrors the Parcel constructor field for field.
        dest.writeString(path);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeFloat(timelineStart);
        dest.writeFloat(timelineEnd);
        dest.writeParcelable(showRectF, flags);
        dest.writeFloat(fadeInTime);
        dest.writeFloat(fadeOutTime);
        dest.writeInt(videoWidth);
        dest.writeInt(videoHeight);
        // Written last, so it must also be read last. A null animation is written and read back as
        // null.
        dest.writeParcelable(captionAnimation, flags);
    }

    public static final Creator<SubtitleObject> CREATOR = new Creator<SubtitleObject>() {
        @Override
        public SubtitleObject createFromParcel(Parcel in) {
            return new SubtitleObject(in);
        }

        @Override
        public SubtitleObject[] newArray(int size) {
            return new SubtitleObject[size];
        }
    };
}
