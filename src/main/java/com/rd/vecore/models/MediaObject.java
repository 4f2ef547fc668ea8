/*
 * Describes one video or image clip for editing. The constructor asks the engine's
 * EnhanceVideoEditor to probe the file, copies out its id, type, size, intrinsic duration and
 * built-in rotation, and then releases the probe object. Callers then set trim, speed, timeline
 * range, rotation, flip, display and clip rectangles and filters, mostly through setters that
 * return this. Filter and mix-factor changes go at once to any engine ImageObjects attached by the
 * bind methods; otherwise they are only stored. The object passes between components as a
 * Parcelable, and clone builds a copy with no engine objects bound.
 */
package com.rd.vecore.models;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.rd.vecore.RdVECore;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AspectMediaObject;
import com.rd.xpk.editor.modal.ImageObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 表示一个多媒体实体对象
 *
 */
public class MediaObject implements Parcelable, VisualFilterInterface, AspectMediaObject {
    private MediaType mediaType;
    private String mediaPath;
    private int mediaId;
    private boolean audioMute;
    private boolean hasAudio;

    /**
     * Only stored, copied by clone and parceled; no method in this class reads it.
     */
    private boolean independentMixFactor;// xpk 单独混合因子
    /**
     * Engine objects bound by the bind methods. applyFilters and setMixFactor push changes to the
     * single bound object and to every non-null entry of this list. Neither field is parceled or
     * cloned, so a copy starts unbound.
     */
    private List<ImageObject> imageObjectList;
    private ImageObject imageObject;
    /**
     * setMixFactor stores any int; the 1-100 range in its doc is not checked.
     */
    private int mixFactor = 50;
    // 时间关系
    private float trimStart, trimEnd; // 裁剪时间，单位秒
    /**
     * Placement on the preview timeline in seconds, set together by setTimelineRange; both stay 0
     * until set.
     */
    private float timelineFrom = 0;
    private float timelineTo = 0;
    /**
     * Divisor in getDuration, so a speed of 2 halves the reported duration.
     */
    private float speed = 1;
    // 空间关系

    private AspectRatioFitMode aspectRatioFitMode; // 适应模式
    private List<VisualFilterConfig> filterList; // 滤镜配置
    private List<AnimationObject> animationList;

    /**
     * User rotation in degrees. setAngle reduces it with Java's remainder, which keeps the sign,
     * so it lies in -359..359.
     */
    private int angle = 0;
    /**
     * Rotation the engine reports for an image file at construction; it stays 0 for video.
     * getAngleInternal adds it, and getWidth and getHeight swap on it.
     */
    private int angleOffset = 0;
    private FlipType flipType = FlipType.FLIP_TYPE_NONE; // 水平垂直是否翻转
    private RectF showRectF = new RectF(); // 显示区域0-1
    private RectF clipRectF = new RectF(); // 图像裁剪逻辑，值都为0-1的float值。

    /**
     * Stored as the file reports them, before any swap for angleOffset; getWidthInternal and
     * getHeightInternal return them unchanged.
     */
    private int intrinsicWidth; // 固有宽
    private int intrinsicHeight; // 固有高
    private float intrinsicDuration = 0; // 固有时长，单位秒
    private String grayMediaFilePath = null;// 指定的灰度图片路径
    private int minGrayValue;
    private int maxGrayValue;
    /**
     * Per-object flag; isForceSWDecoder also checks the global RdVECore setting.
     */
    private boolean forceSWDecoder = false;
    /**
     * Arbitrary caller data. Only a Parcelable tag survives parceling; clone shares the same
     * reference.
     */
    private Object tag = null;
    private final String logTag = "MediaObject";

    // 供 clone() 使用
    private MediaObject() {
    }

