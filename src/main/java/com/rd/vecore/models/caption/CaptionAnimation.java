/*
 * Describes how a caption animates: a type from CaptionAnimationType, fade in/out settings, push
 * start and end points, zoom factors, and in and out durations that the animations share. setMove,
 * setZoom and setExpand each overwrite inDuration and outDuration, so whichever runs last sets
 * them. None of these setters changes animationType, which comes only from a constructor or
 * setAnimationType. Points are copied on the way in, a copy constructor clones another instance,
 * and the class is Parcelable with a fixed field order.
 */
package com.rd.vecore.models.caption;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 字幕动画
 *
 */
public final class CaptionAnimation implements Parcelable {
    private boolean fade = true;//是否开启淡入淡出
    private float fadeIn = 0.0f;//字幕淡入时长
    private float fadeOut = 0.0f;//字幕淡出时长
    private PointF pushStartPoint;
    private CaptionAnimationType animationType = CaptionAnimationType.MO_ANIMATION_TYPE_FADE;
    private PointF pushEndPoint;
    private float zoomIn = 1.0f;
    /**
     * Shared by move, zoom and expand, and starts at 0.001 rather than 0.
     */
    private float inDuration = 0.001f;
    private float outDuration = 0.001f;
    private float zoomOut = 1.0f;


    /**
     * 创建CaptionAnimation
     *
     * @param animationType 字幕动画类型
     */
    public CaptionAnimation(CaptionAnimationType animationType) {
        this.animationType = animationType;
    }

    /**
     * Copy create for CaptionAnimation
     *
     * @param captionAnimation obj
     */
    public CaptionAnimation(CaptionAnimation captionAnimation) {
        // A null source leaves every field at its default, including the FADE type.
        if (captionAnimation != null) {
            setFadeInOut(captionAnimation.fade, captionAnimation.fadeIn, captionAnimation.fadeOut);
            animationType = captionAnimation.animationType;
            if (captionAnimation.pushStartPoint != null)
                pushStartPoint = new PointF(captionAnimation.pushStartPoint.x, captionAnimation.pushStartPoint.y);
            if (captionAnimation.pushEndPoint != null)
                pushEndPoint = new PointF(captionAnimation.pushEndPoint.x, captionAnimation.pushEndPoint.y);
            inDuration = captionAnimation.inDuration;
            outDuration = captionAnimation.outDuration;
            zoomIn = captionAnimation.zoomIn;
            zoomOut = captionAnimation.zoomOut;
        }

    }

    /**
     * Reads in the same order writeToParcel writes; the type comes back from its ordinal, with -1
     * meaning null.
     */
    protected CaptionAnimation(Parcel in) {
        fade = in.readByte() != 0;
        fadeIn = in.readFloat();
        fadeOut = in.readFloat();
        int tmpAnimationType = in.readInt();
        // Relies on enum ordinals, so reordering the CaptionAnimationType constants changes the
        // meaning of parcels already written.
        this.animationType = tmpAnimationType == -1 ? null : CaptionAnimationType.values()[tmpAnimationType];
        pushStartPoint = in.readParcelable(PointF.class.getClassLoader());
        pushEndPoint = in.readParcelable(PointF.class.getClassLoader());
        zoomIn = in.readFloat();
        inDuration = in.readFloat();
        outDuration = in.readFloat();
        zoomOut = in.readFloat();
    }

    /**
     * 获取字幕淡入
     *
     * @return .
     */
    public float getFadeIn() {
        return fadeIn;
    }

    /**
     * 获取字幕淡出
     *
     * @return .
     */
    public float getFadeOut() {
        return fadeOut;
    }


