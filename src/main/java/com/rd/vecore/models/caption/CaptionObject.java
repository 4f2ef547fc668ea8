/*
 * Models one caption overlay for a virtual video and is Parcelable. It keeps text style, frame-art
 * data and placement, mostly as fractions of a preview canvas. While editing, a CaptionEditView is
 * attached to the player's word layout and the style setters forward to it; quitEditCaptionMode
 * reads the result back. apply renders two temporary views to PNG files (frame background, then
 * text) and wraps them as a pair of SubtitleObjects. updateCaption then pushes that pair to the
 * VirtualVideo. setVirtualVideo must bind a video and player before editCaptionMode or apply,
 * because both throw otherwise.
 */
package com.rd.vecore.models.caption;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.VirtualVideoView;
import com.rd.vecore.editor.CaptionEditView;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.models.SubtitleObject;
import com.rd.vecore.utils.subtitle.EditorPaths;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 字幕处理类
 * 功能可设计 设置字体  平移 缩放 画框
 */
public class CaptionObject implements android.os.Parcelable {
    private String TAG = CaptionObject.class.getSimpleName();
    /**
     * Non-null only between editCaptionMode and quitEditCaptionMode; isEditing tests it, and each
     * setter also forwards its value to it while it is set.
     */
    private CaptionEditView captionEditor = null;
    private CaptionType captionType = CaptionType.sub;
    public static final int TEXT_ALIGNMENT_LEFT = 0;
    public static final int TEXT_ALIGNMENT_CENTER = 1;
    public static final int TEXT_ALIGNMENT_RIGHT = 2;
    public static final float MAX_SCALE = 2.8f;
    public static final float MIN_SCALE = (float) 0.8;
    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in the same order
     * writeToParcel writes them.
     */
    public static final Creator<CaptionObject> CREATOR = new Creator<CaptionObject>() {
        @Override
        public CaptionObject createFromParcel(Parcel in) {
            return new CaptionObject(in);
        }

        @Override
        public CaptionObject[] newArray(int size) {
            return new CaptionObject[size];
        }
    };
    /**
     * 预览画布分辨率
     */
    private Point parentSize = new Point(1, 1);
    /**
     * Bounds of the caption as fractions of the parent canvas, taken from the live editor by
     * syncDisplayRect or from the rendered background by apply; once edited is true, computeRects
     * takes the caption center from it.
     */
    private RectF captionDisplayRect = new RectF();
    private float timelineStart;
    private float timelineEnd;
    private float scale = 1.0f;
    /**
     * 显示位置映射
     */
    private RectF showRect = new RectF(0.3f, 0.3f, 0.6f, 0.7f);
    /**
     * Derived from showRect on an assumed 640-pixel canvas until computeRects replaces it with
     * real parent pixels; with the defaults it is (192, 192, 384, 448).
     */
    private Rect pixelRect = new Rect((int) (showRect.left * 640f),
            (int) (showRect.top * 640f), (int) (showRect.right * 640f),
            (int) (showRect.bottom * 640f));

    /**
     * apply fills it with exactly two entries, the frame background at index 0 and the text at
     * index 1; setTextAnim and setImageAnim rely on that order. It is empty before the first apply
     * and after recycle.
     */
    private ArrayList<SubtitleObject> subtitles = new ArrayList<>();
    private String text;
    private int textAlignment = TEXT_ALIGNMENT_CENTER;
    private boolean shadow = false;
    private boolean bold = false;
    private boolean italic = false;
    private int textColor = 0xffffffff;
    private int textColorAlpha = 255;
    private int textStrokeAlpha = 255;
    private float textStrokeWidth = 2.0f;
    private int shadowColor = 0x00000000;
    private float fontSize = 14;
    private String fontFilePath;
    /**
     * Fractions of pixelRect; computeRects turns the left and top into pixel insets and the right
     * and bottom into insets measured from the far edges.
     */
    private RectF paddingRect = new RectF(0.01f, 0.01f, 0.99f, 0.99f);
    /**
     * 框图信息
     */
    private SparseArray<FrameInfo> frameInfos = new SparseArray<FrameInfo>();
    /**
     * Copied entry by entry in setFrameArray and the copy constructor, so the list is this
     * object's own while the TimeArray elements are shared.
     */
    private ArrayList<TimeArray> timeArrays = new ArrayList<TimeArray>();
    private int frameId;
    private boolean stretchEnabled = false;
    private boolean reversed = false;
    private CaptionAnimation inAnimation;
    private CaptionAnimation outAnimation;
    /**
     * Caption center as fractions of the canvas, from 0 to 1 on each axis; centerPoint holds the
     * same point in pixels of parentSize.
     */
    private PointF center = new PointF(0.5f, 0.5f);
    /**
     * Derived by computeRects from pixelRect and paddingRect, and passed to the editor unchanged.
     */
    private Rect paddingPixels = new Rect();
    private int paddingHeight;
    /**
     * Pixel insets derived from textMargin by computeRects.
     */
    private Rect textPadding = new Rect(1, 1, 2, 2);

    /**
     * Fractional text insets inside the frame; setFrameArray replaces them with its stretchRect
     * argument.
     */
    private RectF textMargin = new RectF(0.1f, 0.1f, 0.99f, 0.99f);

    /**
     * Set by setFrameArray to the path of the first FrameInfo in the array.
     */
    private String framePath = null;
    private int currentFrame = 0;
    private float ratio;
    private float rotateCaption;
    /**
     * Pixel form of center, recomputed from parentSize wherever center changes before it is handed
     * to the editor.
     */
    private Point centerPoint = new Point();
    /**
     * Becomes true after the first successful apply; until then updateCaption does nothing, so the
     * video never receives a caption without rendered subtitles.
     */
    private boolean applied = false;
    /**
     * Once true, computeRects centers the caption on the last captured display rectangle instead
     * of the middle of showRect. apply sets it, and so do moves made while the editor is open.
     */
    private boolean edited = false;