    /**
     * Creates a MediaObject instance for the
     * specified video file path or image file path.
     *
     * @param context Application context
     * @param path    Video file path or image file path.
     * @throws InvalidArgumentException
     */
    public MediaObject(Context context, String path)
            throws InvalidArgumentException {
        // Context is null when called from the one-argument constructor. A null result means the
        // engine could not open the path as media.
        com.rd.xpk.editor.modal.MediaObject mMediaObject = EnhanceVideoEditor.createMediaObject(context, path);
        try {
            if (mMediaObject == null) {
                throw new InvalidArgumentException(path + " is not image or video");
            }
            mediaId = mMediaObject.getId();
            // The engine value is divided by 1000 to give seconds, so 15000 becomes 15.0. The trim
            // range then covers the whole clip.
            intrinsicDuration = mMediaObject.getIntrinsicDuration() / 1000.0F;
            trimStart = 0;
            trimEnd = intrinsicDuration;

            // A video result records whether it carries audio, and an image result records its
            // built-in rotation into angleOffset. Any other result type is rejected.
            if (mMediaObject instanceof com.rd.xpk.editor.modal.VideoObject) {
                mediaType = MediaType.MEDIA_VIDEO_TYPE;
                hasAudio = ((com.rd.xpk.editor.modal.VideoObject) mMediaObject).isHasAudio();
            } else if (mMediaObject instanceof com.rd.xpk.editor.modal.ImageObject) {
                mediaType = MediaType.MEDIA_IMAGE_TYPE;
                angleOffset = ((com.rd.xpk.editor.modal.ImageObject) mMediaObject).getAngle();
            } else
                throw new InvalidArgumentException(path + " is not image or video");

            // Reached for both video and image results; the size is read through the ImageObject
            // type.
            intrinsicWidth = ((com.rd.xpk.editor.modal.ImageObject) mMediaObject).getIntrinsicWidth();
            intrinsicHeight = ((com.rd.xpk.editor.modal.ImageObject) mMediaObject).getIntrinsicHeight();
        } finally {
            // The probe object is recycled whether or not an exception was thrown, so this class
            // keeps only copied values and never holds the engine object.
            if (mMediaObject != null)
                mMediaObject.recycle();
        }
        // Assigned only after probing succeeded.
        mediaPath = path;
    }

