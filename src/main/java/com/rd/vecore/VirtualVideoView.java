/*
 * A FrameLayout that stacks an EnhancePlaybackView filling the whole view and, centered above it,
 * a PreviewFrameLayout that holds a caption layer. Most public methods forward to the playback
 * view, turning its millisecond times into seconds. build resets the playback view, binds it to
 * VirtualVideo, and then has the lazily created VirtualVideo build into this view through the
 * package-private add and refresh methods, which all end in addDataSource, addAudioSource or
 * updatePreparedSource. The playback listener wrapper sizes the preview layout to the video's
 * aspect ratio once playback is prepared. On each position report, and on every seekTo, captions
 * whose timeline no longer covers the time leave edit mode.
 */
package com.rd.vecore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.rd.lib.ui.PreviewFrameLayout;
import com.rd.vecore.exception.InvalidStateException;
import com.rd.vecore.models.AspectRatioFitMode;
import com.rd.vecore.models.caption.CaptionObject;
import com.rd.vecore.utils.Log;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VisualMediaObject;

/**
 * 预览显示
 */
public final class VirtualVideoView extends FrameLayout {
    /**
     * Created lazily by getVirtualVideo; cleanUp releases it only if it already exists.
     */
    private VirtualVideo virtualVideo;
    private PreviewFrameLayout previewLayout;
    private EnhancePlaybackView playbackView;
    private String tag = "VirtualVideoView";
    /**
     * Holds caption views tagged with their CaptionObject; it fills previewLayout, whose aspect
     * ratio is set from the video size once playback is prepared.
     */
    private FrameLayout captionLayer;
    @Deprecated
    public static int INFO_WHAT_PLAYBACK_PREPARING = 2;

    @Deprecated
    public static int MEDIA_INFO_GET_VIDEO_HIGHTLIGHTS = 201;
    private float previewAspectRatio = 0;

    /**
     * Child order sets drawing order: the playback view is added first, so the preview layout with
     * the caption layer is drawn above it, centered, at full width and wrapped height.
     */
    public VirtualVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playbackView = new EnhancePlaybackView(context, attrs);
        addView(playbackView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        previewLayout = new PreviewFrameLayout(context, null);
        captionLayer = new FrameLayout(context);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        previewLayout.addView(captionLayer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(previewLayout, params);
    }

    public FrameLayout getWordLayout() {
        return captionLayer;
    }

    /**
     * 更新字幕层可见性
     *
     * @param time
     */

    private void updateCaptionVisibility(float time) {
        int childcount = captionLayer.getChildCount();
        View childView;
        Object tag;
        CaptionObject captionObject;
        // Walked from the end, so a child removed here or by quitEditCaptionMode shifts none
        // still to be checked.
        for (int i = childcount - 1; i >= 0; i--) {
            childView = captionLayer.getChildAt(i);
            if (childView == null) {
                continue;
            }
            tag = childView.getTag();
            // A child with no tag is treated as not being a caption and is taken out of the layer.
            if (tag == null) {
                captionLayer.removeView(childView);
                continue;
            }
            captionObject = (CaptionObject) tag;
            if (captionObject == null) {
                continue;
            }
            // 当前时间在 字幕的时间线 
            boolean bShow = captionObject.getTimelineStart() <= time && time <= captionObject.getTimelineEnd();
            if (!bShow) { //隐藏字幕
                captionObject.quitEditCaptionMode(false);
            }
        }
    }

    /**
     * config surfaceview on top or not
     *
     * @Title: setZOrderOnTop
     */
    public void setZOrderOnTop(boolean onTop) {
        playbackView.setZOrderOnTop(onTop);
    }

    /**
     * config surfaceview to the media overlay position or not
     *
     * @Title: setZOrderMediaOverlay
     */
    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        playbackView.setZOrderMediaOverlay(isMediaOverlay);
    }

    /**
     * the UI and layout params etc.
     *
     * @Title: setZOrder
     */
    public void setZOrder(boolean onTop, boolean isMediaOverlay) {
        setZOrderOnTop(onTop);
        setZOrderMediaOverlay(isMediaOverlay);
    }

    /**
     * Package-private layout settings passed straight to the playback view; all three are applied
     * on every call.
     */
    void layoutPreview(int maxResize, float fixedAspectRatio, boolean calcSquare) {
        playbackView.setMaximumWH(maxResize);
        playbackView.setFixedAspectRatio(fixedAspectRatio);
        playbackView.setCalcSquare(calcSquare);
    }

    public void refresh() {
        playbackView.refresh();
    }


    /**
     * Creates the VirtualVideo on first use, so this never returns null.
     */
    public VirtualVideo getVirtualVideo() {
        if (virtualVideo == null)
            virtualVideo = new VirtualVideo();
        return virtualVideo;
    }

    /**
     * The playback view is reset and bound to VirtualVideo before VirtualVideo builds into this
     * view, so the sources it adds during build reach this playback view through the add methods
     * below.
     */
    public void build() throws InvalidStateException {
        Log.i(tag, "build");
        playbackView.reset();
        VirtualVideo.bindPlaybackView(playbackView);
        getVirtualVideo().build(this);
    }

