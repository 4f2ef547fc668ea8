/*
 * Holds one keyframe: a time, an anchor point, a rotation, a rectangle, fade-in and fade-out
 * values and an interpolation mode, set through setters that return this so calls can be chained.
 * It is Parcelable: writeToParcel and the Parcel constructor handle the fields in one shared
 * order, and the interpolation travels as its ordinal, with -1 for null.
 */
package com.rd.vecore.models;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 关键帧初始位置
 */
@SuppressWarnings("unused")
public class AnimationObject implements Parcelable {
    private float atTime;
    private PointF anchorPoint;
    private int rotate;
    private RectF rectPosition;
    private float fadeIn;
    private float fadeOut;
    private AnimationInterpolation animationInterpolation;

    @Override
    public String toString() {
        return "AnimationObject{" +
                "atTime=" + atTime +
                ", anchorPoint=" + anchorPoint +
                ", rotate=" + rotate +
                ", rectPosition=" + rectPosition +
                ", fadeIn=" + fadeIn +
                ", fadeOut=" + fadeOut +
                ", mAnimationInterpolation=" + animationInterpolation +
                '}';
    }

    /**
     * 动画插值方式
     */
    public enum AnimationInterpolation {
        /**
         * 线性
         */
        LINER,
        /**
         * 先加速再减速.
         */
        ACCELERATE_DECELERATE,
        /**
         * 持续加速
         */
        ACCELERATE,
        /**
         * 持续减速
         */
        DECELERATE,
        /**
         * 循环
         */
        CYCLE;

        /**
         * Indexes values() by ordinal, e.g. 2 gives ACCELERATE; anything outside 0 to 4 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static AnimationInterpolation valueOf(int ordinal) {
            return AnimationInterpolation.values()[ordinal];
        }
    }

    public AnimationInterpolation getAnimationInterpolation() {
        return animationInterpolation;
    }

    /**
     * Setters return this, e.g. new AnimationObject().setAtTime(1f).setRotate(90).
     */
    public AnimationObject setAnimationInterpolation(AnimationInterpolation animationInterpolation) {
        this.animationInterpolation = animationInterpolation;
        return this;
    }

    public float getAtTime() {
        return atTime;
    }

    public AnimationObject setAtTime(float atTime) {
        this.atTime = atTime;
        return this;
    }

    public PointF getAnchorPoint() {
        return anchorPoint;
    }

    public AnimationObject setAnchorPoint(PointF anchorPoint) {
        this.anchorPoint = anchorPoint;
        return this;
    }

    public int getRotate() {
        return rotate;
    }

    public AnimationObject setRotate(int rotate) {
        this.rotate = rotate;
        return this;
    }

    public RectF getRectPosition() {
        return rectPosition;
    }

    public AnimationObject setRectPosition(RectF rectPosition) {
        this.rectPosition = rectPosition;
        return this;
    }

    public float getFadeIn() {
        return fadeIn;
    }

    public AnimationObject setFadeIn(float fadeIn) {
        this.fadeIn = fadeIn;
        return this;
    }

    public float getFadeOut() {
        return fadeOut;
    }

    public AnimationObject setFadeOut(float fadeOut) {
        this.fadeOut = fadeOut;
        return this;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.atTime);
        // PointF and RectF are written as parcelables, and null values are allowed; the
        // constructor reads them back with their own class loaders.
        dest.writeParcelable(this.anchorPoint, flags);
        dest.writeInt(this.rotate);
        dest.writeParcelable(this.rectPosition, flags);
        dest.writeFloat(this.fadeIn);
        dest.writeFloat(this.fadeOut);
        // A null interpolation is written as -1; otherwise the ordinal goes out, e.g. DECELERATE
        // is written as 3.
        dest.writeInt(this.animationInterpolation == null ? -1 : this.animationInterpolation.ordinal());
    }

    public AnimationObject() {
    }

    /**
     * Reads must match writeToParcel field for field in the same order; a new field has to be
     * added at the same position in both.
     */
    protected AnimationObject(Parcel in) {
        this.atTime = in.readFloat();
        this.anchorPoint = in.readParcelable(PointF.class.getClassLoader());
        this.rotate = in.readInt();
        this.rectPosition = in.readParcelable(RectF.class.getClassLoader());
        this.fadeIn = in.readFloat();
        this.fadeOut = in.readFloat();
        int tmpAnimationInterpolation = in.readInt();
        // Any value other than -1 indexes values() directly, so reordering the enum constants
        // changes what a parcel decodes to.
        this.animationInterpolation = tmpAnimationInterpolation == -1 ? null : AnimationInterpolation.values()[tmpAnimationInterpolation];
    }

    /**
     * Parcelable needs this static CREATOR to rebuild objects; newArray creates typed arrays of
     * the given size.
     */
    public static final Parcelable.Creator<AnimationObject> CREATOR = new Parcelable.Creator<AnimationObject>() {
        @Override
        public AnimationObject createFromParcel(Parcel source) {
            return new AnimationObject(source);
        }

        @Override
        public AnimationObject[] newArray(int size) {
            return new AnimationObject[size];
        }
    };
}