    public CaptionObject() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on only one side misreads every later value. The tag, the bound video and player,
     * and the editor are not restored.
     */
    protected CaptionObject(Parcel in) {
        timelineStart = in.readFloat();
        timelineEnd = in.readFloat();
        inAnimation = in.readParcelable(CaptionAnimation.class.getClassLoader());
        outAnimation = in.readParcelable(CaptionAnimation.class.getClassLoader());
        int tmpCaptionType = in.readInt();
        // A stored -1 stands for a null type; any other value is an ordinal of CaptionType.
        captionType = tmpCaptionType == -1 ? null : CaptionType.values()[tmpCaptionType];
        parentSize = in.readParcelable(Point.class.getClassLoader());
        captionDisplayRect = in.readParcelable(RectF.class.getClassLoader());
        scale = in.readFloat();
        showRect = in.readParcelable(RectF.class.getClassLoader());
        pixelRect = in.readParcelable(Rect.class.getClassLoader());
        subtitles = in.createTypedArrayList(SubtitleObject.CREATOR);
        text = in.readString();
        textAlignment = in.readInt();
        shadow = in.readByte() != 0;
        bold = in.readByte() != 0;
        italic = in.readByte() != 0;
        textColor = in.readInt();
        textColorAlpha = in.readInt();
        textStrokeAlpha = in.readInt();
        textStrokeWidth = in.readFloat();
        shadowColor = in.readInt();
        fontSize = in.readFloat();
        fontFilePath = in.readString();
        paddingRect = in.readParcelable(RectF.class.getClassLoader());
        // Android's SparseArray parceling keeps the original integer keys, unlike the copy paths,
        // which re-key entries from 0.
        frameInfos = in.readSparseArray(FrameInfo.class.getClassLoader());
        timeArrays = new ArrayList<>();
        in.readList(timeArrays, TimeArray.class.getClassLoader());
        frameId = in.readInt();
        stretchEnabled = in.readByte() != 0;
        reversed = in.readByte() != 0;
        center = in.readParcelable(PointF.class.getClassLoader());
        paddingPixels = in.readParcelable(Rect.class.getClassLoader());
        paddingHeight = in.readInt();
        textPadding = in.readParcelable(Rect.class.getClassLoader());
        textMargin = in.readParcelable(RectF.class.getClassLoader());
        framePath = in.readString();
        currentFrame = in.readInt();
        ratio = in.readFloat();
        rotateCaption = in.readFloat();
        centerPoint = in.readParcelable(Point.class.getClassLoader());
        applied = in.readByte() != 0;
        edited = in.readByte() != 0;
    }

    /**
     * 拷贝
     *
     * @param captionObject
     */
    public CaptionObject(CaptionObject captionObject) {
        // A null source leaves every default in place. Subtitles, frame infos and time arrays go
        // into new containers, but their elements are shared. The bound video, player and tag are
        // shared references, and parentSize and applied keep their defaults.
        if (captionObject == null) return;
        virtualVideo = captionObject.virtualVideo;
        videoView = captionObject.videoView;
        edited = captionObject.edited;
        // Runs while this object's subtitle list is still empty, so only the animation fields are
        // copied; the copied subtitles below keep whatever animations they already had.
        setTextAnim(captionObject.inAnimation);
        setImageAnim(captionObject.outAnimation);
        timelineStart = captionObject.timelineStart;
        timelineEnd = captionObject.timelineEnd;
        captionType = captionObject.captionType;

        if (captionObject.subtitles != null) {
            subtitles.addAll(captionObject.subtitles);
        }
        this.scale = captionObject.scale;
        if (captionObject.showRect != null) {
            showRect.set(captionObject.showRect);
        }
        if (captionObject.pixelRect != null) {
            pixelRect.set(captionObject.pixelRect);
        }
        text = captionObject.text;
        textAlignment = captionObject.textAlignment;
        shadow = captionObject.shadow;
        bold = captionObject.bold;
        italic = captionObject.italic;
        textColor = captionObject.textColor;
        textColorAlpha = captionObject.textColorAlpha;
        textStrokeAlpha = captionObject.textStrokeAlpha;
        textStrokeWidth = captionObject.textStrokeWidth;
        shadowColor = captionObject.shadowColor;
        fontSize = captionObject.fontSize;
        fontFilePath = captionObject.fontFilePath;
        paddingRect = new RectF(captionObject.paddingRect);
        // Entries are appended under keys 0, 1, 2… in the source's index order, so the source's
        // own keys are not kept.
        frameInfos = new SparseArray();
        if (captionObject.frameInfos != null) {
            final int size = captionObject.frameInfos.size();
            for (int i = 0; i < size; i++) {
                frameInfos.append(i, captionObject.frameInfos.valueAt(i));
            }
        }
        timeArrays = new ArrayList<>();
        if (captionObject.timeArrays != null) {
            timeArrays.addAll(captionObject.timeArrays);
        }
        frameId = captionObject.frameId;
        stretchEnabled = captionObject.stretchEnabled;
        reversed = captionObject.reversed;
        if (captionObject.center != null)
            center = new PointF(captionObject.center.x, captionObject.center.y);
        if (captionObject.paddingPixels != null) {
            paddingPixels = new Rect(captionObject.paddingPixels);
        }
        paddingHeight = captionObject.paddingHeight;
        if (captionObject.textPadding != null) {
            textPadding.set(captionObject.textPadding);
        }
        if (captionObject.textMargin != null) {
            textMargin.set(captionObject.textMargin);
        }
        framePath = captionObject.framePath;
        currentFrame = captionObject.currentFrame;
        ratio = captionObject.ratio;
        rotateCaption = captionObject.rotateCaption;
        if (captionObject.centerPoint != null) {
            centerPoint = new Point(captionObject.centerPoint);
        }
        if (captionObject.captionDisplayRect != null)
            captionDisplayRect.set(captionObject.captionDisplayRect);
        // The tag object itself is shared, so recycle on either copy clears and detaches the
        // effect map both of them point to.
        tag = captionObject.tag;
    }