    /**
     * Creates a MediaObject instance for the
     * specified video file path or image file path.
     *
     * @param path Video file path or image file path.
     * @throws InvalidArgumentException
     */
    public MediaObject(String path) throws InvalidArgumentException {
        this(null, path);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must go at the same
     * position in both. Enums arrive as ordinals, with -1 for null, so reordering enum constants
     * changes the meaning of data that was already parceled.
     */
    protected MediaObject(Parcel in) {
        mediaPath = in.readString();
        trimStart = in.readFloat();
        trimEnd = in.readFloat();
        hasAudio = in.readByte() != 0;
        mixFactor = in.readInt();
        speed = in.readFloat();
        int tmpAspectRatioFitMode = in.readInt();
        aspectRatioFitMode = tmpAspectRatioFitMode == -1 ? null : AspectRatioFitMode.values()[tmpAspectRatioFitMode];
        angle = in.readInt();
        angleOffset = in.readInt();
        int tmpFlipType = in.readInt();
        flipType = tmpFlipType == -1 ? null : FlipType.values()[tmpFlipType];
        showRectF = in.readParcelable(RectF.class.getClassLoader());
        clipRectF = in.readParcelable(RectF.class.getClassLoader());
        intrinsicWidth = in.readInt();
        intrinsicHeight = in.readInt();
        int tmpMediaType = in.readInt();
        mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
        audioMute = in.readByte() != 0;
        mediaId = in.readInt();
        intrinsicDuration = in.readFloat();
        grayMediaFilePath = in.readString();
        minGrayValue = in.readInt();
        maxGrayValue = in.readInt();
        // Null when the tag was not Parcelable.
        tag = in.readParcelable(getClass().getClassLoader());
        timelineFrom = in.readFloat();
        timelineTo = in.readFloat();
        // createTypedArrayList gives null back when a null list was written, so both lists can
        // still be null after unparceling.
        filterList = in.createTypedArrayList(VisualFilterConfig.CREATOR);
        animationList = in.createTypedArrayList(AnimationObject.CREATOR);
        forceSWDecoder = in.readByte() != 0;
        independentMixFactor = in.readByte() != 0;
    }

    public List<AnimationObject> getAnimationList() {
        return animationList;
    }

    /**
     * Keeps its own list instance and copies the given entries into it, so later changes to the
     * caller's list do not reach this object; the entries themselves are shared. A null argument
     * leaves an empty list.
     */
    public MediaObject setAnimationList(List<AnimationObject> animationList) {
        if (this.animationList == null) {
            this.animationList = new ArrayList<>();
        } else {
            this.animationList.clear();
        }
        if (animationList != null) {
            this.animationList.addAll(animationList);
        }
        return this;
    }

    /**
     * 获取滤镜的id和相应的参数信息.
     *
     * @return
     */
    public List<VisualFilterConfig> getFilterList() {
        // Returns the live list, which is null until a filter is first set.
        return filterList;
    }

    /**
     * Binds the engine object that receives filter and mix-factor updates. Stored filters are not
     * sent here; they reach it at the next change call.
     */
    public void bindImageObjectInternal(ImageObject imageobj) {
        imageObject = imageobj;

    }

    /**
     * Replaces all list bindings with the caller's list instance, which is kept, not copied.
     */
    public void bindImageObjectListInternal(List<ImageObject> imageObjects) {
        imageObjectList = imageObjects;
    }

    /**
     * Creates the list on first use and, unlike bindImageObjectListInternal, keeps earlier
     * bindings.
     */
    public void addbindImageObjectInternal(ImageObject imageobj) {
        if (imageObjectList == null)
            imageObjectList = new ArrayList<>();
        imageObjectList.add(imageobj);
    }

    @Override
    public void changeFilterList(List<VisualFilterConfig> configList)
            throws InvalidArgumentException {
        // Replaces all stored filters with the given ones, in order. A null list clears them, and
        // applyFilters then sends nothing.
        if (filterList == null)
            filterList = new ArrayList<>();
        else
            filterList.clear();
        for (int i = 0; configList != null && i < configList.size(); i++) {
            filterList.add(configList.get(i));
        }
        applyFilters();
    }

    @Override
    public void changeFilter(int filterID, float... params)
            throws InvalidArgumentException {

        // Each changeFilter overload drops every earlier filter and keeps only this one.
        if (filterList == null) {
            filterList = new ArrayList<>();
        } else {
            filterList.clear();
        }

        filterList.add(new VisualFilterConfig(filterID, params));
        applyFilters();
    }

    @Override
    public void changeFilter(VisualFilterConfig config) throws InvalidArgumentException {
        if (filterList == null) {
            filterList = new ArrayList<>();
        } else {
            filterList.clear();
        }

        filterList.add(config);
        applyFilters();
    }


    /**
     * Sends each stored filter to every bound engine object in list order and passes true only for
     * the first entry, so the order of filterList decides which filter gets that flag. Every
     * caller creates filterList first, so it is not null here. With nothing bound, the filters are
     * only stored.
     */
    private void applyFilters() {

        if (imageObject != null) {
            for (int i = 0; i < filterList.size(); i++) {

                imageObject.addFilterType(filterList.get(i).getId(), filterList.get(i).build(), i == 0);
            }
        }
        if (imageObjectList != null) {
            for (ImageObject obj : imageObjectList) {
                if (obj != null) {
                    for (int i = 0; i < filterList.size(); i++) {

                        obj.addFilterType(filterList.get(i).getId(), filterList.get(i).build(), i == 0);
                    }
                }
            }
        }


    }


    /**
     * 获取Id,根据id查找列表
     */
    public int getId() {
        return mediaId;
    }

    /**
     * 获取多媒体类型
     *
     * @return
     */
    public MediaType getMediaType() {
        return mediaType;
    }

    /*
     * 获取时长，单位秒
     */
    public float getDuration() {
        // Trimmed length divided by speed. Trim 2..15 at speed 2 gives 13 / 2 = 6.5 seconds. If
        // start equals end, the intrinsic duration is used instead: a 15 second clip gives 15 / 2
        // = 7.5.
        float duration = (trimEnd - trimStart);
        if (duration == 0) {
            duration = getIntrinsicDuration();
        }
        return duration / speed;
    }

    /**
     * 设置固有时长
     *
     * @param duration
     * @return
     */
    public MediaObject setIntrinsicDuration(float duration) {
        intrinsicDuration = duration;
        return this;
    }

    /**
     * 获取固有时长，单位秒。
     *
     * @return
     */
    public float getIntrinsicDuration() {
        return intrinsicDuration;
    }

    /**
     * 获取裁剪后的显示区域坐标，左下角坐标系，范围0-1.<br/>
     * 此属性与 {@link #setClipRectF(RectF)}搭配使用可以达到边框效果(大于0)。
     *
     * @return
     */
    public RectF getShowRectF() {
        return showRectF;
    }

    /**
     * 显示区域设置，左下角坐标系，范围0-1。显示区域必须小等于裁剪区域。 <br/>
     * 此属性与 {@link #setClipRectF(RectF)}搭配使用可以达到边框效果(大于0)。
     *
     * @param rect 显示区域
     */
    public MediaObject setShowRectF(RectF rect) {
        // Copies the given rectangle so the caller can reuse it. The getter returns the stored
        // instance, so editing that result changes this object.
        showRectF = new RectF(rect);
        return this;
    }

    /**
     * 获取裁剪区域坐标,左下角坐标系，范围0-1.<br/>
     * 此属性与 {@link #setShowRectF(RectF)}搭配使用可以达到边框效果(大于0)。
     *
     * @return
     */
    public RectF getClipRectF() {
        return clipRectF;
    }

    /**
     * 裁剪区域设置,左下角坐标系，范围0-1.裁剪区域必须大等于显示区域。<br/>
     * 此属性与 {@link #setShowRectF(RectF)}搭配使用可以达到边框效果(大于0)。
     *
     * @param rect 裁剪区域
     */
    public MediaObject setClipRectF(RectF rect) {
        // Copied in the same way as the show rectangle.
        clipRectF = new RectF(rect);
        return this;
    }

    /*
     * 获取旋转角度
     */
    public int getAngle() {
        return angle;
    }

    public int getAngleInternal() {
        // Combined rotation, not reduced mod 360: a user angle of 90 on an image with a built-in
        // 90 gives 180.
        return angle + angleOffset;

    }

    /*
     * 设置旋转角度
     */
    public MediaObject setAngle(int angle) {
        // For example, 450 becomes 90 and -90 stays -90.
        this.angle = angle % 360;
        return this;
    }

    public FlipType getFlipType() {
        return flipType;
    }

    /*
     * 设置图片是否水平竖直翻转，FlipType.FLIP_TYPE_NONE为不翻转。
     */
    public MediaObject setFlipType(FlipType type) {
        flipType = type;
        return this;
    }

    /*
     * 获取视频适应模式
     */
    public AspectRatioFitMode getAspectRatioFitMode() {
        return aspectRatioFitMode;
    }

    /**
     * 设置视频适应模式
     *
     * @param aspectRatioFitMode
     */
    public void setAspectRatioFitMode(AspectRatioFitMode aspectRatioFitMode) {
        this.aspectRatioFitMode = aspectRatioFitMode;
    }

    /**
     * 获取视频和图片混合时的混合因子，只在视频和图片要共同显示时有效。范围1-100
     */
    public int getMixFactor() {
        return mixFactor;
    }

    /*
     * 是否静音
     */
    public MediaObject setAudioMute(boolean muted) {
        audioMute = muted;
        return this;
    }

    /*
     * 判断是否为静音
     */
    public boolean isAudioMute() {
        return audioMute;
    }

    /*
     * 获取媒体的宽，固有角度偏移为90或270度时与高互换
     */
    public int getWidth() {
        // Swaps only for a built-in 90 or 270 rotation: a 1920x1080 file with angleOffset 90
        // reports width 1080 and height 1920. The user angle has no effect here.
        return 0 == angleOffset % 180 ? intrinsicWidth : intrinsicHeight;
    }

    /*
     * 获取媒体的高
     */
    public int getHeight() {
        return 0 == angleOffset % 180 ? intrinsicHeight : intrinsicWidth;
    }

    public int getWidthInternal() {
        return intrinsicWidth;
    }

    public int getHeightInternal() {
        return intrinsicHeight;
    }

    /**
     * 设置视频和图片混合时的混合因子，只在视频和图片要共同显示时有效。范围1-100
     *
     * @param factor
     * @return
     */
    public MediaObject setMixFactor(int factor) {
        mixFactor = factor;
        // Also pushed to each bound engine object that is a VideoObject; other bound objects do
        // not get it.
        if (null != imageObject && imageObject instanceof com.rd.xpk.editor.modal.VideoObject) {
            ((com.rd.xpk.editor.modal.VideoObject) imageObject).setMixFactor(factor);
        }
        if (null != imageObjectList && 0 < imageObjectList.size()) {
            for (ImageObject obj : imageObjectList) {
                if (null != obj && obj instanceof com.rd.xpk.editor.modal.VideoObject)
                    ((com.rd.xpk.editor.modal.VideoObject) obj).setMixFactor(factor);
            }
        }
        return this;
    }

    /*
     * 获取原始路径
     */
    public String getMediaPath() {
        return mediaPath;
    }

    /*
     * 获取裁剪开始时间点，单位/秒
     */
    public float getTrimStart() {
        return trimStart;
    }

    /*
     * 获取裁剪结束时间点，单位/秒
     */
    public float getTrimEnd() {
        return trimEnd;
    }

    /**
     * 设置裁剪的起始点和结束点，如果超过固有时长取最小值，默认15秒的视频裁剪范围为0-15秒。
     *
     * @param trimStart 单位/秒
     * @param trimEnd   单位/秒
     * @return
     */
    public MediaObject setTimeRange(float trimStart, float trimEnd) {
        // Each end is capped at the intrinsic duration and not checked otherwise. With a 15 second
        // clip, setTimeRange(2, 20) stores 2 and 15. The cap reads intrinsicDuration, so that
        // value must be set first.
        this.trimStart = Math.min(getIntrinsicDuration(), trimStart);
        this.trimEnd = Math.min(getIntrinsicDuration(), trimEnd);
        return this;
    }

    /*
     * 设置引用该媒体在预览时间轴上的起始时间点及结束点，单位分别为/秒
     */
    public MediaObject setTimelineRange(float from, float to) {
        // Stored as given, with no check that from comes before to.
        timelineFrom = from;
        timelineTo = to;
        return this;
    }

    /*
     * 获取引用该媒体在预览时间轴上的起始时间点，单位分别为/秒
     */
    public float getTimelineFrom() {
        return timelineFrom;
    }

    /*
     * 获取预览时间轴上的结束点，单位分别为/秒
     */
    public float getTimelineTo() {
        return timelineTo;
    }

    /**
     * 获取播放速率
     *
     * @return
     */
    public float getSpeed() {
        return speed;
    }

    /**
     * 设置播放速率
     *
     * @param speed
     * @return
     */
    public MediaObject setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    /*
     * 是否有音频
     */
    public boolean isHasAudio() {
        return hasAudio;
    }

    /*
     * 设置是否有音频
     */
    public MediaObject setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
        return this;
    }