    protected void addDataSource(MediaObject mediaObject) {
        playbackView.addDataSource(mediaObject);
    }

    // The names VirtualVideo adds its engine objects under: all go in as data sources.
    void addVisualMediaObject(VisualMediaObject item) {
        addDataSource(item);
    }

    void addSubtitleEffect(SubtitleEffectsObject effect) {
        addDataSource(effect);
    }

    void addMediaObject(MediaObject item) {
        addDataSource(item);
    }

    void addAnimationEffects(AnimationEffects effect) {
        addDataSource(effect);
    }

    void addTransition(Transition transition) {
        addDataSource(transition);
    }

    /**
     * Passes clear as false, so audio already added is kept and this one is appended.
     */
    void addAudioObject(AudioObject audio) {
        addAudioSource(audio, false);
    }

    /**
     * With clear, all audio is removed first; (null, true) only clears.
     */
    void refreshAudio(AudioObject audio, boolean clear) {
        addAudioSource(audio, clear);
    }

    void refreshAnimationEffects(AnimationEffects oldEffect, AnimationEffects newEffect) {
        updatePreparedSource(oldEffect, newEffect, false);
    }

    void refreshSubtitleEffect(SubtitleEffectsObject oldEffect, SubtitleEffectsObject newEffect,
                               boolean deleteFile) {
        updatePreparedSource(oldEffect, newEffect, deleteFile);
    }

    /**
     * The two-argument form always passes true for the settings flag.
     */
    protected void updatePreparedSource(MediaObject oldObj, MediaObject newObj) {
        playbackView.updatePreparedSource(oldObj, newObj, true);
    }

    /**
     * The flag is passed through unchanged: refreshSubtitleEffect sends its deleteFile value here
     * and refreshAnimationEffects sends false.
     */
    protected void updatePreparedSource(MediaObject oldObj, MediaObject newObj, boolean
            isUpdateSettings) {
        playbackView.updatePreparedSource(oldObj, newObj, isUpdateSettings);
    }

    protected void addAudioSource(AudioObject audio, boolean clear) {
        playbackView.addAudioSource(audio, clear);
    }

    /**
     * 返回设置的预览宽高比
     *
     * @return
     */
    protected float getPreviewAspectRatio() {
        return previewAspectRatio;
    }

    /**
     * Maps the mode to the playback view's layout mode: IGNORE_ASPECTRATIO to 0, KEEP_ASPECTRATIO
     * to 1, KEEP_ASPECTRATIO_EXPANDING to 2. A null or any other mode is only logged and leaves
     * the current layout mode unchanged.
     */
    public void setAspectRatioFitMode(AspectRatioFitMode mode) {
        Log.i(tag, "AspectRatioFitMode :" + (mode != null ? mode : "null"));
        if (mode == AspectRatioFitMode.IGNORE_ASPECTRATIO) {
            //畸形
            playbackView.setLayoutMode(0);
        } else if (mode == AspectRatioFitMode.KEEP_ASPECTRATIO) {
            //居中
            playbackView.setLayoutMode(1);
        } else if (mode == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
            //裁剪
            playbackView.setLayoutMode(2);
        }

    }

    public void setPreviewAspectRatio(float previewAspectRatio) {
        Log.i(tag, "setPreviewAspectRatio :" + previewAspectRatio);
        playbackView.setFixedAspectRatio(previewAspectRatio);
        // getPreviewAspectRatio returns only what was set here. The default is 0, and
        // layoutPreview does not change it.
        this.previewAspectRatio = previewAspectRatio;

    }

    /**
     * @param listener
     */
    public void setOnPlaybackListener(final VideoViewListener listener) {

        // A null listener clears the playback view's listener instead of installing a wrapper.
        if (listener == null) {
            playbackView.setOnPlaybackListener(null);
        } else {
            playbackView.setOnPlaybackListener(new EnhancePlaybackView.PlaybackListener() {


                @Override
                public void onPlayerPrepared(EnhancePlaybackView editor) {
                    // Adding 0.0 forces floating-point division, so 1280 by 720 gives about 1.778
                    // rather than the integer 1.
                    if (previewLayout != null) {
                        previewLayout.
                                setAspectRatio(playbackView.getVideoWidth() / (playbackView.getVideoHeight() + 0.0));
                    }
                    // The preview layout is resized before the client's callback runs.
                    listener.onPlayerPrepared();
                }

                @Override
                public boolean onPlayerError(EnhancePlaybackView editor, int what, int extra) {
                    listener.onPlayerError(what, extra);
                    // The client's return value is dropped; false is always returned to the
                    // playback view.
                    return false;
                }

                @Override
                public void onPlayerCompletion(EnhancePlaybackView editor) {
                    listener.onPlayerCompletion();
                }

                @Override
                public void onGetCurrentPosition(EnhancePlaybackView editor,
                                                 int milliseconds) {
                    // Milliseconds become seconds, e.g. 2500 becomes 2.5; the same value is given
                    // to the client and then used for caption visibility.
                    final float seconds = milliseconds / 1000f;
                    listener.onGetCurrentPosition(seconds);

                    updateCaptionVisibility(seconds);
                }
            });
        }
    }