    /**
     * recycle treats a non-null tag as a HashMap from VirtualVideoView to a list of
     * SubtitleEffectsObject and casts it unchecked, so it must hold that type.
     */
    private Object tag;

    /**
     * 获取绑定标签
     *
     * @return
     */
    public Object getTag() {
        return tag;
    }

    /**
     * 绑定标签
     *
     * @param tag
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    private VirtualVideo virtualVideo;// 虚拟视频
    private VirtualVideoView videoView;// 虚拟视频播放视频

    /**
     * 绑定虚拟视频及虚拟视频播放视图
     *
     * @param virtualVideo
     * @param videoView
     * @throws InvalidArgumentException
     */
    public void setVirtualVideo(VirtualVideo virtualVideo, VirtualVideoView videoView) throws InvalidArgumentException {
        // Both references are stored before the null check, so a call with a null argument still
        // replaces the old binding before the exception is thrown.
        this.virtualVideo = virtualVideo;
        this.videoView = videoView;
        if (null == this.virtualVideo || null == this.videoView) {
            throw new InvalidArgumentException("setVirtualVideo 参数不能为null");
        }
        // The drawing size is taken from the word layout's current width and height, which are
        // zero before that view has been laid out.
        setParentSize(this.videoView.getWordLayout().getWidth(), this.videoView
                .getWordLayout().getHeight());
    }

    /**
     * 设置绘图分辨率
     *
     * @param w
     * @param h
     */
    public void setParentSize(int w, int h) {
        parentSize.set(w, h);
    }

    /**
     * 获取绘图分辨率
     *
     * @return
     */
    public Point getParentSize() {
        return parentSize;
    }

    /**
     * 设置入场动画
     *
     * @param animation
     */
    public void setTextAnim(CaptionAnimation animation) {
        // The field keeps a copy, while the text subtitle (the last entry of the pair) receives
        // the caller's instance directly. With fewer than two subtitles only the field changes,
        // and apply passes it on later.
        inAnimation = animation != null ? new CaptionAnimation(animation) : null;
        final int size = subtitles.size();
        if (size >= 2) {
            subtitles.get(size - 1).setCaptionAnimation(animation);
        }


    }

    /**
     * 设置出场动画
     *
     * @param animation
     */
    public void setImageAnim(CaptionAnimation animation) {
        // Index 0 is the frame-background subtitle, which createSubtitle also gives the out
        // animation.
        outAnimation = animation != null ? new CaptionAnimation(animation) : null;
        if (subtitles.size() >= 2)
            subtitles.get(0).setCaptionAnimation(animation);

    }

    /**
     * 获取CaptionType
     *
     * @return
     */
    public CaptionType getCaptionType() {
        return captionType;
    }

    /**
     * 设置 CaptionType
     *
     * @param captionType
     */
    public void setCaptionType(CaptionType captionType) {
        this.captionType = captionType;
    }

    /**
     * 当前字幕是否编辑状态
     *
     * @return true :正在编辑 false: 没有编辑
     */
    public boolean isEditing() {
        return captionEditor != null;
    }

    /**
     * 进入编辑状态
     *
     * @throws InvalidArgumentException
     */
    public void editCaptionMode() throws InvalidArgumentException {

        // Needs a bound video and player. Any open editor is first closed without applying, and
        // pixel geometry is recomputed from showRect and the layout. Then a fresh CaptionEditView
        // is built from the current state and attached to the word layout.
        if (videoView == null || virtualVideo == null) {
            throw new InvalidArgumentException("editCaptionMode   invalid  player. .");
        }
        // Closing first keeps at most one editor on the layout and brings center, scale and text
        // up to date from it; afterwards captionEditor is null, so the block below runs.
        quitEditCaptionMode(false);
        // pixelRect, center and the padding values must be current before they are passed to the
        // new editor.
        computeRects();
        if (captionEditor == null) {
            // Pixel center from fractions: a 720×1280 canvas with center (0.5, 0.5) gives (360,
            // 640).
            centerPoint.set((int) (parentSize.x * center.x),
                    (int) (parentSize.y * center.y));
            float scale = getScale();
            captionEditor = new CaptionEditView(videoView.getContext(),
                    getRotateCaption(), getText(), getTextColor(),
                    getFontFilePath(), 1.0f, new Point(parentSize), new Point(
                    centerPoint),
                    (int) getFontSize(), getShadowColor(), framePath, frameId,
                    paddingRect, stretchEnabled, reversed, frameInfos,
                    timeArrays, captionType, new PointF(center.x, center.y),
                    paddingPixels, paddingHeight, textPadding, currentFrame,
                    getAlignment(), new Rect(pixelRect), textColorAlpha, textStrokeAlpha, textStrokeWidth, bold, italic, shadow);
            // The constructor receives scale 1.0, so the real scale, the center and the frame
            // layout are applied through setters afterwards.
            captionEditor.setFrameInfo(frameId, paddingRect, frameInfos, timeArrays,
                    stretchEnabled, reversed, new PointF(center.x, center.y),
                    paddingPixels, paddingHeight, textPadding, currentFrame, pixelRect);
            captionEditor.setText(getText());
            captionEditor.setAlignment(getAlignment());

            captionEditor.setTextColor(getTextColor());
            captionEditor.setScale(scale);
            captionEditor.setCenterPoint(new Point(centerPoint));
            videoView.getWordLayout().addView(captionEditor);
            // Lets code that finds the view in the layout get back to the caption object that owns
            // it.
            captionEditor.setTag(this);
        }

    }