    /**
     * @param path      指定的灰度图片路径
     * @param minValue: 黑色值，范围灰度值0-7f
     * @param maxValue: 白色值，范围80-ff
     * @return
     */
    public MediaObject setGrayMediaFilePath(String path, int minValue, int maxValue) {
        grayMediaFilePath = path;
        minGrayValue = minValue;
        maxGrayValue = maxValue;
        return this;
    }

    /**
     * 获取指定的灰度图片路径
     *
     * @return
     */
    public String getGrayMediaFilePath() {
        return grayMediaFilePath;
    }

    /**
     * 获取的最小灰度值
     *
     * @return 范围灰度值0-7f
     */
    public int getMinGrayValue() {
        return minGrayValue;
    }

    /**
     * 获取的最大灰度值
     *
     * @return 范围80-ff
     */
    public int getMaxGaryVaule() {
        return maxGrayValue;
    }

    public void setTag(Object obj) {
        tag = obj;
    }

    public Object getTag() {
        return tag;
    }


    public boolean isForceSWDecoder() {
        // The global switch in RdVECore wins, so setForceSWDecoder(false) has no effect while it
        // is on.
        if (RdVECore.mForceSWDecoder)
            return true;
        return forceSWDecoder;
    }

    public MediaObject setForceSWDecoder(boolean forceSWDecoder) {
        this.forceSWDecoder = forceSWDecoder;
        return this;
    }