    /**
     * Set listener to monitor playback status.
     *
     * @param listener {@link com.rd.vecore.VirtualVideo.OnInfoListener}
     */
    public void setOnInfoListener(final VirtualVideo.OnInfoListener listener) {
        // The adapter drops the editor argument and returns the client's result unchanged; null
        // removes the listener.
        if (listener == null) {
            playbackView.setOnInfoListener(null);
        } else {
            playbackView.setOnInfoListener(new EnhanceVideoEditor.OnInfoListener() {

                @Override
                public boolean onInfo(EnhanceVideoEditor enhanceVideoEditor, int what, int extra, Object extraObject) {
                    return listener.onInfo(what, extra, extraObject);
                }

            });
        }
    }

    /**
     * Clear frame cache or not.
     *
     * @param clearFirst Clear frame cache.
     */
    public void setClearFirst(boolean clearFirst) {
        Log.i(tag, "setClearFirst :" + clearFirst);
        playbackView.setClearFirst(clearFirst);
    }

    /**
     * Set auto repeat
     *
     * @param autoRepeat
     */
    public void setAutoRepeat(boolean autoRepeat) {
        Log.i(tag, "setAutoRepeat :" + autoRepeat);
        playbackView.setAutoRepeat(autoRepeat);
    }

    public void setFilterType(int type) {
        playbackView.setFilterType(type);
    }

    public void setSWDecoderSize(int size) {
        playbackView.setSWDecoderSize(size);
    }

    /**
     * 设置降噪等级
     *
     * @param level 噪声消除等级
     * @return 是否设置成功
     */
    public boolean setAudioNsLevel(int level) {
        // The level is also recorded on the VirtualVideo when one exists, but the result comes
        // only from the playback view.
        if (virtualVideo != null) {
            virtualVideo.setAudioNsLevel(level);
        }

        return playbackView.setAudioNsLevel(level);
    }

    /**
     * 获取当前降噪等级
     *
     * @return NS等级
     */
    public int getAudioNsLevel() {
        return playbackView.getAudioNsLevel();
    }

    /**
     * 开始预览
     */
    public void start() {
        Log.i(tag, "start ");
        playbackView.start();
    }

    /**
     * pause preview
     */
    public void pause() {
        Log.i(tag, "pause");
        playbackView.pause();
    }

    /**
     * 停止预览
     */
    public void stop() {
        Log.i(tag, "stop");
        playbackView.stop();
    }

    /**
     * 获取预览的真实视频宽.
     *
     * @return int
     */
    public int getVideoWidth() {
        return playbackView.getVideoWidth();
    }

    /**
     * 获取预览的真实视频高.
     *
     * @return int
     */
    public int getVideoHeight() {
        return playbackView.getVideoHeight();
    }

    /**
     * The playback view reports milliseconds; e.g. 90500 becomes 90.5 seconds.
     */
    public float getDuration() {
        return playbackView.getDuration() / 1000.0f;
    }

    /**
     * Same conversion as getDuration: milliseconds divided by 1000.
     */
    public float getCurrentPosition() {
        return playbackView.getCurrentPosition() / 1000.0f;
    }

    /**
     * 跳转到指定时间戳位置。
     *
     * @param seconds 跳转的时间戳，单位秒
     */
    public void seekTo(float seconds) {
        Log.d(tag, String.format("seekTo:%.2f", seconds));
        // Captions are checked even for a negative time, which the seek below then ignores.
        updateCaptionVisibility(seconds);
        if (seconds >= 0) {
            // Seconds are truncated to whole milliseconds, e.g. 1.2345 becomes 1234.
            playbackView.seekTo((int) (seconds * 1000));
        }
    }

    /**
     * 是否为播放状态
     */
    public boolean isPlaying() {
        return playbackView.isPlaying();
    }

    /**
     * The listener interface in seconds; the wrapper in setOnPlaybackListener ignores the boolean
     * from onPlayerError.
     */
    public interface VideoViewListener {
        void onPlayerPrepared();

        boolean onPlayerError(int what, int extraInfo);

        void onPlayerCompletion();

        void onGetCurrentPosition(float seconds);
    }

    /**
     * 清理预览资源
     */
    public void cleanUp() {
        Log.i(tag, "cleanUp ");
        // The field is checked first, so cleanUp never creates a VirtualVideo just to release it.
        if (virtualVideo != null) {
            getVirtualVideo().release();
        }
        playbackView.cleanUp();
    }

    /**
     * 恢复预览的初始值
     */
    public void reset() {
        // Repeats build's first two steps, then resets the VirtualVideo instead of building it;
        // getVirtualVideo creates one if none exists, so the null check always passes.
        playbackView.reset();
        VirtualVideo.bindPlaybackView(playbackView);
        if (getVirtualVideo() != null)
            getVirtualVideo().reset();
    }

    /**
     * The color goes to the playback view, not to this FrameLayout's own background.
     */
    @Override
    public void setBackgroundColor(int color) {
        playbackView.setBackgroundColor(color);
    }
}