    /**
     * 获取Caption编辑时坐标点
     *
     * @return
     */
    public List<PointF> getListPoint() {
        // Returns null when the caption is not in edit mode.
        if (captionEditor != null) {
            return captionEditor.getListPoint();
        }
        return null;
    }

    /**
     * 删除caption
     */
    public void removeCaption() {
        // Removal is delegated to the bound VirtualVideo; without a binding it only logs an error.
        if (virtualVideo != null && videoView != null) {
            virtualVideo.deleteCaption(videoView, this);
        } else {
            Log.e(TAG, "removeCaption: 没有绑定虚拟视频或播放器");
        }
    }

    /**
     * 退出编辑状态
     */
    public void quitEditCaptionMode(boolean saveFrameInfos) {
        // Captures the editor's state before detaching it: bounds become captionDisplayRect, whose
        // center becomes center and centerPoint, and scale, frame index, text and font path are
        // copied back. These reads are skipped when the player or its layout is gone, but the
        // editor is always recycled.
        if (captionEditor != null) {

            if (videoView != null && videoView.getWordLayout() != null) {
                syncDisplayRect();
                center = new PointF(captionDisplayRect.centerX(), captionDisplayRect.centerY());
                centerPoint.set((int) (parentSize.x * center.x),
                        (int) (parentSize.y * center.y));

                scale = captionEditor.getScale();
                currentFrame = captionEditor.getCurrentFrame();
                text = captionEditor.getText();
                fontFilePath = captionEditor.getFontPath();
                videoView.getWordLayout().removeView(captionEditor);
            }
            captionEditor.recycle();
            captionEditor = null;
        }
        // Saving re-renders through apply and syncs the video, and any exception is only printed.
        // Without saving, updateCaption pushes the existing subtitles, which only happens after an
        // earlier apply.
        if (saveFrameInfos) {

            try {
                apply();
                if (videoView != null)
                    videoView.refresh();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (virtualVideo != null) {
                updateCaption(virtualVideo);
            }
            if (videoView != null)
                videoView.refresh();
        }
    }

    /**
     * Converts the editor's pixel bounds to fractions of parentSize: left 180 on a 720-wide canvas
     * gives 0.25. Without an editor the rectangle keeps its last value.
     */
    private void syncDisplayRect() {
        float w = parentSize.x + 0.0f;
        float h = parentSize.y + 0.0f;
        if (captionEditor != null) {

            float left = captionEditor.getLeft() / w;
            float top = captionEditor.getTop() / h;
            float right = captionEditor.getRight() / w;
            float bottom = captionEditor.getBottom() / h;
            captionDisplayRect.set(left, top, right, bottom);
        }
    }

    /**
     * Returns a copy, so callers cannot change the stored rectangle.
     */
    public RectF getCaptionDisplayRectF() {
        syncDisplayRect();
        return new RectF(captionDisplayRect);
    }

    /**
     * While editing, the editor's scale is copied into the field, so the getter also keeps the
     * stored scale in step with gestures.
     */
    public float getScale() {
        if (captionEditor != null) {
            scale = captionEditor.getScale();

            return scale;
        } else {
            return scale;
        }
    }

    /**
     * Stored even outside edit mode; apply and the next editCaptionMode use it.
     */
    public void setScale(float scale) {
        this.scale = scale;
        if (captionEditor != null) {
            captionEditor.setScale(scale);
        }
    }

    /**
     * A relative change applied only to an open editor; zero is ignored, and the field catches up
     * on the next getScale or on quit.
     */
    public void offSetScale(float f) {
        if (f != 0 && captionEditor != null) {
            captionEditor.offsetScale(f);
        }
    }

    /**
     * 回收字幕
     */
    public void recycle() {
        //清除特效tag
        final Object tag = getTag();
        // Recycles every SubtitleEffectsObject in the tag's map, then empties the map and drops
        // the tag. The subtitle pair is cleared in any case.
        if (null != tag) {
            HashMap<VirtualVideoView, ArrayList<SubtitleEffectsObject>> map = (HashMap<VirtualVideoView, ArrayList<SubtitleEffectsObject>>) tag;
            if (map != null) {
                Set<Map.Entry<VirtualVideoView, ArrayList<SubtitleEffectsObject>>> sets = map.entrySet();
                if (sets != null) {
                    for (Map.Entry<VirtualVideoView, ArrayList<SubtitleEffectsObject>> entry : sets) {
                        if (entry != null) {
                            final ArrayList<SubtitleEffectsObject> objects = entry.getValue();
                            for (SubtitleEffectsObject e : objects) {
                                if (e != null) {
                                    e.recycle();
                                }
                            }
                        }
                    }
                }
                map.clear();
            }

            setTag(null);
        }

        subtitles.clear();
    }

    /**
     * 应用字幕编辑信息 创建Subtitle to updateCaption
     */
    public void apply() throws InvalidArgumentException {
        // Same as apply(true): the caption is rendered and then synced to the bound video.
        apply(true);
    }

    /**
     * @param issync 是否同步字幕到 虚拟视频 ，不同步只是生成效果图
     * @throws InvalidArgumentException
     */
    public void apply(boolean issync) throws InvalidArgumentException {
        // Requires a bound video and player. It builds a throwaway editor twice from the same
        // state: first to save the frame background, then to save the text. It records the
        // background bounds, replaces the subtitle pair, marks the caption applied and, when
        // issync is true, pushes it to the video.
        if (videoView == null || virtualVideo == null) {
            throw new InvalidArgumentException("apply   invalid  player. .");
        }
        // Set before rendering, so later calls to computeRects center on captionDisplayRect, which
        // this method updates.
        edited = true;
        int w = parentSize.x;
        int h = parentSize.y;
        float scale = getScale();
        // Same fraction-to-pixel step as in editCaptionMode, for example (0.5, 0.5) on 720×1280
        // giving (360, 640).
        Point point = new Point((int) (w * center.x), (int) (h * center.y));
        CaptionEditView temp = new CaptionEditView(videoView.getContext(),
                getRotateCaption(), getText(), getTextColor(),
                getFontFilePath(), 1.0f, new Point(parentSize), new Point(
                point), (int) getFontSize(), getShadowColor(), framePath,
                frameId, paddingRect, stretchEnabled, reversed, frameInfos,
                timeArrays, captionType, new PointF(center.x, center.y),
                paddingPixels, paddingHeight, textPadding, currentFrame,
                getAlignment(), new Rect(pixelRect), textColorAlpha, textStrokeAlpha, textStrokeWidth, bold, italic, shadow);

        temp.setFrameInfo(frameId, paddingRect, frameInfos, timeArrays, stretchEnabled,
                reversed, new PointF(center.x, center.y), paddingPixels,
                paddingHeight, textPadding, currentFrame, pixelRect);
        // First pass renders only the background layer.
        temp.setSaveState(CaptionEditView.SaveState.STATE_SAVE_BG);
        temp.setText(getText());
        temp.setAlignment(getAlignment());
        temp.setTextColor(getTextColor());
        temp.setScale(scale);
        temp.setCenterPoint(point);
        // Object's default toString includes the identity hash, so each instance reuses its own
        // pair of file names and a repeated apply overwrites the previous images.
        int hash = this.toString().hashCode();
        String pathBg = EditorPaths.getTempFilePath("sub_" + hash, "png");
        temp.saveToFile(pathBg);
        Rect rect = new Rect(temp.getLeft(), temp.getTop(),
                temp.getRight(), temp.getBottom());
        // Background bounds become fractions: a rect of (180, 400, 540, 880) on 720×1280 gives
        // (0.25, 0.3125, 0.75, 0.6875).
        captionDisplayRect.set((float) ((rect.left + 0.0) / w),
                (float) ((rect.top + 0.0) / h), (float) ((rect.right + 0.0) / w),
                (float) ((rect.bottom + 0.0) / h));
        temp.recycle();

        // Second pass renders only the text layer to its own file and records its own bounds.
        temp = new CaptionEditView(videoView.getContext(),
                getRotateCaption(), getText(), getTextColor(),
                getFontFilePath(), 1.0f, new Point(parentSize), new Point(
                point), (int) getFontSize(), getShadowColor(), framePath,
                frameId, paddingRect, stretchEnabled, reversed, frameInfos,
                timeArrays, captionType, new PointF(center.x, center.y),
                paddingPixels, paddingHeight, textPadding, currentFrame,
                getAlignment(), new Rect(pixelRect), textColorAlpha, textStrokeAlpha, textStrokeWidth, bold, italic, shadow);
        temp.setFrameInfo(frameId, paddingRect, frameInfos, timeArrays, stretchEnabled,
                reversed, new PointF(center.x, center.y), paddingPixels,
                paddingHeight, textPadding, currentFrame, pixelRect);
        temp.setSaveState(CaptionEditView.SaveState.STATE_SAVE_TEXT);
        temp.setText(getText());
        temp.setAlignment(getAlignment());
        temp.setTextColor(getTextColor());
        temp.setScale(scale);
        temp.setCenterPoint(point);
        String pathText = EditorPaths.getTempFilePath("sub_text_" + hash, "png");
        temp.saveToFile(pathText);

        Rect rectText = new Rect(temp.getLeft(), temp.getTop(),
                temp.getRight(), temp.getBottom());
        temp.recycle();
        // The background goes first and the text second, which is the order the animation setters
        // index into.
        setSubtitles(createSubtitle(pathBg, rect, false),
                createSubtitle(pathText, rectText, true));
        applied = true;

        // With issync false the images and subtitles are produced but the video is not updated.
        if (issync && virtualVideo != null) {
            updateCaption(virtualVideo);
        }
    }

    /**
     * Maps a rendered view's pixel size to video pixels and attaches the caption's time range,
     * animation and display rectangle. The word layout must have a nonzero size, because the
     * integer division throws ArithmeticException when it is 0.
     */
    private SubtitleObject createSubtitle(String path, Rect rect, boolean isText) {
        int w = getParentWidth();
        int h = getParentHeight();
        int vw = videoView.getVideoWidth();
        int vh = videoView.getVideoHeight();
        int rectWidth = rect.width();
        int rectHeight = rect.height();
        // Example: a 360-pixel-wide render on a 720-wide layout of a 1920-wide video gives
        // 360*1920/720 = 960. Multiplying first keeps integer precision.
        int videoScreenWidth = rectWidth * vw / w;
        int videoScreenHeight = rectHeight * vh / h;
        SubtitleObject s = new SubtitleObject(path, videoScreenWidth,
                videoScreenHeight, w, h);
        s.setTimelineRange(getTimelineStart(), getTimelineEnd());
        RectF rectf = new RectF(captionDisplayRect);
        // The text layer gets the in animation and the background gets the out animation, matching
        // setTextAnim and setImageAnim.
        if (isText) {
            s.setCaptionAnimation(inAnimation);
        } else {
            s.setCaptionAnimation(outAnimation);
        }
        // Both layers are placed with the background's fractional bounds from captionDisplayRect,
        // which apply sets before calling here.
        s.setShowRectangle(rectf);
        return s;
    }

    public ArrayList<SubtitleObject> getList() {
        return subtitles;
    }

    private void setSubtitles(SubtitleObject bg, SubtitleObject text) {
        subtitles.clear();
        subtitles.add(bg);
        subtitles.add(text);
    }

    /**
     * Returns 0 without a bound player or layout; the pixel conversions then collapse to zero.
     */
    private int getParentWidth() {
        if (videoView != null) {
            View parentView = videoView.getWordLayout();
            if (parentView != null) {
                return parentView.getWidth();
            }

        }
        return 0;
    }

    private int getParentHeight() {
        if (videoView != null) {
            View parentView = videoView.getWordLayout();
            if (parentView != null) {
                return parentView.getHeight();
            }
        }
        return 0;
    }

    /**
     * Does nothing when neither end changes. Otherwise both subtitles get the new range, and
     * updateCaption pushes them only after an apply and while the player is paused.
     */
    public void setTimelineRange(float start, float end) {
        if (timelineStart != start || timelineEnd != end) {
            timelineStart = start;
            timelineEnd = end;
            if (subtitles != null) {
                int size = subtitles.size();
                for (int i = 0; i < size; i++) {
                    subtitles.get(i).setTimelineRange(timelineStart,
                            timelineEnd);
                }
                updateCaption(virtualVideo);
            }
        }
    }

    /**
     * 获取字幕开始时间
     *
     * @return
     */
    public float getTimelineStart() {
        return timelineStart;
    }

    /**
     * 获取字幕结束时间
     *
     * @return
     */
    public float getTimelineEnd() {
        return timelineEnd;
    }

    /**
     * 设置字幕文本
     *
     * @param text
     */
    public void setText(String text) {
        // Null is stored as an empty string, so getText never returns null after this setter.
        this.text = text != null ? text : "";
        if (captionEditor != null) {
            captionEditor.setText(this.text);
        }
    }

    /**
     * 获取字幕文本
     *
     * @return
     */
    public String getText() {
        return text;
    }

    /**
     * 设置字幕的Alignment
     *
     * @param alignment 支持 {@link #TEXT_ALIGNMENT_LEFT}, <br/>
     *                  {@link #TEXT_ALIGNMENT_CENTER}, <br/>
     *                  {@link #TEXT_ALIGNMENT_RIGHT}<br/>
     */
    public void setTextAlignment(int alignment) {
        // Clamps to the three constants: 5 becomes 2 (right) and -1 becomes 0 (left).
        textAlignment = Math.max(TEXT_ALIGNMENT_LEFT, Math.min(TEXT_ALIGNMENT_RIGHT, alignment));
        if (captionEditor != null) {
            captionEditor.setAlignment(getAlignment());
        }
    }

    /**
     * Maps the constants to layout alignments: left to ALIGN_NORMAL, right to ALIGN_OPPOSITE, and
     * anything else to ALIGN_CENTER.
     */
    private Layout.Alignment getAlignment() {
        Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
        if (textAlignment == TEXT_ALIGNMENT_LEFT) {
            alignment = Layout.Alignment.ALIGN_NORMAL;
        } else if (textAlignment == TEXT_ALIGNMENT_RIGHT) {
            alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        return alignment;
    }

    /**
     * 获取字幕的Alignment
     *
     * @return
     */
    public int getTextAlignment() {
        return textAlignment;
    }

    /**
     * 设置是否显示阴影
     *
     * @param shadow
     */
    public void setShadow(boolean shadow) {
        this.shadow = shadow;
        if (captionEditor != null) {
            captionEditor.setShadow(this.shadow);
        }
    }

    /**
     * 是否包含阴影
     *
     * @return
     */
    public boolean getShadow() {
        return shadow;
    }

    /**
     * 设置是否显示粗体
     *
     * @param bold
     */
    public void setBold(boolean bold) {
        this.bold = bold;
        if (captionEditor != null) {
            captionEditor.setBold(this.bold);
        }
    }

    /**
     * 是否包含粗体
     *
     * @return
     */
    public boolean getBold() {
        return bold;
    }

    /**
     * 设置是否显示斜体
     *
     * @param italic
     */
    public void setItalic(boolean italic) {
        this.italic = italic;
        if (captionEditor != null) {
            captionEditor.setItalic(this.italic);
        }
    }

    /**
     * 是否包含斜体
     *
     * @return
     */
    public boolean getItalic() {
        return italic;
    }

    /**
     * 设置字幕字体颜色
     *
     * @param textColor
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        if (captionEditor != null) {
            captionEditor.setTextColor(this.textColor);
        }
    }

    /**
     * 设置字体颜色透明度
     *
     * @param textColorAlpha
     */
    public void setTextColorAlpha(int textColorAlpha) {
        this.textColorAlpha = textColorAlpha;
        if (captionEditor != null) {
            captionEditor.setTextColorAlpha(this.textColorAlpha);
        }
    }

    /**
     * 设置字体描边透明度
     *
     * @param textStrokeAlpha
     */
    public void setTextStrokeAlpha(int textStrokeAlpha) {
        this.textStrokeAlpha = textStrokeAlpha;
        if (captionEditor != null) {
            captionEditor.setTextStrokeAlpha(this.textStrokeAlpha);
        }
    }

    /**
     * 设置字幕描边宽度
     *
     * @param textStrokeWidth
     */
    public void setTextStrokeWidth(float textStrokeWidth) {
        this.textStrokeWidth = textStrokeWidth;
        if (captionEditor != null) {
            captionEditor.setTextStrokeWidth(this.textStrokeWidth);
        }
    }

    /**
     * 获取字幕字体描边宽度
     *
     * @return
     */
    public float getTextStrokeWidth() {
        return textStrokeWidth;
    }

    /**
     * 获取字幕字体颜色
     *
     * @return
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * 获取字幕字体颜色透明度（0-255）
     *
     * @return
     */
    public int getTextColorAlpha() {
        return textColorAlpha;
    }

    /**
     * 获取字幕字体描边透明度（0-255）
     *
     * @return
     */
    public int getTextStrokeAlpha() {
        return textStrokeAlpha;
    }

    /**
     * 设置字体阴影色
     *
     * @param shadowColor
     */
    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        if (captionEditor != null) {
            captionEditor.setShadowColor(this.shadowColor);
        }
    }

    /**
     * 获取字体阴影色
     *
     * @return
     */
    public int getShadowColor() {
        return shadowColor;
    }

    /**
     * 获取字幕字体大小
     *
     * @return
     */
    private float getFontSize() {
        return fontSize;
    }

    /**
     * 设置字幕字体文件
     *
     * @param fontFilePath
     */
    public void setFontByFilePath(String fontFilePath) {
        this.fontFilePath = fontFilePath;
        if (captionEditor != null) {
            captionEditor.setFontPath(this.fontFilePath);
        }
    }

    /**
     * 设置字幕显示区域及框图参数
     *
     * @param frameId
     * @param rect           显示区域
     * @param paddingRect    字幕排边
     * @param stretchEnabled 是否使用拉伸框
     * @param stretchRect    拉伸区域
     * @param reversed
     */
    public void setFrameArray(int frameId, RectF rect,
                              RectF paddingRect,
                              SparseArray<FrameInfo> frameInfos,
                              ArrayList<TimeArray> timeArrays,
                              boolean stretchEnabled, RectF stretchRect, boolean reversed) throws InvalidArgumentException {
        // Rejects null or empty rectangles and empty frame or time arrays; stretchRect is only
        // checked when stretching is enabled.
        if (rect == null || paddingRect == null || frameInfos == null || timeArrays == null) {
            throw new InvalidArgumentException("setFrameArray 参数不能为null");
        }
        if (rect.isEmpty() || paddingRect.isEmpty() || frameInfos.size() == 0 || timeArrays.size() == 0) {
            throw new InvalidArgumentException("setFrameArray 参数异常");
        }
        if (stretchEnabled) {
            if (stretchRect == null || stretchRect.isEmpty()) {
                throw new InvalidArgumentException("setFrameArray 拉伸区域异常");
            }
        }
        // Playback of the frame art restarts from its first frame for the new frame set.
        currentFrame = 0;
        showRect = new RectF(rect);
        this.frameId = frameId;
        this.paddingRect = new RectF(paddingRect);
        // textMargin comes from stretchRect even when stretching is disabled.
        this.textMargin = new RectF(stretchRect);
        if (this.frameInfos == null) {
            this.frameInfos = new SparseArray<>();
        } else {
            this.frameInfos.clear();
        }
        if (frameInfos != null) {
            int len = frameInfos.size();
            for (int i = 0; i < len; i++) {
                // The stored array is re-keyed from 0 in the input's index order.
                this.frameInfos.append(i, frameInfos.valueAt(i));
            }
        }
        if (this.frameInfos.size() > 0) {
            FrameInfo fi = this.frameInfos.valueAt(0);
            // The first frame's path becomes framePath, which the editor receives with the frame
            // data.
            this.framePath = fi.path;
        }
        if (this.timeArrays == null) {
            this.timeArrays = new ArrayList<>();
        } else {
            this.timeArrays.clear();
        }
        if (timeArrays != null) {
            int len = timeArrays.size();
            for (int i = 0; i < len; i++) {
                this.timeArrays.add(timeArrays.get(i));
            }
        }
        this.stretchEnabled = stretchEnabled;
        this.reversed = reversed;
        // The live editor's bounds are captured first so that, for an edited caption, computeRects
        // centers on where the caption currently is.
        syncDisplayRect();
        computeRects();
        if (captionEditor != null) {
            captionEditor.setFrameInfo(this.frameId, this.paddingRect,
                    this.frameInfos, this.timeArrays, this.stretchEnabled,
                    this.reversed, new PointF(center.x, center.y),
                    paddingPixels, paddingHeight, textPadding, currentFrame,
                    pixelRect);
            // An open editor gets the new frame layout and is re-centered on the recomputed
            // center.
            centerPoint = new Point((int) (parentSize.x * center.x),
                    (int) (parentSize.y * center.y));
            captionEditor.setCenterPoint(new Point(centerPoint));
        }
    }

    /**
     * 设置Caption显示区域
     *
     * @param rectF
     */
    public void setShowRectF(RectF rectF) {
        // Stores the caller's rectangle without copying it; it only takes effect at the next
        // computeRects, run by editCaptionMode or setFrameArray.
        showRect = rectF;
    }

    /**
     * Recomputes pixel geometry from the fractional fields using the layout's actual size. It does
     * nothing without a bound player.
     */
    private void computeRects() {
        if (videoView != null) {
            int parentWidth = getParentWidth();
            int parentHeight = getParentHeight();
            // Example: showRect (0.3, 0.3, 0.6, 0.7) on 720×1280 gives (216, 384, 432, 896).
            pixelRect = new Rect(
                    (int) (parentWidth * showRect.left),
                    (int) (parentHeight * showRect.top), (int) (parentWidth * showRect.right),
                    (int) (parentHeight * showRect.bottom));

            // An edited caption keeps its last captured position; otherwise it is centered in
            // showRect.
            if (edited) {
                center = new PointF(captionDisplayRect.centerX(),
                        captionDisplayRect.centerY());
            } else {
                center = new PointF(showRect.centerX(), showRect.centerY());
            }
            int width = pixelRect.width();
            int height = pixelRect.height();
            // Left and top insets scale directly, while right and bottom are measured from the far
            // edges; paddingRect (0.1, 0.1, 0.9, 0.9) on a 200-wide rect gives 20 on the left and
            // 20 on the right.
            paddingPixels = new Rect(
                    (int) (width * paddingRect.left),
                    (int) (height * paddingRect.top),
                    (int) (width * (1 - paddingRect.right)),
                    (int) (height * (1 - paddingRect.bottom)));
            // Height of the padded area in pixels, rounded up.
            paddingHeight = (int) Math.ceil(height * paddingRect.height());
            // Rounding up means any fractional pixel of margin grows the inset to the next whole
            // pixel.
            textPadding = new Rect((int) Math.ceil(textMargin.left * width),
                    (int) Math.ceil(textMargin.top * height),
                    (int) Math.ceil(width * (1 - textMargin.right)),
                    (int) Math.ceil(height * (1 - textMargin.bottom)));

        }
    }

    /**
     * 获取字体路径
     *
     * @return
     */
    public String getFontFilePath() {
        return fontFilePath;
    }

    /**
     * 获取字幕旋转角度
     *
     * @return
     */
    public float getRotateCaption() {
        return rotateCaption;
    }

    /**
     * 设置字幕旋转角度
     *
     * @param angle
     */
    public void rotateCaption(float angle) {
        // Stored as given and forwarded to an open editor; apply passes it to the rendered views.
        this.rotateCaption = angle;
        if (captionEditor != null) {
            captionEditor.setRotateAngle(this.rotateCaption);
        }
    }

    /**
     * 设置中心点位置
     *
     * @param point
     */
    public void setCenter(PointF point) {
        // Converts the fraction to pixels with the layout's current size and only acts when the
        // pixel position changes, so a move smaller than one pixel leaves center unchanged. edited
        // is only set while the editor is open.
        if (point != null) {
            //计算绝对位置
            int x = (int) (getParentWidth() * point.x);
            int y = (int) (getParentHeight() * point.y);
            if (!centerPoint.equals(x, y)) {
                centerPoint.set(x, y);
                this.center.set(point);
                if (captionEditor != null) {
                    edited = true;
                    captionEditor.setCenterPoint(new Point(centerPoint));
                }
            }
        }
    }

    /**
     * 平移Caption
     *
     * @param offsetX offsetX
     * @param offsetY offsetY
     */
    public void offSetCenter(float offsetX, float offsetY) {
        // Offsets are fractions of parentSize applied only to an open editor: 0.1 on a 720-wide
        // canvas moves it 72 pixels. The stored center catches up when the editor is closed.
        if ((0 != offsetX || 0 != offsetY) && captionEditor != null) {
            edited = true;
            captionEditor.offsetCenter((int) (offsetX * parentSize.x),
                    (int) (offsetY * parentSize.y));
        }
    }

    /**
     * 同步字幕
     */
    public void updateCaption(VirtualVideo virtualVideo) {
        // The given video is remembered even when nothing is pushed, which only happens after
        // apply, with a bound player, while it is not playing.
        this.virtualVideo = virtualVideo;
        if (applied) {
            if (virtualVideo != null && videoView != null
                    && !videoView.isPlaying()) {
                virtualVideo.updateCaption(videoView, this);
            }
        }
    }


    /**
     * Field order must mirror the Parcel constructor exactly; the tag, the bound video and player,
     * and the editor are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(timelineStart);
        dest.writeFloat(timelineEnd);
        dest.writeParcelable(inAnimation, flags);
        dest.writeParcelable(outAnimation, flags);
        dest.writeInt(captionType == null ? -1 : captionType.ordinal());
        dest.writeParcelable(parentSize, flags);
        dest.writeParcelable(captionDisplayRect, flags);
        dest.writeFloat(this.scale);
        dest.writeParcelable(showRect, flags);
        dest.writeParcelable(pixelRect, flags);
        dest.writeTypedList(subtitles);
        dest.writeString(text);
        dest.writeInt(textAlignment);
        dest.writeByte(shadow ? (byte) 1 : (byte) 0);
        dest.writeByte(bold ? (byte) 1 : (byte) 0);
        dest.writeByte(italic ? (byte) 1 : (byte) 0);
        dest.writeInt(textColor);
        dest.writeInt(textColorAlpha);
        dest.writeInt(textStrokeAlpha);
        dest.writeFloat(textStrokeWidth);
        dest.writeInt(shadowColor);
        dest.writeFloat(fontSize);
        dest.writeString(fontFilePath);
        dest.writeParcelable(paddingRect, flags);
        dest.writeSparseArray(frameInfos);
        dest.writeList(timeArrays);
        dest.writeInt(frameId);
        dest.writeByte(stretchEnabled ? (byte) 1 : (byte) 0);
        dest.writeByte(reversed ? (byte) 1 : (byte) 0);
        dest.writeParcelable(center, flags);
        dest.writeParcelable(paddingPixels, flags);
        dest.writeInt(paddingHeight);
        dest.writeParcelable(textPadding, flags);
        dest.writeParcelable(textMargin, flags);
        dest.writeString(framePath);
        dest.writeInt(currentFrame);
        dest.writeFloat(ratio);
        dest.writeFloat(rotateCaption);
        dest.writeParcelable(centerPoint, flags);
        dest.writeByte(applied ? (byte) 1 : (byte) 0);
        dest.writeByte(edited ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel stores these by ordinal, so reordering or inserting constants changes how stored
     * parcels are read.
     */
    public enum CaptionType {
        sub, //字幕
        special //特殊字幕
    }
}