    /**
     * 移动动画
     *
     * @param pushStart  开始位置
     * @param inDuration 进入持续时间
     * @param pushEnd    结束位置
     * @param outDuration 退出持续时间
     */
    public void setMove(PointF pushStart, float inDuration, PointF pushEnd, float outDuration) {
        // A null point leaves any earlier point in place instead of clearing it.
        if (pushStart != null)
            pushStartPoint = new PointF(pushStart.x, pushStart.y);
        this.inDuration = inDuration;
        if (pushEnd != null)
            pushEndPoint = new PointF(pushEnd.x, pushEnd.y);
        this.outDuration = outDuration;
    }

    /**
     * 设置缩放
     *
     * @param zoomIn      开始缩放（范围0.01-3）
     * @param inDuration  进入持续时间
     * @param zoomOut    结束缩放（范围0.01-3）
     * @param outDuration 退出持续时间
     */
    public void setZoom(float zoomIn, float inDuration, float zoomOut, float outDuration) {
        // Both factors are clamped to [0.01, 3], e.g. 5 becomes 3 and 0 becomes 0.01; the
        // durations are stored as given.
        this.zoomIn = Math.min(3, Math.max(0.01f, zoomIn));
        this.zoomOut = Math.min(3, Math.max(0.01f, zoomOut));
        this.inDuration = inDuration;
        this.outDuration = outDuration;
    }

    /**
     * 设置字幕淡入淡出
     *
     * @param enable 是否启用
     * @param in     字幕淡入时长
     * @param out 字幕淡出时长
     */
    public void setFadeInOut(boolean enable, float in, float out) {
        this.fade = enable;
        // Fade durations are stored as given, even when enable is false.
        fadeIn = in;
        fadeOut = out;
    }

    /**
     * 设置扩大
     * @param inDuration 进入持续时间，不小于0
     * @param outDuration 退出持续时间，不小于0
     */
    public void setExpand(float inDuration, float outDuration) {
        // Only this setter clamps durations, raising negative values to 0.
        this.inDuration = Math.max(0, inDuration);
        this.outDuration = Math.max(0, outDuration);
    }


    /**
     * 是否字幕淡入淡出
     *
     * @return true ：开启 false：关闭
     */
    public boolean isFade() {
        return fade;
    }

    /**
     * 获取推入开始点
     *
     * @return null 没有设置
     */
    public PointF getPushStartPointF() {
        return pushStartPoint;
    }

    /**
     * 获取推出结束点
     *
     * @return null 没有设置
     */
    public PointF getPushEndPointF() {
        return pushEndPoint;
    }

    public CaptionAnimationType getAnimationType() {
        return animationType;
    }

    public void setAnimationType(CaptionAnimationType animationType) {
        this.animationType = animationType;
    }

    public float getZoomIn() {
        return zoomIn;
    }

    public float getZoomOut() {
        return zoomOut;
    }

    public float getInDuration() {
        return inDuration;
    }

    public float getOutDuration() {
        return outDuration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is written as one byte, and any nonzero value reads back as true.
        dest.writeByte(this.fade ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.fadeIn);
        dest.writeFloat(this.fadeOut);
        // A null type is written as -1 so the reader can restore null.
        dest.writeInt(this.animationType == null ? -1 : this.animationType.ordinal());
        // writeParcelable accepts null points, and the reader gets them back as null.
        dest.writeParcelable(this.pushStartPoint, flags);
        dest.writeParcelable(this.pushEndPoint, flags);
        dest.writeFloat(this.zoomIn);
        dest.writeFloat(this.inDuration);
        dest.writeFloat(this.outDuration);
        dest.writeFloat(this.zoomOut);
    }

    public static final Creator<CaptionAnimation> CREATOR = new Creator<CaptionAnimation>() {
        @Override
        public CaptionAnimation createFromParcel(Parcel in) {
            return new CaptionAnimation(in);
        }

        @Override
        public CaptionAnimation[] newArray(int size) {
            return new CaptionAnimation[size];
        }
    };


    public enum CaptionAnimationType {
        MO_ANIMATION_TYPE_MOVE, MO_ANIMATION_TYPE_ZOOM, MO_ANIMATION_TYPE_EXPAND, MO_ANIMATION_TYPE_FADE
    }
}