    /**
     * 获取该对象的一个拷贝
     *
     * @return
     */
    @Override
    public MediaObject clone() {
        // Starts from the private constructor, so each field not copied below keeps its default,
        // including the bound engine objects.
        MediaObject mMediaObject = new MediaObject();
        mMediaObject.setClipRectF(clipRectF);
        mMediaObject.setSpeed(speed);
        mMediaObject.setAspectRatioFitMode(aspectRatioFitMode);
        mMediaObject.setShowRectF(showRectF);
        // The clone has nothing bound yet, so this only stores the value.
        mMediaObject.setMixFactor(mixFactor);
        mMediaObject.setAngle(angle);
        mMediaObject.angleOffset = angleOffset;
        mMediaObject.setFlipType(flipType);
        mMediaObject.setHasAudio(hasAudio);
        // The intrinsic duration first: setTimeRange clamps to it.
        mMediaObject.setIntrinsicDuration(intrinsicDuration);
        mMediaObject.setTimeRange(trimStart, trimEnd);
        mMediaObject.setAudioMute(audioMute);

        // Raw intrinsic size and identity are copied straight into the fields because no setters
        // exist for them.
        mMediaObject.intrinsicHeight = intrinsicHeight;
        mMediaObject.intrinsicWidth = intrinsicWidth;
        mMediaObject.mediaPath = mediaPath;
        mMediaObject.mediaType = mediaType;
        mMediaObject.mediaId = mediaId;
        mMediaObject.setTag(tag);
        mMediaObject.setGrayMediaFilePath(grayMediaFilePath, minGrayValue, maxGrayValue);
        mMediaObject.setForceSWDecoder(forceSWDecoder);
        mMediaObject.setIndependentMixFactor(independentMixFactor);
        mMediaObject.setTimelineRange(timelineFrom, timelineTo);
        // The clone gets a new list container holding the same animation objects.
        mMediaObject.setAnimationList(animationList);
        try {
            // Rebuilds the filter list as a new list holding the same configs; a null source gives
            // an empty list. Nothing is bound, so no engine call happens, and the declared
            // exception is ignored.
            mMediaObject.changeFilterList(getFilterList());
        } catch (InvalidArgumentException ignored) {
        }
        return mMediaObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaPath);
        dest.writeFloat(trimStart);
        dest.writeFloat(trimEnd);
        dest.writeByte(hasAudio ? (byte) 1 : 0);
        dest.writeInt(mixFactor);
        dest.writeFloat(speed);
        // Null enums are written as -1, which the Parcel constructor maps back to null.
        dest.writeInt(aspectRatioFitMode == null ? -1 : aspectRatioFitMode.ordinal());
        dest.writeInt(angle);
        dest.writeInt(angleOffset);
        dest.writeInt(flipType == null ? -1 : flipType.ordinal());
        dest.writeParcelable(showRectF, flags);
        dest.writeParcelable(clipRectF, flags);
        dest.writeInt(intrinsicWidth);
        dest.writeInt(intrinsicHeight);
        dest.writeInt(mediaType != null ? mediaType.ordinal() : -1);
        dest.writeByte(audioMute ? (byte) 1 : 0);
        dest.writeInt(mediaId);
        dest.writeFloat(intrinsicDuration);
        dest.writeString(grayMediaFilePath);
        dest.writeInt(minGrayValue);
        dest.writeInt(maxGrayValue);
        // Only a Parcelable tag is written; any other tag is not parceled.
        dest.writeParcelable(tag instanceof Parcelable ? (Parcelable) tag : null, flags);
        dest.writeFloat(timelineFrom);
        dest.writeFloat(timelineTo);
        // A null list is written in a form that reading turns back into null.
        dest.writeTypedList(getFilterList());
        dest.writeTypedList(animationList);
        dest.writeByte(forceSWDecoder ? (byte) 1 : 0);
        dest.writeByte(independentMixFactor ? (byte) 1 : 0);
    }

    public static final Creator<MediaObject> CREATOR = new Creator<MediaObject>() {
        @Override
        public MediaObject createFromParcel(Parcel in) {
            return new MediaObject(in);
        }

        @Override
        public MediaObject[] newArray(int size) {
            return new MediaObject[size];
        }
    };

    /**
     * Static pass-through to the engine's getClipSrcRect, which fills desRect; no field of this
     * object is used.
     */
    public static void getClipSrcRect(int sourceWidth, int sourceHeight,
                                      float aspect, Rect desRect) {
        com.rd.xpk.editor.modal.MediaObject.getClipSrcRect(sourceWidth, sourceHeight, aspect, desRect);
    }


    @Override
    public float getDisAspectRatio(float defAsp) {
        // The show rectangle decides the ratio unless it is empty or the full unit square. A width
        // of 0.5 and height of 0.25 gives 2.0.
        if (showRectF.isEmpty() || (showRectF.width() == showRectF.height()
                && showRectF.width() == 1)) {

            // Falls back to the clip rectangle next, then the media size, then defAsp.
            if (!clipRectF.isEmpty()) {
                return clipRectF.width() / clipRectF.height();
            }
            if (0 != getWidth() && 0 != getHeight()) {
                // getWidth and getHeight already include the built-in rotation, and a user angle
                // of 90 or 270 swaps them again: a 1920x1080 video at angle 90 gives 1080 / 1920 =
                // 0.5625.
                if (getAngle() % 180 != 0) {
                    return getHeight() * 1f / getWidth();
                } else {
                    return getWidth() * 1f / getHeight();
                }
            }
            return defAsp;
        }
        return showRectF.width() / showRectF.height();
    }

    public boolean isIndependentMixFactor() {
        return independentMixFactor;
    }

    public MediaObject setIndependentMixFactor(boolean independentMixFactor) {
        this.independentMixFactor = independentMixFactor;
        return this;
    }

}
