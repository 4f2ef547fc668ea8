/*
 * Collects scenes, music, effects, subtitles, captions, a watermark and a trailer, and turns them
 * into engine media objects for a preview view, a snapshot editor or an export editor. Add and set
 * calls only fill the model lists. Build, buildEditor and export convert them through
 * buildVisualMediaObjects, getAnimationEffects, buildSubtitleEffects and getTransitions, and keep
 * the results in fields that the later update and delete calls change in place. videoSize is
 * shared state: each build recomputes it from the scenes and an aspect ratio before any object
 * position is derived from it. Static helpers probe single files for snapshots, media info and
 * output rectangles, and reset recycles the engine objects, releases both editors and empties the
 * model.
 */
package com.rd.vecore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;

import com.rd.auth.RdAuth;
import com.rd.lib.utils.CoreUtils;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.exception.InvalidStateException;
import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.AnimationObject;
import com.rd.vecore.models.AspectRatioFitMode;
import com.rd.vecore.models.EffectResource;
import com.rd.vecore.models.EffectType;
import com.rd.vecore.models.FlipType;
import com.rd.vecore.models.MediaType;
import com.rd.vecore.models.MusicFilterType;
import com.rd.vecore.models.PermutationMode;
import com.rd.vecore.models.Scene;
import com.rd.vecore.models.SubtitleObject;
import com.rd.vecore.models.Trailer;
import com.rd.vecore.models.Transition;
import com.rd.vecore.models.TransitionType;
import com.rd.vecore.models.VideoConfig;
import com.rd.vecore.models.VisualFilterConfig;
import com.rd.vecore.models.VisualFilterInterface;
import com.rd.vecore.models.Watermark;
import com.rd.vecore.models.WatermarkBuilder;
import com.rd.vecore.models.caption.CaptionObject;
import com.rd.vecore.models.theme.ThemeInfo2;
import com.rd.vecore.utils.Log;
import com.rd.vecore.utils.MiscUtils;
import com.rd.vecore.utils.subtitle.AnimationEffectsSource;
import com.rd.vecore.utils.subtitle.AnimationUtils;
import com.rd.vecore.utils.subtitle.CaptionEffectUtils;
import com.rd.vecore.utils.subtitle.EffectApplier;
import com.rd.xpk.editor.EditorControl;
import com.rd.xpk.editor.EnhancePlaybackView;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AacConfig;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.AspectMediaObject;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.MediaObjectGroup;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.VideoEncodeConfig;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualMediaObject;
import com.rd.xpk.editor.transition.TransitionBlinkBlack;
import com.rd.xpk.editor.transition.TransitionBlinkWhite;
import com.rd.xpk.editor.transition.TransitionDown;
import com.rd.xpk.editor.transition.TransitionGray;
import com.rd.xpk.editor.transition.TransitionLeft;
import com.rd.xpk.editor.transition.TransitionOverlap;
import com.rd.xpk.editor.transition.TransitionRight;
import com.rd.xpk.editor.transition.TransitionUp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 相对视频，以景为主体来编辑，自动获取影片总长度。
 */
public class VirtualVideo implements VisualFilterInterface {
    private static String TAG = "VirtualVideo";
    /**
     * 播放准备中
     */
    public static final int INFO_WHAT_PLAYBACK_PREPARING = 2;
    public static final int INFO_WHAT_RESTART_WHILE_AUTO_REPEAT = 202;
    public static int INFO_WHAT_GET_VIDEO_HIGHTLIGHTS = 201;

    /**
     * Result codes compared with engine return values; export passes any synchronous save result
     * below RESULT_SUCCESS straight to ExportListener.onExportEnd.
     */
    public static int RESULT_SUCCESS = 0;
    public static int RESULT_SUCCESS_AND_ALL_KEY_FRAMES = 2;
    public static int RESULT_EDITOR_NO_MEDIA = -9;
    /**
     * 通用导出取消码
     */
    public static int RESULT_EXPORT_CANCEL = -8;
    /**
     * 请使用{@link #RESULT_EXPORT_CANCEL}
     */
    @Deprecated
    public static int RESULT_SAVE_CANCEL = -8;
    public static int RESULT_CORE_API_CALL_FAILED = -7;
    public static int RESULT_CORE_ERROR_LOW_DISK = -281;
    public static int RESULT_CORE_ERROR_OPEN_VIDEO_ENCODER = -260;
    public static int RESULT_CORE_ERROR_OPEN_AUDIO_ENCODER = -261;
    public static int RESULT_CORE_ERROR_OPEN_VIDEO_DECODER = -262;
    public static int RESULT_CORE_ERROR_OPEN_AUDIO_DECODER = -263;
    public static int RESULT_CORE_ERROR_ENCODE_VIDEO = -264;
    public static int RESULT_CORE_ERROR_ENCODE_AUDIO = -265;
    public static int RESULT_CORE_ERROR_DECODE_VIDEO = -266;
    public static int RESULT_CORE_ERROR_DECODE_AUDIO = -267;
    public static int RESULT_CORE_ERROR_UNKNOWN = -257;

    /**
     * 应用认证失败
     */
    public final static int RESULT_APPVERIFY_ERROR = -2002;

    /**
     * Kept within 0..3 by setAudioNsLevel; given to the export editor in export and to the preview
     * in build(VirtualVideoView), so a change takes effect at the next build or export.
     */
    private int audioNsLevel;// 音频降噪等级

    /**
     * Output size in pixels read by every object builder. Each build resets it, to 0x0, to a
     * screen width by 0 or to the export config's size, and getMediaObjectOutSize then completes
     * it. It must be computed before media rectangles, subtitle effects or the watermark are
     * placed, because all of them scale normalized rectangles by it.
     */
    private Size videoSize = new Size(0, 0);
    /**
     * Timeline cap in milliseconds set by setExportDuration, where 0 means no cap.
     * buildVisualMediaObjects stops adding scenes once its running duration reaches the cap and
     * trims the media that would cross it.
     */
    private int exportDuration = 0;// 导出总时长

    /**
     * previewEditor is created lazily by buildEditor for snapshots, and exportEditor lazily by
     * export. The export editor is released and set to null in onSavePost, and reset releases and
     * nulls both.
     */
    private EnhanceVideoEditor previewEditor, exportEditor;

    /**
     * Read through RdVECore.getMediaObjects in addThemeSources when theme music is gathered; reset
     * sets it back to false.
     */
    public void removeMVMusic(boolean isRemove) {
        this.mvMusicRemoved = isRemove;
    }

    /**
     * Theme id that addThemeSources looks up with RdVECore.findThemeById at every build; reset
     * sets it back to 0.
     */
    public void setMV(int mvId) {
        this.mvId = mvId;
    }

    public int getCurrentMVId() {
        return mvId;
    }

    /**
     * Trims the file to start..end seconds and leaves the timeline range at 0..0, with normal
     * filter, speed 1 and the regular music list. The 0..0 timeline passes the validity check in
     * addMusic(Music, boolean).
     */
    public Music addMusic(String musicPath, float start, float end, int volume)
            throws InvalidArgumentException {
        return addMusicWithRange(musicPath, start, end, 0, 0, volume, 1f,
                MusicFilterType.MUSIC_FILTER_NORMAL, false);
    }

    /**
     * Places the file on the timeline from startTime to endTime seconds with a 0..0 trim range.
     * isLoop is passed as the extra argument, so true puts the audio into extraMusicObjects.
     */
    public Music addMusic(String musicPath, float startTime, float endTime,
                          int volume, float speed, boolean isLoop)
            throws InvalidArgumentException {

        return addMusicWithRange(musicPath, 0, 0, startTime, endTime, volume,
                speed, MusicFilterType.MUSIC_FILTER_NORMAL, isLoop);
    }

    /**
     * Sets both the trim range and the timeline range in seconds; isLoop again becomes the extra
     * argument that picks extraMusicObjects.
     */
    public Music addMusic(String musicPath, float start, float end,
                          float startTime, float endTime, int volume, float speed,
                          boolean isLoop) throws InvalidArgumentException {
        return addMusicWithRange(musicPath, start, end, startTime, endTime,
                volume, speed, MusicFilterType.MUSIC_FILTER_NORMAL, isLoop);
    }

    /**
     * Builds a Music model from values in seconds and registers it through addMusic(Music,
     * boolean), which converts them to milliseconds. The returned Music is linked to an engine
     * AudioObject only if the timeline check there passed.
     */
    private Music addMusicWithRange(String musicPath, float start, float end,
                                    float startTime, float endTime, int volume, float speed,
                                    MusicFilterType musicFilter, boolean extra)
            throws InvalidArgumentException {

        Music music = VirtualVideo.createMusic(musicPath);
        music.setTimeRange(start, end);
        music.setTimelineRange(startTime, endTime);
        music.setMixFactor(volume);
        music.setSpeed(speed);
        music.setMusicFilter(musicFilter);
        addMusic(music, extra);
        return music;
    }

    public VirtualVideo addMusic(Music music) throws InvalidArgumentException {
        return addMusic(music, false);
    }

    /**
     * Converts a Music into an engine AudioObject, multiplying every seconds value by 1000 and
     * truncating it. If the engine cannot open the path as audio, this throws. If the timeline is
     * rejected, the error is logged and the music is dropped, but the call still returns this
     * without throwing.
     */
    public VirtualVideo addMusic(Music music, boolean extra)
            throws InvalidArgumentException {
        MediaObject obj = EnhanceVideoEditor.createMediaObject(null,
                music.getMusicPath(), true);
        if (obj != null && obj instanceof AudioObject) {
            AudioObject audio = (AudioObject) obj;
            audio.setTimeRange((int) (music.getTrimStart() * 1000),
                    (int) (music.getTrimEnd() * 1000));
            audio.setTimelineRange((int) (music.getTimelineStart() * 1000),
                    (int) (music.getTimelineEnd() * 1000));
            // Rejects a timeline whose start is not before its end unless both are 0. For example,
            // 5 s..3 s gives 5000 >= 3000 with nonzero values and is rejected, while 0..0 is
            // accepted.
            if (audio.getTimelineFrom() >= audio.getTimelineTo()
                    && (audio.getTimelineTo() != 0 || audio.getTimelineFrom() != 0)) {
                Log.e(TAG, "addMusic invalid timeline: "
                        + audio.getTimelineFrom() + "," + audio.getTimelineTo());
            } else {
                audio.setMixFactor(music.getMixFactor());
                audio.setSpeed(music.getSpeed());
                audio.setFadeInOut((int) (music.getFadeIn() * 1000),
                        (int) (music.getFadeOut() * 1000));
                // The filter is stored by its enum ordinal, so the order of the MusicFilterType
                // constants is what the engine receives.
                audio.setAudioFilterType(music.getMusicFilter().ordinal());
                music.setAudioObject(audio);
                // The list choice matters later: setMusicMixFactor changes only musicObjects,
                // while setOriginalMixFactor and both setMusicFilter overloads change
                // extraMusicObjects together with the video tracks.
                if (extra) {
                    extraMusicObjects.add(audio);
                } else {
                    musicObjects.add(audio);
                }
                musicList.add(music);
            }
            return this;
        }

        throw new InvalidArgumentException("Add invalid music..");
    }

    /**
     * Holds the ImageObjects made for keyframe sections of images. It is cleared at the start of
     * each buildVisualMediaObjects and recycled in reset.
     */
    private List<MediaObject> allMediaObjects = new ArrayList<MediaObject>();
    /**
     * The per-scene visual objects from the latest build, in scene order. Callers refill it after
     * buildVisualMediaObjects clears it, and getTransitions pairs neighbouring entries by index.
     */
    private List<VisualMediaObject> visualMediaObjects = new ArrayList<VisualMediaObject>();

    public static interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param what  the type of info or warning.
         * @param extra an extra code, specific to the info.
         */
        boolean onInfo(int what, int extra, Object obj);
    }

    /**
     * The VideoObjects from the latest build that have an audio track which is not muted. Volume
     * and filter setters iterate this list, so their changes last only until the next build
     * recreates these objects.
     */
    private List<VideoObject> videoObjects = new ArrayList<VideoObject>();
    /**
     * Regular background music as engine objects; it is the only list setMusicMixFactor touches.
     */
    private List<AudioObject> musicObjects = new ArrayList<AudioObject>();
    /**
     * Music added with extra set to true. Volume and filter setters treat it together with the
     * video tracks.
     */
    private List<AudioObject> extraMusicObjects = new ArrayList<AudioObject>();
    /**
     * The Music models whose AudioObjects were accepted. reset unlinks each model before clearing
     * the list.
     */
    private List<Music> musicList = new ArrayList<Music>();

    /**
     * Indexes effectResources by type so clearEffect can remove one type; both structures must
     * change together.
     */
    private Map<EffectType, List<EffectResource>> effectsByType = new HashMap<EffectType, List<EffectResource>>();
    private List<EffectResource> effectResources = new ArrayList<EffectResource>();

    /**
     * Engine animation effects rebuilt from effectResources at each build. updateEffects swaps
     * them out of a preview and recycles them, and reset recycles them.
     */
    private List<AnimationEffects> animationEffects = new ArrayList<AnimationEffects>();


    private Trailer trailer;
    /**
     * The preview aspect ratio stored by build(VirtualVideoView) and reused by buildEditor for
     * snapshots; it is 0 after reset.
     */
    private float aspectRatio = 0;

    private List<Scene> scenes = new ArrayList<Scene>();
    private List<SubtitleObject> subtitles = new ArrayList<SubtitleObject>();
    private List<CaptionObject> captions = new ArrayList<CaptionObject>();
    private Watermark watermark;
    /**
     * Set by build(VirtualVideoView) and cleared only by reset; export throws while it is true.
     */
    private boolean playing;
    private int mvId = 0;

    private WatermarkBuilder watermarkBuilder;

    private boolean mvMusicRemoved = false;

    private List<VisualFilterConfig> visualFilterConfigs = new ArrayList<VisualFilterConfig>();
    /**
     * Only decides whether theme sources go in before (true) or after (false) the subtitle effects
     * in both build paths.
     */
    private boolean titlingEnabled = true;

    /**
     * Every engine subtitle effect currently built. Each SubtitleObject tags its own effect and
     * each CaptionObject tags a map of its effects, so the update and delete methods can find them
     * here.
     */
    private List<SubtitleEffectsObject> subtitleEffects = new ArrayList<SubtitleEffectsObject>();
    private CaptionEffectUtils subtitleEffectBuilder = new CaptionEffectUtils();

    public VirtualVideo() {
        titlingEnabled = true;
        videoObjects = new ArrayList<VideoObject>();
        musicObjects = new ArrayList<AudioObject>();
        extraMusicObjects = new ArrayList<AudioObject>();
        musicList = new ArrayList<Music>();
        effectsByType = new HashMap<EffectType, List<EffectResource>>();
        effectResources = new ArrayList<EffectResource>();
        animationEffects = new ArrayList<AnimationEffects>();
        scenes = new ArrayList<Scene>();
        subtitles = new ArrayList<SubtitleObject>();
        captions = new ArrayList<CaptionObject>();
        mvId = 0;
        mvMusicRemoved = false;
        visualFilterConfigs = new ArrayList<VisualFilterConfig>();
        subtitleEffects = new ArrayList<SubtitleEffectsObject>();
        subtitleEffectBuilder = new CaptionEffectUtils();
    }

    /**
     * 添加场景
     */
    public synchronized VirtualVideo addScene(Scene scene) {
        scenes.add(scene);
        List<com.rd.vecore.models.MediaObject> medias = scene.getAllMedia();
        for (int i = 0; medias != null && i < medias.size(); i++) {
            medias.get(i).bindImageObjectInternal(null);
            medias.get(i).bindImageObjectListInternal(null);
        }
        return this;
    }

    /**
     * 添加字幕
     */
    public VirtualVideo addSubtitle(SubtitleObject subtitleObj) {
        subtitles.add(subtitleObj);
        return this;
    }

    /**
     * 添加新字幕
     */
    public VirtualVideo addCaption(CaptionObject object) {
        captions.add(object);
        return this;
    }

    /**
     * 获取总时长
     */
    public float getDuration() {
        float allDuration = 0;
        for (int i = 0; i < scenes.size(); i++) {
            Scene item = scenes.get(i);
            float transitionDuration = 0;
            if (i == scenes.size() - 1) {// 最后一个场景没有转场
            } else {
                Transition transition = item.getTransition();
                Scene nextScene = scenes.get(i + 1);
                if (item.getDuration() >= 0.5
                        && nextScene.getDuration() >= 0.5 && transition != null
                        && transition.getType() != TransitionType.TRANSITION_BLINK_WHITE
                        && transition.getType() != TransitionType.TRANSITION_BLINK_BLACK
                        && transition.getType() != TransitionType.TRANSITION_NULL) {
                    transitionDuration = transition.getDuration();
                }
            }
            allDuration += (item.getDuration() - transitionDuration);
        }
        return allDuration;
    }

    /**
     * A null type is ignored. Each effect is stored in effectResources in insertion order, which
     * later fixes merge priority, and also under its type for clearEffect. Changes reach a preview
     * only after a build or updateEffects.
     */
    public VirtualVideo addEffect(EffectType effectType, float startTime,
                                  float endTime, Object... extraArgs)
            throws InvalidArgumentException {
        if (effectType != null) {
            EffectResource item = new EffectResource(effectType, startTime,
                    endTime, extraArgs);
            effectResources.add(item);
            List<EffectResource> itemResources = null;
            if (effectsByType.keySet().contains(effectType)) {
                itemResources = effectsByType.get(effectType);
            } else {
                itemResources = new ArrayList<EffectResource>();
            }
            itemResources.add(item);
            effectsByType.put(effectType, itemResources);
        }
        return this;
    }

    /**
     * 添加水印
     */
    @Deprecated
    public VirtualVideo addWatermark(Watermark watermark) {
        return setWatermark(watermark);
    }

    /**
     * 设置水印
     */
    public VirtualVideo setWatermark(Watermark watermark) {
        this.watermark = watermark;
        return this;
    }

    public VirtualVideo setWatermark(WatermarkBuilder watermarkBuilder) {
        this.watermarkBuilder = watermarkBuilder;
        return this;
    }

    public VirtualVideo setTrailer(Trailer trailer) {
        this.trailer = trailer;
        return this;
    }

    /**
     * Removes that type's resources from the flat list by equality and empties the per-type list,
     * leaving the key mapped to an empty list. Like addEffect, this takes effect at the next build
     * or updateEffects.
     */
    public VirtualVideo clearEffect(EffectType effectType) {
        if (effectsByType.keySet().contains(effectType)) {
            List<EffectResource> itemResources = effectsByType.get(effectType);
            if (itemResources != null) {
                for (EffectResource item : itemResources) {
                    effectResources.remove(item);
                }
                itemResources.clear();
            }
        }
        return this;
    }

    /**
     * Drops every resource of every type; the built animation effects stay in place until the next
     * build or updateEffects.
     */
    public VirtualVideo clearEffects() {
        effectsByType.clear();
        effectResources.clear();
        return this;
    }

    /**
     * Drops the engine audio objects without recycling them, while musicList keeps its Music
     * entries; a running preview sees this only after updateMusic or a new build.
     */
    public VirtualVideo clearMusic() {
        extraMusicObjects.clear();
        musicObjects.clear();
        return this;
    }

    /**
     * 改变滤镜
     *
     * @param filterId 滤镜id
     */
    public boolean changeFilter(int filterId) {
        List<VisualFilterConfig> configList = new ArrayList<VisualFilterConfig>();
        configList.add(new VisualFilterConfig(filterId));
        try {
            changeFilterList(configList);
            return true;
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replaces the stored configs with the entries of configList, then hands the stored list to
     * every current scene. A null or empty list still clears the stored configs, but returns
     * before touching the scenes, so the scenes keep their previous filters.
     */
    @Override
    public void changeFilterList(List<VisualFilterConfig> configList)
            throws InvalidArgumentException {
        if (visualFilterConfigs == null) {
            visualFilterConfigs = new ArrayList<VisualFilterConfig>();
        } else {
            visualFilterConfigs.clear();
        }
        for (int i = 0; configList != null && i < configList.size(); i++) {
            visualFilterConfigs.add(configList.get(i));
        }
        if (configList == null || configList.size() <= 0)
            return;

        for (int i = 0; i < scenes.size(); i++) {
            scenes.get(i).changeFilterList(visualFilterConfigs);
        }
    }

    /**
     * Stores a single config with these values and applies them scene by scene; if a scene throws,
     * the scenes before it are already changed.
     */
    @Override
    public void changeFilter(int filterId, float... values)
            throws InvalidArgumentException {
        if (visualFilterConfigs == null) {
            visualFilterConfigs = new ArrayList<VisualFilterConfig>();
        } else {
            visualFilterConfigs.clear();
        }
        visualFilterConfigs.add(new VisualFilterConfig(filterId, values));

        for (int i = 0; i < scenes.size(); i++) {
            scenes.get(i).changeFilter(filterId, values);
        }
    }

    /**
     * Stores this one config and applies it scene by scene, with the same partial effect if a
     * scene throws.
     */
    @Override
    public void changeFilter(VisualFilterConfig config)
            throws InvalidArgumentException {
        if (visualFilterConfigs == null) {
            visualFilterConfigs = new ArrayList<VisualFilterConfig>();
        } else {
            visualFilterConfigs.clear();
        }
        visualFilterConfigs.add(config);
        for (int i = 0; i < scenes.size(); i++) {
            scenes.get(i).changeFilter(config);
        }
    }


    /**
     * Builds the preview editor without forcing snapshot mode; scenes in COMBINATION_MODE still
     * turn it on.
     */
    @Deprecated
    public VirtualVideo build(Context context) throws InvalidStateException {
        return buildEditor(context, false);
    }

    /**
     * Creates or resets previewEditor and refills it from the model. videoSize is zeroed first so
     * getMediaObjectOutSize derives a new size. Snapshot mode is forced on when any scene uses
     * COMBINATION_MODE. Custom filters are registered after the sources are added and before
     * prepare, which receives width divided by height.
     */
    private synchronized VirtualVideo buildEditor(Context context,
                                                  boolean isSnapshot) throws InvalidStateException {
        if (previewEditor == null) {
            previewEditor = new EnhanceVideoEditor(context);
        } else {
            previewEditor.reset();
        }
        videoSize.set(0, 0);
        addSourcesToEditor(previewEditor, this.aspectRatio, false);
        if (!isSnapshot) {
            for (Scene mScene : scenes) {
                if (mScene.getPermutationMode() == PermutationMode.COMBINATION_MODE) {
                    // 存在组合模式的场景
                    isSnapshot = true;
                    break;
                }
            }
        }
        registerCustomFilters(previewEditor);
        previewEditor.setSnapshotExMode(isSnapshot);
        previewEditor.prepare(true, videoSize.getWidth() / (float) videoSize.getHeight());
        return this;
    }

    /**
     * Gives the preview view the custom filters registered with RdVECore.
     */
    static void bindPlaybackView(EnhancePlaybackView view) {
        registerCustomFilters(view);
    }

    /**
     * Registers each custom filter path from RdVECore. The id the engine returns is only logged
     * next to the RdVECore key and is not stored.
     */
    static void registerCustomFilters(EditorControl ec) {
        SparseArray<String> filters = RdVECore.getCustomFilterPaths();
        for (int i = 0; i < filters.size(); i++) {
            int key = filters.keyAt(i);
            int id = ec.registerCustomFilter(filters.valueAt(i));
            Log.d(TAG, "FilterId:" + key + "," + id);
        }
    }

    /**
     * Builds previewEditor on first use only. Once it exists, context and isEx are ignored and
     * later model changes are not picked up until build(Context) or reset. The time is truncated
     * to milliseconds, so 1.2345 s reads the frame at 1234 ms.
     */
    public synchronized boolean getSnapshot(Context context, float timeSecond,
                                            Bitmap inoutBitmap, boolean isEx) {
        if (previewEditor == null) {
            if (context == null) {
                Log.w(TAG, "Context is null while snapshot`s not built.");
                return false;
            } else {
                try {
                    buildEditor(context, isEx);
                } catch (InvalidStateException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return previewEditor
                .getSnapshot((int) (1000 * timeSecond), inoutBitmap);
    }

    /**
     * Passes a null context, so it returns false unless the preview editor was already built.
     */
    @Deprecated
    public boolean getSnapshot(float timeSecond, Bitmap inoutBitmap) {
        return getSnapshot(null, timeSecond, inoutBitmap);
    }

    public boolean getSnapshot(Context context, float timeSecond,
                               Bitmap inoutBitmap) {
        return getSnapshot(context, timeSecond, inoutBitmap, false);
    }

    /**
     * Reads one frame straight from a file through the engine, without any scene model; the time
     * is truncated to whole milliseconds.
     */
    public static boolean getSnapShot(String sourcePath, float timeSecond,
                                      Bitmap inoutBitmap) {
        return EnhanceVideoEditor.getSnapshot(sourcePath, inoutBitmap,
                (int) (timeSecond * 1000), false);

    }

    /**
     * Same as the other overload, with isSlow passed through to the engine.
     */
    public static boolean getSnapShot(String sourcePath, float timeSecond,
                                      Bitmap inoutBitmap, boolean isSlow) {
        return EnhanceVideoEditor.getSnapshot(sourcePath, inoutBitmap,
                (int) (timeSecond * 1000), isSlow);

    }


    /**
     * Decodes one frame of sourcePath and writes it as JPEG when outPath ends in lowercase jpg,
     * and as PNG otherwise, including for JPG, jpeg or no extension. A non-positive width or
     * height falls back to the source's own size from getMediaInfo, and a negative time becomes
     * 0.1 s. Returns false for empty paths, a failed decode or an IOException.
     */
    public static boolean getSnapShot(String sourcePath, String outPath,
                                      float timeSecond, int width, int height) {
        if (sourcePath == null || sourcePath.isEmpty()) {
            return false;
        }
        if (outPath == null || outPath.isEmpty()) {
            return false;
        }
        if (width <= 0 || height <= 0) {
            VideoEncodeConfig config = new VideoEncodeConfig();
            EnhanceVideoEditor.getMediaInfo(sourcePath, config, null);
            width = config.getVideoWidth();
            height = config.getVideoHeight();
        }
        if (timeSecond < 0) {
            timeSecond = 0.1f;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        if (EnhanceVideoEditor.getSnapshot(sourcePath, bitmap,
                (int) (timeSecond * 1000), false)) {
            try {
                File path = new File(outPath);
                // Missing parent folders and the file are created first; an existing file is
                // truncated when the stream opens.
                if (!path.exists()) {
                    path.getParentFile().mkdirs();
                    path.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(path);
                try {
                    String ext = getFileExtension(outPath);
                    if ("jpg".equals(ext)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }
                    fos.flush();
                } finally {
                    // Closed also when writing fails.
                    fos.close();
                }
            } catch (IOException e) {
                return false;
            }
            return true;

        }
        return false;

    }

    /**
     * Rebuilds the export editor from the model and starts saving to outPutSrc, reporting through
     * mListener. It throws while this object is bound to a preview by build(VirtualVideoView). The
     * editor is created once and given custom filters, is reset on every run, then receives media,
     * the watermark and the trailer in that order. Completion normally arrives through onSavePost,
     * which also releases the editor.
     */
    public VirtualVideo export(Context mContext, final String outPutSrc,
                               VideoConfig config, final ExportListener mListener) {
        if (this.playing) {
            throw new IllegalArgumentException(
                    "Current object using for playback,Please create new one!");
        }
        if (exportEditor == null) {
            exportEditor = new EnhanceVideoEditor(mContext);
            registerCustomFilters(exportEditor);
        }
        RdAuth.checkExport();
        exportEditor.reset();
        boolean isCalcOutSize = false;
        try {
            // Recomputing the size is allowed only when a dimension or the aspect ratio is unset,
            // and then only if the config's isCalcSquareSize is true. Otherwise videoSize starts
            // from the configured width and height.
            if (config.getVideoWidth() <= 0 || config.getVideoHeight() <= 0
                    || config.getAspectRatio() == 0) {
                isCalcOutSize = config.isCalcSquareSize();
            }

            videoSize.set(config.getVideoWidth(), config.getVideoHeight());
            exportEditor.setAudioNsLevel(audioNsLevel);
            addSourcesToEditor(exportEditor, config.getAspectRatio(), isCalcOutSize);
            // The size actually used is written back so the encoder configuration matches the
            // positions computed for it.
            config.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        } catch (InvalidStateException e) {
            e.printStackTrace();
            mListener.onExportEnd(RESULT_CORE_ERROR_UNKNOWN);
            return this;
        }

        // 处理水印
        if (watermarkBuilder != null) {
            saveWatermarkImage(watermarkBuilder.getView(), watermarkBuilder.getPath());
            Watermark watermark = new Watermark(watermarkBuilder.getPath());
            watermark.setShowRect(watermarkBuilder.getShowRect());
            addWatermarkSource(watermark, exportEditor);
        } else if (watermark != null) {
            addWatermarkSource(watermark, exportEditor);
        }
        if (trailer != null) {
            addTrailerSource(exportEditor);
        }

        VideoEncodeConfig encodeConfig = config.getVideoConfiguration();

        int result = exportEditor.save(outPutSrc, config.getVideoDescription(),
                encodeConfig, config.getAudioConfiguration(), false,
                new EnhanceVideoEditor.OnSaveListener() {

                    // Once set, later progress callbacks return at once, so cancelSave is not
                    // requested on every tick.
                    private boolean saveCanceled;

                    @Override
                    public void onSaveStart(EnhanceVideoEditor editor) {
                        mListener.onExportStart();
                    }

                    @Override
                    public void onSaving(EnhanceVideoEditor editor,
                                         int totalDuration, int curentPos) {
                        if (saveCanceled) {
                            return;
                        }

                        // A listener returning false from onExporting cancels the save.
                        if (!mListener.onExporting(totalDuration, curentPos)) {
                            saveCanceled = true;
                            exportEditor.cancelSave();
                        }
                        // Export is also cancelled as soon as RdAuth.exportEnable reports false
                        // during progress.
                        if (!RdAuth.exportEnable()) {
                            saveCanceled = true;
                            exportEditor.cancelSave();
                        }

                    }

                    @Override
                    public void onSavePost(EnhanceVideoEditor editor, int result) {
                        exportEditor.release();
                        exportEditor = null;
                        if (RdAuth.exportEnable()) {
                            mListener.onExportEnd(result);
                        } else {
                            android.util.Log.e(TAG, "onSavePost: "
                                    + RdAuth.exportFailedMsg());
                            mListener.onExportEnd(RESULT_APPVERIFY_ERROR);
                        }

                    }

                });

        // A negative value means save did not start, so no onSavePost will report it and the
        // result goes to the listener here.
        if (result < RESULT_SUCCESS) {
            mListener.onExportEnd(result);
        }
        return this;
    }

    @Deprecated
    public void save(Context mContext,
                     final String outPutSrc, VideoConfig config,
                     final ExportListener mListener) {
        export(mContext, outPutSrc, config, mListener);
    }

    @Deprecated
    public void cancelSave() {
        cancelExport();
    }

    /**
     * Measures the view with zero specs, which Android treats as UNSPECIFIED, lays it out at its
     * measured size, draws it into a bitmap and writes a PNG to savePath. The file is written only
     * when external storage is mounted. Any failure is printed and swallowed, so export goes on
     * and addWatermarkSource then skips the missing file.
     */
    private void saveWatermarkImage(View view, String savePath) {
        view.measure(0, 0);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap captureBitmap = drawViewToBitmap(view);
        try {
            String storage = Environment.getExternalStorageState();
            if (storage.equals(Environment.MEDIA_MOUNTED)) {
                File f = new File(savePath);
                FileOutputStream fos = new FileOutputStream(f);
                captureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } else {
                throw new Exception("水印文件创建失败!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        view.destroyDrawingCache();
    }

    /**
     * Uses the width and height from the layout just applied, so it must run after measure and
     * layout.
     */
    private Bitmap drawViewToBitmap(View view) {
        final int w = view.getWidth();
        final int h = view.getHeight();
        final Bitmap retval = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        final Canvas c = new Canvas(retval);
        view.layout(0, 0, w, h);
        view.draw(c);
        return retval;
    }

    /**
     * Does nothing when no export is in progress, including after onSavePost has released the
     * editor.
     */
    public VirtualVideo cancelExport() {
        if (exportEditor != null) {
            exportEditor.cancelSave();
        }
        return this;
    }

    /**
     * Adds the watermark image as a static SubtitleEffectsObject, taking its pixel size from
     * getMediaInfo. A null, empty or missing path adds nothing. In MODE_DEFAULT, the show rect's
     * right and bottom scale the image and its left and top place it within the free space. For
     * example, a 200x100 image with right and bottom 0.5 becomes 100x50, and with left 1 and top 0
     * on a 1280x720 video it sits at 1180,0.
     */
    private void addWatermarkSource(Watermark mWatermark,
                                    EnhanceVideoEditor editor) {

        int width, height;
        if (mWatermark.getPath() == null
                || TextUtils.isEmpty(mWatermark.getPath())
                || !new File(mWatermark.getPath()).exists())
            return;
        VideoEncodeConfig drawConfig = new VideoEncodeConfig();
        EnhanceVideoEditor.getMediaInfo(mWatermark.getPath(), drawConfig, null);
        width = drawConfig.getVideoWidth();
        height = drawConfig.getVideoHeight();
        RectF showRectF = mWatermark.getShowRect();
        SubtitleEffectsObject drawObj = new SubtitleEffectsObject(
                mWatermark.getPath(), width, height);
        Rect rect = new Rect();
        if (mWatermark.getShowMode() == Watermark.MODE_DEFAULT) {
            drawObj.setLayoutMode(0);
            if (showRectF != null) {
                if (showRectF.right > 0) {
                    width *= showRectF.right;
                }
                if (showRectF.bottom > 0) {
                    height *= showRectF.bottom;
                }
            }

            // With no show rect, both margins stay 0 and the image keeps its own size at the
            // top-left corner.
            int leftMargin = 0, topMargin = 0;
            if (showRectF != null) {
                leftMargin = (int) ((videoSize.width - width) * showRectF.left);
                topMargin = (int) ((videoSize.height - height) * showRectF.top);
            }
            rect.set(leftMargin, topMargin, leftMargin + width, topMargin
                    + height);
        } else {
            // Custom modes map the show rect straight to video pixels; left 0.1 and right 0.3 on a
            // 1280-wide video give x from 128 to 384. The mode then picks layout mode 0, 2 or 1.
            int textLeft = 0, textTop = 0, textRight, textBottom;
            if (showRectF != null) {
                textLeft = (int) (videoSize.width * showRectF.left);
                textTop = (int) (videoSize.height * showRectF.top);
            }
            textRight = (int) (videoSize.width * showRectF.right);
            textBottom = (int) (videoSize.height * showRectF.bottom);
            rect.set(textLeft, textTop, textRight, textBottom);
            if (mWatermark.getShowMode() == Watermark.MODE_CUSTOM_RECT_NONE) {
                drawObj.setLayoutMode(0);
            } else if (mWatermark.getShowMode() == Watermark.MODE_CUSTOM_RECT_EXPANDING) {
                drawObj.setLayoutMode(2);
            } else {
                drawObj.setLayoutMode(1);
            }
        }
        // The same rectangle is used as start and end, so the watermark does not move; width and
        // height are the image size, scaled in the default mode.
        drawObj.setShowRectangle(rect, rect, width, height);
        drawObj.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);
        // Runs from the start time to the later of its end time and the total duration, in
        // milliseconds. An end time of 0 on a 7 s video gives 0..7000 ms.
        drawObj.setTimelineRange(secondsToMillis(mWatermark.getStartTime()),
                secondsToMillis(Math.max(mWatermark.getEndTime(), getDuration())));
        editor.addDataSource(drawObj);
    }

    /**
     * Adds the trailer as a Gaussian blur over fade plus trailer time, a darkening effect over the
     * trailer time, and the trailer image itself. All three are given negative timeline offsets
     * that end at 0. For example, a 1 s fade and a 2 s trailer give a blur from -3000 with a 1000
     * ms fade-in, and darkening and the image from -2000.
     */
    private void addTrailerSource(EnhanceVideoEditor editor) {
        if (trailer.getPath() == null) {
            return;
        }
        ImageObject mediaObject = (ImageObject) EnhanceVideoEditor
                .createMediaObject(trailer.getPath());
        if (mediaObject != null) {
            // If the effects cannot be created, the error is printed and the trailer image is
            // still added.
            try {
                AnimationEffects fadeEffect = new AnimationEffects(
                        ImageObject.FILTER_TYPE_GAUSSIAN_BLUR,
                        -(int) ((trailer.getFadeDuration() + trailer
                                .getTrailerDuration()) * 1000), 0);
                fadeEffect.setFadeInOut((int) (trailer.getFadeDuration() * 1000), 0);
                editor.addDataSource(fadeEffect);

                AnimationEffects fadeEffect2 = new AnimationEffects(
                        ImageObject.FILTER_TYPE_DARK,
                        -(int) (trailer.getTrailerDuration() * 1000), 0);
                editor.addDataSource(fadeEffect2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            SubtitleEffectsObject trailerObj = new SubtitleEffectsObject(
                    trailer.getPath(), mediaObject.getWidth(),
                    mediaObject.getHeight());
            trailerObj.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);

            trailerObj.setTimelineRange(-(int) (trailer.getTrailerDuration() * 1000),
                    0);
            trailerObj.setSmartFadeInOut(true);
            trailerObj.setLayoutMode(1);
            trailerObj.setFadeInOut((int) (trailer.getFadeDuration() * 1000), 0);
            editor.addDataSource(trailerObj);

            // The object made from the path only supplies width and height and is recycled here;
            // the engine receives the path through trailerObj.
            mediaObject.recycle();
        }

    }

    /**
     * Returns the object to a fresh state. It recycles the engine objects it created, unlinks the
     * Music, caption and media models from them, releases both editors and clears the model lists.
     * playing becomes false, so export is allowed again. The watermark, trailer, noise level and
     * export duration are kept, and visualMediaObjects is cleared by the next build.
     */
    public synchronized void reset() {
        this.aspectRatio = 0;
        playing = false;
        mvMusicRemoved = false;
        mvId = 0;
        for (VideoObject item : videoObjects) {
            item.recycle();
        }
        videoObjects.clear();

        for (AudioObject item : this.extraMusicObjects) {
            item.recycle();
        }
        extraMusicObjects.clear();

        for (AudioObject item : musicObjects) {
            item.recycle();
        }
        musicObjects.clear();

        for (AnimationEffects item : this.animationEffects) {
            item.recycle();
        }
        animationEffects.clear();

        // The Music models are unlinked because their AudioObjects were recycled above.
        for (Music music : musicList) {
            music.setAudioObject(null);
        }
        musicList.clear();

        effectResources.clear();
        effectsByType.clear();

        for (MediaObject obj : allMediaObjects) {
            obj.recycle();
        }
        allMediaObjects.clear();
        for (int i = 0; i < scenes.size(); i++) {
            Scene scene = scenes.get(i);
            List<com.rd.vecore.models.MediaObject> medias = scene.getAllMedia();
            for (int j = 0; medias != null && j < medias.size(); j++) {
                medias.get(j).bindImageObjectInternal(null);
                medias.get(j).bindImageObjectListInternal(null);
            }
        }
        scenes.clear();
        subtitles.clear();

        // Caption tags hold maps of effects that are recycled below, so the tags are cleared
        // first.
        for (CaptionObject item : captions) {
            item.setTag(null);
        }
        captions.clear();

        for (SubtitleEffectsObject effect : subtitleEffects) {
            effect.recycle();
        }
        subtitleEffects.clear();

        if (exportEditor != null) {
            exportEditor.release();
            exportEditor = null;
        }
        if (previewEditor != null) {
            previewEditor.release();
            previewEditor = null;
        }
        visualFilterConfigs.clear();
        titlingEnabled = true;
        System.gc();
    }

    /**
     * Sets titlingEnabled. Both build paths add the theme sources and the subtitle effects either
     * way; this flag only changes their order.
     */
    public void setEnableTitlingAndSpEffectOuter(boolean enable) {
        this.titlingEnabled = enable;
    }

    /**
     * Loads the model into a preview view and marks this object as playing. A view bound to
     * another VirtualVideo is reset first. The size starts as screen width by 0 and is completed
     * from the view's aspect ratio, which is also stored for snapshot builds. Sources go in as
     * visual media, subtitles and theme, extra then regular music, animation effects and
     * transitions, then the view is laid out and sought to 0.
     */
    public synchronized void build(final VirtualVideoView mPreview)
            throws InvalidStateException {
        if (mPreview == null)
            return;
        if (mPreview.getVirtualVideo() != this) {
            mPreview.reset();
        }
        this.videoSize.set(CoreUtils.getMetrics().widthPixels, 0);
        this.aspectRatio = mPreview.getPreviewAspectRatio();
        getMediaObjectOutSize(scenes, this.aspectRatio,
                this.videoSize);
        List<VisualMediaObject> visualMediaObjects;
        try {
            visualMediaObjects = buildVisualMediaObjects();
        } catch (InvalidArgumentException e) {
            throw new InvalidStateException(e);
        }
        List<AnimationEffects> effects = getAnimationEffects();
        // Built afresh each time, like the subtitle effects.
        animationEffects.clear();
        if (effects.size() > 0) {
            animationEffects.addAll(effects);
        }
        this.visualMediaObjects.addAll(visualMediaObjects);
        if (visualMediaObjects != null) {
            for (VisualMediaObject item : visualMediaObjects) {
                mPreview.addVisualMediaObject(item);
            }
        }
        // getTransitions reads the visualMediaObjects field, so it must run after that field was
        // refilled above.
        List<com.rd.xpk.editor.modal.Transition> transitions = getTransitions();
        subtitleEffects.clear();
        subtitleEffects.addAll(buildSubtitleEffects());
        if (titlingEnabled) {
            addThemeSources(mPreview, null);
            Iterator<SubtitleEffectsObject> iterator = subtitleEffects.iterator();
            while (iterator.hasNext()) {
                SubtitleEffectsObject effect = iterator.next();
                // Only effects with a positive length that start no later than the total duration
                // in milliseconds go to the view, so 7000 ms for a 7 s video. Skipped effects
                // still stay in subtitleEffects.
                if (effect.getTimelineFrom() < effect.getTimelineTo() && effect.getTimelineFrom() <= getDuration() * 1000) {
                    mPreview.addSubtitleEffect(effect);
                }
            }
        } else {
            Iterator<SubtitleEffectsObject> iterator = subtitleEffects.iterator();
            while (iterator.hasNext()) {
                SubtitleEffectsObject effect = iterator.next();
                if (effect.getTimelineFrom() < effect.getTimelineTo() && effect.getTimelineFrom() <= getDuration() * 1000) {
                    mPreview.addSubtitleEffect(effect);
                }
            }
            addThemeSources(mPreview, null);

        }

        for (int i = 0; i < extraMusicObjects.size(); i++) {
            mPreview.addAudioObject(extraMusicObjects.get(i));
        }
        for (int i = 0; i < musicObjects.size(); i++) {
            mPreview.addAudioObject(musicObjects.get(i));
        }
        for (AnimationEffects item : animationEffects) {
            mPreview.addAnimationEffects(item);
        }
        for (com.rd.xpk.editor.modal.Transition transition : transitions) {
            mPreview.addTransition(transition);
        }
        // The layout size hint is the larger edge of the computed output size.
        mPreview.layoutPreview(videoSize.max(), mPreview.getPreviewAspectRatio(), false);
        mPreview.setAudioNsLevel(audioNsLevel);
        mPreview.seekTo(0);
        playing = true;
    }

    /**
     * Adds the objects of the theme that mvId selects, sending them to the view when one is given
     * and to the editor otherwise. When the lookup returns null, nothing is added.
     */
    private void addThemeSources(VirtualVideoView videoView,
                                 EnhanceVideoEditor editor) {
        ThemeInfo2 themeInfo = RdVECore.findThemeById(mvId);
        if (themeInfo != null) {
            // The theme music comes from RdVECore.getMediaObjects below, so it is skipped here.
            List<MediaObject> mediaObjects = themeInfo.getMediaObjects(
                    true, true);
            if (mediaObjects != null) {
                for (MediaObject item : mediaObjects) {
                    if (videoView != null) {
                        videoView.addMediaObject(item);
                    } else {
                        if (editor != null) {
                            editor.addDataSource(item);
                        }
                    }
                }
            }
            List<MediaObject> themeMusic = RdVECore
                    .getMediaObjects(themeInfo, mvMusicRemoved);
            if (themeMusic != null) {
                for (MediaObject item : themeMusic) {
                    if (videoView != null) {
                        videoView.addMediaObject(item);
                    } else {
                        if (editor != null) {
                            editor.addDataSource(item);
                        }
                    }
                }
            }
        }

    }


    /**
     * Shared by the snapshot and export paths. Unlike the preview path, every subtitle effect is
     * added without the time filter, and isCalcOutSize may let getMediaObjectOutSize change the
     * size. The order is visual media, extra then regular music, subtitles and theme, animation
     * effects, then transitions.
     */
    private synchronized void addSourcesToEditor(
            EnhanceVideoEditor outputEditor, float aspectRatio,
            boolean isCalcOutSize) throws InvalidStateException {
        getMediaObjectOutSize(scenes, aspectRatio,
                this.videoSize, false, isCalcOutSize);
        List<VisualMediaObject> visualMediaObjects;
        try {
            visualMediaObjects = buildVisualMediaObjects();
            // The field is filled before getTransitions runs below, because getTransitions pairs
            // these objects by scene index.
            this.visualMediaObjects.addAll(visualMediaObjects);
        } catch (InvalidArgumentException e) {
            throw new InvalidStateException(e);
        }

        List<AnimationEffects> effects = getAnimationEffects();
        // Built afresh each time, like the subtitle effects.
        animationEffects.clear();
        if (effects.size() > 0) {
            animationEffects.addAll(effects);
        }

        if (visualMediaObjects != null) {
            for (VisualMediaObject item : visualMediaObjects) {
                outputEditor.addDataSource(item);
            }
        }
        List<com.rd.xpk.editor.modal.Transition> transitions = getTransitions();
        for (int i = 0; i < extraMusicObjects.size(); i++) {
            outputEditor.addDataSource(extraMusicObjects.get(i));
        }
        for (int i = 0; i < musicObjects.size(); i++) {
            outputEditor.addDataSource(musicObjects.get(i));
        }
        subtitleEffects.clear();
        subtitleEffects.addAll(buildSubtitleEffects());
        if (titlingEnabled) {
            addThemeSources(null, outputEditor);
            for (SubtitleEffectsObject effect : subtitleEffects) {
                outputEditor.addDataSource(effect);
            }
        } else {
            for (SubtitleEffectsObject effect : subtitleEffects) {
                outputEditor.addDataSource(effect);
            }
            addThemeSources(null, outputEditor);
        }
        for (AnimationEffects item : animationEffects) {
            outputEditor.addDataSource(item);
        }
        for (com.rd.xpk.editor.modal.Transition transition : transitions) {
            outputEditor.addDataSource(transition);
        }

    }

    /**
     * Updates a running preview's audio without a full build. It calls refreshAudio(null, true),
     * then passes each extra and each regular AudioObject with false. Call it after addMusic or
     * clearMusic while a preview is showing.
     */
    public synchronized void updateMusic(final VirtualVideoView mPreview) {
        mPreview.refreshAudio(null, true);
        for (int i = 0; i < extraMusicObjects.size(); i++) {
            mPreview.refreshAudio(extraMusicObjects.get(i), false);
        }

        for (int i = 0; i < musicObjects.size(); i++) {
            mPreview.refreshAudio(musicObjects.get(i), false);
        }
    }

    /**
     * Updates a running preview's effects. Each old effect is swapped out of the view and
     * recycled, the list is rebuilt from effectResources, and each new effect is swapped in. Call
     * it after addEffect or clearEffect.
     */
    public void updateEffects(VirtualVideoView mPreview) {
        for (AnimationEffects item : animationEffects) {
            mPreview.refreshAnimationEffects(item, null);
            item.recycle();
        }
        animationEffects.clear();
        List<AnimationEffects> effects = getAnimationEffects();
        if (effects.size() > 0) {
            animationEffects.addAll(effects);
        }
        for (AnimationEffects item : animationEffects) {
            mPreview.refreshAnimationEffects(null, item);
        }
    }

    /**
     * Removes the caption from the model if present and always drops the effects its tag points
     * to; null arguments do nothing.
     */
    public void deleteCaption(VirtualVideoView videoView, CaptionObject subtitle) {
        if (subtitle == null || videoView == null) {
            return;
        }
        if (captions.contains(subtitle)) {
            captions.remove(subtitle);
        }
        removeCaptionEffects(videoView, subtitle);
    }

    /**
     * The tag is the SubtitleEffectsObject from the last build or update. The view is told to drop
     * it only if it was still tracked and has a positive length, matching the rule used when it
     * was added. The tag itself is left set.
     */
    private void removeSubtitleEffect(VirtualVideoView videoView,
                                      SubtitleObject subtitle) {
        Object tag = subtitle.getTag();
        if (tag == null || !(tag instanceof SubtitleEffectsObject)) {
            return;
        }
        SubtitleEffectsObject mSubtitle = (SubtitleEffectsObject) tag;
        if (subtitleEffects.remove(mSubtitle) && mSubtitle.getTimelineFrom() < mSubtitle.getTimelineTo()) {
            videoView.refreshSubtitleEffect(mSubtitle, null, false);
        }
    }

    public void deleteSubtitleObject(VirtualVideoView videoView,
                                     SubtitleObject subtitle) {
        if (subtitle == null || videoView == null) {
            return;
        }
        if (subtitles.contains(subtitle)) {
            subtitles.remove(subtitle);
        }
        removeSubtitleEffect(videoView, subtitle);
    }

    /**
     * Adds the subtitle if it is new, then replaces its old effect with one built at the current
     * videoSize and updates the tag. A zero-length result is tracked but not sent to the view.
     */
    public void updateSubtitleObject(VirtualVideoView videoView,
                                     SubtitleObject subtitle) {
        if (subtitle == null || videoView == null) {
            return;
        }
        if (!subtitles.contains(subtitle)) {
            subtitles.add(subtitle);
        }
        removeSubtitleEffect(videoView, subtitle);
        SubtitleEffectsObject mSubtitle = CaptionEffectUtils
                .createSubtitleEffect(subtitle, videoSize);
        if (mSubtitle != null) {
            subtitleEffects.add(mSubtitle);
            subtitle.setTag(mSubtitle);

            if (mSubtitle != null && mSubtitle.getTimelineFrom() < mSubtitle.getTimelineTo()) {
                videoView.refreshSubtitleEffect(null, mSubtitle, false);
            }
        }
    }

    /**
     * The tag is a map from subtitle path to effects, built by updateCaption or
     * buildSubtitleEffects; a tag of any other type would make this cast throw ClassCastException.
     * The tag is cleared first. Only effects still tracked are removed from the view, but every
     * effect in the map is recycled and every list is emptied.
     */
    private void removeCaptionEffects(VirtualVideoView videoView,
                                      CaptionObject mSubtitle) {
        Object tag = mSubtitle.getTag();
        if (tag != null) {
            mSubtitle.setTag(null);
            HashMap<String, ArrayList<SubtitleEffectsObject>> effects = (HashMap<String, ArrayList<SubtitleEffectsObject>>) tag;
            Iterator<Map.Entry<String, ArrayList<SubtitleEffectsObject>>> iterator = effects.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<SubtitleEffectsObject>> entry = iterator.next();
                if (entry != null) {
                    Iterator<SubtitleEffectsObject> it = entry.getValue().iterator();
                    while (it.hasNext()) {
                        SubtitleEffectsObject effect = it.next();
                        if (effect != null) {
                            if (subtitleEffects.remove(effect)) {
                                videoView.refreshSubtitleEffect(effect, null,
                                        false);
                            }
                            effect.recycle();
                        }
                    }
                    entry.getValue().clear();
                }
            }
            effects.clear();
        }
    }

    /**
     * Adds the caption if it is new, drops its old effects, and builds fresh ones per subtitle at
     * the current videoSize. A LinkedHashMap keeps them in list order when they are sent to the
     * view. Subtitles that share a path overwrite each other in the map, so the tag keeps only the
     * last list, while all lists remain in subtitleEffects.
     */
    public void updateCaption(VirtualVideoView videoView,
                              CaptionObject mSubtitle) {
        if (mSubtitle == null || videoView == null) {
            return;
        }
        if (!captions.contains(mSubtitle)) {
            captions.add(mSubtitle);
        }
        removeCaptionEffects(videoView, mSubtitle);
        LinkedHashMap<String, ArrayList<SubtitleEffectsObject>> effects = new LinkedHashMap<String, ArrayList<SubtitleEffectsObject>>();
        List<SubtitleObject> subtitleList = mSubtitle.getList();
        subtitleEffectBuilder.setVideoSize(videoSize);
        for (SubtitleObject subtitle : subtitleList) {
            ArrayList<SubtitleEffectsObject> list = subtitleEffectBuilder
                    .buildEffects(subtitle);
            effects.put(subtitle.getPath(), list);
            subtitleEffects.addAll(list);
        }
        mSubtitle.setTag(effects);
        Iterator<Map.Entry<String, ArrayList<SubtitleEffectsObject>>> iterator = effects
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ArrayList<SubtitleEffectsObject>> entry = iterator.next();
            if (entry == null)
                continue;
            Iterator<SubtitleEffectsObject> it = entry.getValue().iterator();
            while (it.hasNext()) {
                SubtitleEffectsObject effect = it.next();
                if (effect != null && effect.getTimelineFrom() < effect.getTimelineTo()) {
                    videoView.refreshSubtitleEffect(null, effect, false);
                }
            }
        }
    }


    /**
     * 设置降噪等级
     */
    public boolean setAudioNsLevel(int level) {
        if (level < 0 || level > 3) {
            return false;
        }
        this.audioNsLevel = level;
        return true;
    }

    public int getAudioNsLevel() {
        return audioNsLevel;
    }


    /**
     * 按路径设置音频的变声类型
     */
    public VirtualVideo setMusicFilter(String path, MusicFilterType musicType) {
        if (!TextUtils.isEmpty(path)) {
            if (musicType == null) {
                musicType = MusicFilterType.MUSIC_FILTER_NORMAL;
            }
            for (int i = 0; i < videoObjects.size(); i++) {
                VideoObject audio = videoObjects.get(i);
                if (path.equals(audio.getMediaFilePath())) {
                    audio.setAudioFilterType(musicType.ordinal());
                }
            }
            for (int i = 0; i < extraMusicObjects.size(); i++) {
                AudioObject audio = extraMusicObjects.get(i);
                if (path.equals(audio.getMediaFilePath())) {
                    audio.setAudioFilterType(musicType.ordinal());
                }
            }
        }
        return this;
    }

    /**
     * 设置所有背景音乐的变声类型
     */
    public VirtualVideo setMusicFilter(MusicFilterType musicType) {
        if (musicType == null) {
            musicType = MusicFilterType.MUSIC_FILTER_NORMAL;
        }
        for (int i = 0; i < videoObjects.size(); i++) {
            videoObjects.get(i).setAudioFilterType(musicType.ordinal());
        }
        for (int i = 0; i < extraMusicObjects.size(); i++) {
            extraMusicObjects.get(i).setAudioFilterType(musicType.ordinal());
        }
        for (int i = 0; i < musicList.size(); i++) {
            musicList.get(i).setMusicFilter(musicType);
        }
        return this;
    }

    /**
     * 原视频音量
     */
    public void setOriginalMixFactor(int volume) {
        for (int i = 0; i < videoObjects.size(); i++) {
            videoObjects.get(i).setMixFactor(volume);
        }
        for (int i = 0; i < extraMusicObjects.size(); i++) {
            extraMusicObjects.get(i).setMixFactor(volume);
        }
    }

    /**
     * Same as the other overload, but only for objects whose file path equals path; an empty path
     * does nothing.
     */
    public void setOriginalMixFactor(String path, int volume) {
        if (!TextUtils.isEmpty(path)) {

            for (int i = 0; i < videoObjects.size(); i++) {
                VideoObject audio = videoObjects.get(i);
                if (path.equals(audio.getMediaFilePath())) {
                    audio.setMixFactor(volume);
                }
            }
            for (int i = 0; i < extraMusicObjects.size(); i++) {
                AudioObject audio = extraMusicObjects.get(i);
                if (path.equals(audio.getMediaFilePath())) {
                    audio.setMixFactor(volume);
                }
            }
        }
    }

    /**
     * 设置配乐音量
     */
    public void setMusicMixFactor(int volume) {
        for (int i = 0; i < musicObjects.size(); i++) {
            musicObjects.get(i).setMixFactor(volume);
        }
    }

    /**
     * Turns each scene into one engine visual object, or into a MediaObjectGroup when a scene
     * yields several, and skips scenes with no media. duration tracks the output timeline in
     * milliseconds. LINEAR_MODE scenes advance it by each media's length minus the outgoing
     * transition overlap, and other modes by the scene duration. It also refills videoObjects and
     * allMediaObjects and applies at most one speed effect.
     */
    private List<VisualMediaObject> buildVisualMediaObjects()
            throws InvalidArgumentException {

        visualMediaObjects.clear();
        List<VisualMediaObject> visualMediaObjects = new ArrayList<VisualMediaObject>();
        allMediaObjects.clear();

        videoObjects.clear();
        int duration = 0;
        for (int i = 0; i < scenes.size(); i++) {
            final Scene scene = scenes.get(i);
            // Once the running duration reaches a nonzero cap, the rest of the scenes are dropped;
            // with a cap of 5000 and a duration of 5000, the loop stops.
            if (exportDuration != 0 && exportDuration <= duration) {
                break;
            }
            List<com.rd.vecore.models.MediaObject> medias = scene.getAllMedia();
            if (medias == null || medias.size() == 0) {
                continue;
            }
            PermutationMode mode = scene.getPermutationMode();
            List<VisualMediaObject> nextObjs = new ArrayList<VisualMediaObject>();
            for (int j = 0; j < medias.size(); j++) {
                com.rd.vecore.models.MediaObject media = medias.get(j);
                Transition transition = scene.getTransition();
                // Uses the same transition rule as getDuration, in milliseconds. It depends only
                // on the scene, so in a LINEAR scene every media subtracts it: two 3000 ms images
                // with a 1 s transition add 2 × (3000 − 1000) = 4000.
                int transDuration = 0;
                if (i == scenes.size() - 1) {// 最后一个场景没有转场
                } else {
                    Scene nextScene = scenes.get(i + 1);
                    if (scene.getDuration() >= 0.5
                            && nextScene.getDuration() >= 0.5
                            && transition != null
                            && transition.getType() != TransitionType.TRANSITION_BLINK_WHITE
                            && transition.getType() != TransitionType.TRANSITION_BLINK_BLACK
                            && transition.getType() != TransitionType.TRANSITION_NULL) {
                        transDuration = (int) (transition.getDuration() * 1000);
                    }
                }
                // An image with keyframes becomes one ImageObject per section between keyframes,
                // each animating from the previous section's end pose. A keyframe at time 0 only
                // sets the first position and rotation and is skipped as a section, so keyframes
                // at 0, 2 and 5 s give sections 0–2 and 2–5 s.
                if (media.getMediaType() == MediaType.MEDIA_IMAGE_TYPE) {
                    List<AnimationObject> animationObjects = media
                            .getAnimationList();
                    if (animationObjects != null
                            && animationObjects.size() != 0) {
                        int sectionNum = animationObjects.size();
                        float lastTime = 0;
                        int angle = 0;
                        int start = 0;
                        RectF startPosition = null;
                        AnimationObject firstObject = animationObjects.get(0);
                        if (firstObject.getAtTime() == 0) {
                            if (firstObject.getRectPosition() != null) {
                                startPosition = AnimationUtils.toRectF(
                                        firstObject.getRectPosition(),
                                        videoSize);
                            }
                            angle = firstObject.getRotate();
                            start = 1;
                        }
                        // Without a position from a keyframe at 0, the start rectangle is the
                        // media's show rect scaled to videoSize.
                        if (startPosition == null) {
                            startPosition = AnimationUtils.toRectF(
                                    media.getShowRectF(), videoSize);
                        }
                        for (int k = start; k < sectionNum; k++) {
                            AnimationObject animObj = animationObjects.get(k);
                            ImageObject picObj = new ImageObject(
                                    media.getMediaPath(),
                                    (int) (media.getIntrinsicDuration() * 1000),
                                    media.getWidthInternal(),
                                    media.getHeightInternal());
                            AnimationUtils.applyAnimation(picObj, media,
                                    videoSize, angle, startPosition, lastTime,
                                    animObj);
                            // In COMBINATION_MODE the section's timeline is the keyframe interval,
                            // so lastTime 2 and atTime 5 give 2000..5000 ms.
                            if (mode == PermutationMode.COMBINATION_MODE) {
                                picObj.setLayoutMode(0);
                                picObj.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
                                if (picObj.getTimelineTo() == 0) {
                                    picObj.setTimelineRange(duration, (int) (duration + scene.getDuration() * 1000));
                                }

                                picObj.setTimelineRange(secondsToMillis(lastTime),
                                        secondsToMillis(animObj.getAtTime()));
                            } else if (mode == PermutationMode.LINEAR_MODE) {
                                // A linear section that would cross the cap is trimmed to the
                                // remainder: cap 10000, duration 8000 and an intrinsic 3000 give a
                                // range of 0..2000.
                                if (exportDuration != 0 && picObj.getIntrinsicDuration() + duration > exportDuration) {
                                    picObj.setTimeRange(0,
                                            exportDuration - duration);
                                }
                                duration += (picObj.getIntrinsicDuration() - transDuration);
                            }
                            // The trim length is set to the section's timeline length, so a
                            // 2000..5000 ms timeline gives 0..3000.
                            picObj.setTimeRange(0,
                                    picObj.getTimelineTo()
                                            - picObj.getTimelineFrom());

                            allMediaObjects.add(picObj);
                            nextObjs.add(picObj);
                            // The section's end time, angle and rectangle become the start of the
                            // next section.
                            lastTime = animObj.getAtTime();
                            angle = picObj.getShowAngleEnd();
                            startPosition = new RectF(
                                    picObj.getShowRectangleEnd());
                        }
                        // If the last keyframe comes before the image's intrinsic duration, a
                        // neutral keyframe (no rotation, position or fades) is added at that
                        // duration. This closing section holds the image until its end, so
                        // keyframes ending at 5 s on an 8 s image add a 5–8 s section.
                        if (animationObjects
                                .get(animationObjects.size() - 1).getAtTime() < media
                                .getIntrinsicDuration()) {
                            AnimationObject animObj = new AnimationObject();
                            animObj.setAtTime(media.getIntrinsicDuration());
                            animObj.setRotate(0);
                            animObj.setRectPosition(null);
                            animObj.setFadeOut(0);
                            animObj.setFadeIn(0);
                            animObj.setAnchorPoint(null);

                            ImageObject picObj = new ImageObject(
                                    media.getMediaPath(),
                                    (int) (media.getIntrinsicDuration() * 1000),
                                    media.getWidthInternal(),
                                    media.getHeightInternal());
                            AnimationUtils.applyAnimation(picObj, media,
                                    videoSize, angle, startPosition, lastTime,
                                    animObj);
                            if (mode == PermutationMode.COMBINATION_MODE) {
                                picObj.setLayoutMode(0);
                                picObj.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE);
                                if (picObj.getTimelineTo() == 0) {
                                    picObj.setTimelineRange(duration, (int) (duration + scene.getDuration() * 1000));
                                }
                                picObj.setTimelineRange(
                                        secondsToMillis(lastTime),
                                        secondsToMillis(animObj.getAtTime()));
                            } else if (mode == PermutationMode.LINEAR_MODE) {
                                if (exportDuration != 0
                                        && picObj.getIntrinsicDuration()
                                        + duration > exportDuration) {
                                    picObj.setTimeRange(0,
                                            exportDuration - duration);
                                }
                                duration += (picObj.getIntrinsicDuration() - transDuration);
                            }
                            nextObjs.add(picObj);
                        }
                    } else {
                        // An image without keyframes becomes a single ImageObject set up by
                        // setupImageObject. In COMBINATION_MODE the scene's range is used only
                        // when the media had no timeline of its own: a duration of 4000 and a 3 s
                        // scene give 4000..7000.
                        ImageObject imageObject = new ImageObject(
                                media.getMediaPath(),
                                (int) (media.getIntrinsicDuration() * 1000),
                                media.getWidthInternal(),
                                media.getHeightInternal());
                        setupImageObject(imageObject, media, videoSize);

                        if (mode == PermutationMode.COMBINATION_MODE) {
                            imageObject.setLayoutMode(0);
                            imageObject.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);
                            if (imageObject.getTimelineTo() == 0) {
                                imageObject.setTimelineRange(duration, (int) (duration + scene.getDuration() * 1000));
                            }
                        } else if (mode == PermutationMode.LINEAR_MODE) {
                            if (exportDuration != 0
                                    && imageObject.getIntrinsicDuration()
                                    + duration > exportDuration) {
                                imageObject.setTimeRange(0, exportDuration
                                        - duration);
                            }
                            duration += (imageObject.getIntrinsicDuration() - transDuration);
                        }
                        nextObjs.add(imageObject);
                    }
                } else {
                    RectF startPosition = null;
                    int angle = 0;
                    List<AnimationObject> animationObjects = media
                            .getAnimationList();
                    if (animationObjects != null
                            && animationObjects.size() != 0) {
                        int sectionNum = animationObjects.size();
                        float lastTime = 0;
                        AnimationObject firstObject = animationObjects.get(0);
                        // Unlike images, a keyframe at time 0 here only seeds the start pose and
                        // is still turned into its own object, because the loop below starts at
                        // index 0.
                        if (firstObject.getAtTime() == 0) {
                            if (firstObject.getRectPosition() != null) {
                                startPosition = AnimationUtils.toRectF(
                                        firstObject.getRectPosition(),
                                        videoSize);
                            }
                            angle = firstObject.getRotate();
                        }
                        if (startPosition == null) {
                            startPosition = AnimationUtils.toRectF(
                                    media.getShowRectF(), videoSize);
                        }
                        for (int k = 0; k < sectionNum; k++) {
                            // A video with keyframes gets one VideoObject per keyframe, animating
                            // to that keyframe; its start pose is carried over from the previous
                            // object's end.
                            AnimationObject animObj = animationObjects.get(k);
                            VideoObject videoObject = new VideoObject(
                                    media.getMediaPath(),
                                    (int) (media.getDuration() * 1000),
                                    media.getWidthInternal(),
                                    media.getHeightInternal(),
                                    media.isHasAudio());
                            AnimationUtils.applyAnimation(videoObject, media,
                                    videoSize, angle, startPosition, lastTime,
                                    animObj);
                            videoObject.setMixFactor(media.getMixFactor());
                            videoObject.setSpeed(media.getSpeed());
                            videoObject.enableForceSW(media.isForceSWDecoder());
                            videoObject
                                    .setAudioType(media
                                            .isIndependentMixFactor() ? 2
                                            : 0);
                            if (mode == PermutationMode.COMBINATION_MODE) {
                                videoObject.setLayoutMode(0);
                                if (videoObject.getTimelineTo() == 0) {
                                    videoObject.setTimelineRange(duration,
                                            (int) (duration + scene
                                                    .getDuration() * 1000));
                                }
                            }
                            // A video crossing the cap keeps its trim start and is shortened:
                            // start 1000, cap 10000 and duration 8000 give 1000..3000.
                            if (exportDuration != 0
                                    && videoObject.getDuration() + duration > exportDuration) {
                                videoObject.setTimeRange(
                                        videoObject.getTimeStart(),
                                        videoObject.getTimeStart()
                                                + exportDuration - duration);
                            }
                            nextObjs.add(videoObject);
                            // Muted or silent videos are still shown, but only audible ones join
                            // videoObjects, so the volume and filter setters reach only those.
                            if (media.isHasAudio()) {
                                videoObject.setAudioMute(media.isAudioMute());
                                if (!media.isAudioMute()) {
                                    videoObject.setMixFactor(media
                                            .getMixFactor());
                                    videoObjects.add(videoObject);
                                }
                            }
                            if (mode == PermutationMode.LINEAR_MODE) {
                                duration += (videoObject.getDuration() - transDuration);
                            }
                            lastTime = animObj.getAtTime();
                            startPosition = new RectF(
                                    videoObject.getShowRectangleEnd());
                            angle = videoObject.getShowAngleEnd();
                        }
                    } else {
                        VideoObject videoObject = new VideoObject(
                                media.getMediaPath(),
                                (int) (media.getIntrinsicDuration() * 1000),
                                media.getWidthInternal(),
                                media.getHeightInternal(), media.isHasAudio());
                        setupImageObject(videoObject, media, videoSize);
                        videoObject.setMixFactor(media.getMixFactor());
                        videoObject.setSpeed(media.getSpeed());
                        videoObject.enableForceSW(media.isForceSWDecoder());
                        videoObject
                                .setAudioType(media.isIndependentMixFactor() ? 2
                                        : 0);
                        if (mode == PermutationMode.COMBINATION_MODE) {
                            videoObject.setLayoutMode(0);
                            if (videoObject.getTimelineTo() == 0) {
                                videoObject.setTimelineRange(duration,
                                        (int) (duration + scene.getDuration() * 1000));
                            }
                        }
                        if (exportDuration != 0
                                && videoObject.getDuration() + duration > exportDuration) {
                            videoObject.setTimeRange(
                                    videoObject.getTimeStart(),
                                    videoObject.getTimeStart() + exportDuration
                                            - duration);
                        }
                        nextObjs.add(videoObject);
                        if (media.isHasAudio()) {
                            videoObject.setAudioMute(media.isAudioMute());
                            if (!media.isAudioMute()) {
                                videoObject.setMixFactor(media.getMixFactor());
                                videoObjects.add(videoObject);
                            }
                        }
                        if (mode == PermutationMode.LINEAR_MODE) {
                            duration += (videoObject.getDuration() - transDuration);
                        }
                    }
                }
            }
            // Several objects from one scene become a group, a single one is used directly, and an
            // empty scene adds nothing, which shifts the scene-to-object indices used by
            // getTransitions.
            if (nextObjs.size() > 1) {
                MediaObjectGroup group = new MediaObjectGroup(nextObjs);
                visualMediaObjects.add(group);
            } else if (nextObjs.size() > 0) {
                visualMediaObjects.add(nextObjs.get(0));
            }
            // Modes other than LINEAR advance the timeline by the scene duration; a 3.5 s scene
            // adds 3500.
            if (mode == PermutationMode.LINEAR_MODE) {
            } else {
                duration += scene.getDuration() * 1000;
            }
        }
        // Speed effects are those whose type ordinal lies between SLOW and REVERSE, so the order
        // of the EffectType constants matters. Only the first such resource in insertion order is
        // applied.
        for (EffectResource effectResource : effectResources) {
            if (effectResource.getEffectType().ordinal() >= EffectType.SLOW
                    .ordinal()
                    && effectResource.getEffectType().ordinal() <= EffectType.REVERSE
                    .ordinal()) {
                EffectApplier.apply(effectResource, visualMediaObjects,
                        effectResource.getExtraArgs());
                break;
            }
        }
        return visualMediaObjects;
    }

    /**
     * Computes the largest rectangle of childRatio centred in parW x parH. For 1280x720 with ratio
     * 1, newW 720 fits, giving left 280 and right 1000. For 720x1280 with ratio 2, newW 2560 is
     * too wide, so the height becomes 360 and the top (1280 − 360) / 2 = 460.
     */
    private static void fitInside(float parW, float parH, float childRatio,
                                  RectF result) {
        float newW = Math.round(parH * childRatio);
        if (parW >= newW) {
            result.left = (parW - newW) / 2.0f;
            result.right = result.left + newW;
            result.top = 0;
            result.bottom = parH;
        } else {
            result.left = 0;
            result.right = parW;
            result.top = (parH - ((int) (parW / childRatio))) / 2.0f;
            result.bottom = result.top + ((int) (parW / childRatio));
        }
    }

    /**
     * Copies one model media's display rectangle, crop, angle, durations, trim, flip, gray mask,
     * timeline and filters onto an engine object, then binds the model to it. The show rect is
     * normalized and scaled to videoSize. A missing or empty show rect leaves the display
     * rectangle null and the layout mode unset, unless a clip rect sets it.
     */
    private static void setupImageObject(ImageObject mImageObject,
                                         com.rd.vecore.models.MediaObject mediaObject, Size videoSize) {

        boolean isShow = false;
        RectF displayRectF = null;
        Rect clipRect = null;
        if (mediaObject.getShowRectF() != null
                && !mediaObject.getShowRectF().isEmpty()) {
            isShow = true;
            displayRectF = new RectF(mediaObject.getShowRectF());
            if (videoSize != null) {
                displayRectF.left *= videoSize.getWidth();
                displayRectF.right *= videoSize.getWidth();
                displayRectF.top *= videoSize.getHeight();
                displayRectF.bottom *= videoSize.getHeight();
            }
        }
        if (isShow) {
            // KEEP_ASPECTRATIO maps to layout mode 1, IGNORE_ASPECTRATIO to 0 and any other fit
            // mode to 2; a clip rect below overrides this with 1.
            if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                mImageObject.setLayoutMode(1);
            } else if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.IGNORE_ASPECTRATIO) {
                mImageObject.setLayoutMode(0);
            } else {
                mImageObject.setLayoutMode(2);
            }
        }

        // An explicit clip rect is in source pixels. Only its width and height go through
        // MiscUtils.alignValue with 2, so the left and top edges stay as given.
        if (mediaObject.getClipRectF() != null
                && !mediaObject.getClipRectF().isEmpty()) {
            mImageObject.setLayoutMode(1);
            clipRect = new Rect();
            clipRect.left = (int) (mediaObject.getClipRectF().left);
            clipRect.top = (int) (mediaObject.getClipRectF().top);
            clipRect.right = clipRect.left
                    + MiscUtils.alignValue(
                    (int) mediaObject.getClipRectF().width(), 2);
            clipRect.bottom = clipRect.top
                    + MiscUtils.alignValue(
                    (int) mediaObject.getClipRectF().height(), 2);
        } else if (isShow) {
            // For KEEP_ASPECTRATIO_EXPANDING the engine computes a source crop that matches the
            // display rectangle's aspect ratio.
            if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO_EXPANDING) {
                clipRect = new Rect();
                MediaObject.getClipSrcRect(mediaObject.getWidthInternal(),
                        mediaObject.getHeightInternal(),
                        displayRectF.width() / displayRectF.height(), clipRect);
            } else if (mediaObject.getAspectRatioFitMode() == AspectRatioFitMode.KEEP_ASPECTRATIO) {
                RectF rectShow = new RectF();
                float childR = mediaObject.getWidthInternal()
                        / (mediaObject.getHeightInternal() + 0.0f);
                fitInside(displayRectF.width(), displayRectF.height(), childR,
                        rectShow);
                displayRectF = new RectF(displayRectF.left + rectShow.left,
                        displayRectF.top + rectShow.top, displayRectF.left
                        + rectShow.right, displayRectF.top
                        + rectShow.bottom);
                clipRect = new Rect(0, 0, mediaObject.getWidthInternal(),
                        mediaObject.getHeightInternal());
            }
        }
        mImageObject.setShowRectangle(displayRectF, displayRectF);
        mImageObject.setClipRectangle(clipRect, clipRect);
        mImageObject.setAngle(mediaObject.getAngleInternal());
        // The intrinsic duration is overridden only when positive; otherwise the value given to
        // the constructor stays.
        if (mediaObject.getIntrinsicDuration() > 0) {
            mImageObject
                    .setIntrinsicDuration((int) (mediaObject
                            .getIntrinsicDuration() * 1000));
        }
        mImageObject
                .setTimeRange((int) (mediaObject.getTrimStart() * 1000),
                        (int) (mediaObject.getTrimEnd() * 1000));

        if (mediaObject.getFlipType() == FlipType.FLIP_TYPE_HORIZONTAL) {
            mImageObject.setFlipType(ImageObject.FLIP_TYPE_HORIZONTAL);
        } else if (mediaObject.getFlipType() == FlipType.FLIP_TYPE_VERTICAL) {
            mImageObject.setFlipType(ImageObject.FLIP_TYPE_VERTICAL);
        } else {
            mImageObject.setFlipType(ImageObject.FLIP_TYPE_NONE);
        }
        // A gray mask is applied only when its file exists, using the clip start rectangle set
        // just above.
        if (mediaObject.getGrayMediaFilePath() != null
                && !TextUtils.isEmpty(mediaObject.getGrayMediaFilePath())
                && new File(mediaObject.getGrayMediaFilePath()).exists()) {
            mImageObject.setGrayMediaFilePath(
                    mediaObject.getGrayMediaFilePath(),
                    mediaObject.getMinGrayValue(),
                    mediaObject.getMaxGaryVaule(),
                    mImageObject.getClipRectangleStart());
        }
        // An own timeline is set only when timelineTo is nonzero; otherwise the object's timeline
        // is left as created, and the COMBINATION_MODE code checks getTimelineTo() == 0 to give it
        // the scene range.
        if (mediaObject.getTimelineTo() != 0) {
            mImageObject.setTimelineRange(
                    secondsToMillis(mediaObject.getTimelineFrom()),
                    secondsToMillis(mediaObject.getTimelineTo()));
        }

        List<VisualFilterConfig> filterList = mediaObject.getFilterList();
        // The first filter is added with true and the later ones with false.
        for (int i = 0; filterList != null && i < filterList.size(); i++) {
            mImageObject.addFilterType(filterList.get(i).getId(),
                    filterList.get(i).build(), i == 0);
        }
        // addScene and reset clear these links again.
        mediaObject.bindImageObjectInternal(mImageObject);
        mediaObject.bindImageObjectListInternal(null);

    }

    /**
     * Builds engine effects from resources whose type ordinal lies between TREMBLE and SPOTLIGHT.
     * With two or more, mergeEffects resolves the overlaps. With exactly one, mergeEffects returns
     * false and that one is used alone, and with none the result is empty. Each surviving resource
     * may expand into several AnimationEffects.
     */
    private List<AnimationEffects> getAnimationEffects() {
        List<AnimationEffects> result = new ArrayList<AnimationEffects>();
        List<EffectResource> mergeEffects = new ArrayList<EffectResource>();
        List<EffectResource> effectRes = new ArrayList<EffectResource>();
        for (EffectResource effectResource : effectResources) {
            if (effectResource.getEffectType().ordinal() >= EffectType.TREMBLE
                    .ordinal()
                    && effectResource.getEffectType().ordinal() <= EffectType.SPOTLIGHT
                    .ordinal()) {
                effectRes.add(effectResource);
            }
        }
        if (!mergeEffects(mergeEffects, effectRes) && effectRes.size() > 0) {
            mergeEffects.add(effectRes.get(0));
        }
        for (EffectResource res : mergeEffects) {
            List<AnimationEffects> effects = AnimationEffectsSource
                    .createEffects(res);
            if (effects != null) {
                result.addAll(effects);
            }
        }
        return result;
    }

    /**
     * Builds effects for every subtitle and caption at the current videoSize and tags each model
     * with what was built for it; the update and delete methods rely on these tags. Caption tags
     * map subtitle path to effects, and a duplicate path keeps only the last list in the map while
     * all lists are returned.
     */
    private List<SubtitleEffectsObject> buildSubtitleEffects() {
        List<SubtitleEffectsObject> effects = new ArrayList<SubtitleEffectsObject>();
        Iterator<SubtitleObject> iterator = subtitles.iterator();
        while (iterator.hasNext()) {
            SubtitleObject subtitle = iterator.next();
            SubtitleEffectsObject mSubtitle = CaptionEffectUtils
                    .createSubtitleEffect(subtitle, videoSize);
            subtitle.setTag(mSubtitle);
            effects.add(mSubtitle);
        }
        subtitleEffectBuilder.setVideoSize(videoSize);
        Iterator<CaptionObject> captionIterator = captions.iterator();
        while (captionIterator.hasNext()) {
            CaptionObject caption = captionIterator.next();
            HashMap<String, ArrayList<SubtitleEffectsObject>> effectMap = new HashMap<String, ArrayList<SubtitleEffectsObject>>();
            List<SubtitleObject> subtitleList = caption.getList();
            Iterator<SubtitleObject> it = subtitleList.iterator();
            while (it.hasNext()) {
                SubtitleObject subtitle = it.next();
                ArrayList<SubtitleEffectsObject> list = subtitleEffectBuilder
                        .buildEffects(subtitle);
                effects.addAll(list);
                effectMap.put(subtitle.getPath(), list);
            }
            caption.setTag(effectMap);
        }
        return effects;
    }

    /**
     * Scene i's transition pairs visualMediaObjects at i and i + 1, using the same index for
     * scenes and visual objects. A transition is built only when both objects last at least 500
     * ms. Types other than the eight handled give nothing, and TRANSITION_GRAY also needs a gray
     * alpha path. An exception for one scene is printed and that scene is skipped.
     */
    private List<com.rd.xpk.editor.modal.Transition> getTransitions() {

        List<com.rd.xpk.editor.modal.Transition> transitions = new ArrayList<com.rd.xpk.editor.modal.Transition>();
        for (int i = 0; i < scenes.size(); i++) {
            try {
                if (i >= scenes.size()) {
                    return transitions;
                }
                Transition transition = scenes.get(i).getTransition();
                if (transition != null) {
                    if (i >= visualMediaObjects.size()) {
                        return transitions;
                    }
                    VisualMediaObject startObj = visualMediaObjects.get(i);
                    if (i + 1 < scenes.size()
                            && i + 1 < visualMediaObjects.size()) {
                        VisualMediaObject nextObj = visualMediaObjects
                                .get(i + 1);
                        if (startObj.getDuration() >= 500
                                && nextObj.getDuration() >= 500) {
                            // The transition duration is taken in seconds and truncated to
                            // milliseconds, so 0.75 s becomes 750 ms.
                            int transDuration = (int) (transition.getDuration() * 1000);
                            com.rd.xpk.editor.modal.Transition transiBuild = null;
                            if (transition.getType() == TransitionType.TRANSITION_OVERLAP) {
                                transiBuild = new TransitionOverlap(startObj,
                                        nextObj, transDuration);
                            } else if (transition.getType() == TransitionType.TRANSITION_BLINK_BLACK) {
                                transiBuild = new TransitionBlinkBlack(startObj,
                                        nextObj, transDuration);
                            } else if (transition.getType() == TransitionType.TRANSITION_BLINK_WHITE) {
                                transiBuild = new TransitionBlinkWhite(startObj,
                                        nextObj, transDuration);
                            } else if (transition.getType() == TransitionType.TRANSITION_TO_DOWN) {
                                transiBuild = new TransitionDown(startObj,
                                        nextObj, transDuration);
                            } else if (transition.getType() == TransitionType.TRANSITION_TO_UP) {
                                transiBuild = new TransitionUp(startObj, nextObj,
                                        transDuration);
                            } else if (transition.getType() == TransitionType.TRANSITION_TO_LEFT) {
                                transiBuild = new TransitionLeft(startObj,
                                        nextObj, transDuration);
                            } else if (transition.getType() == TransitionType.TRANSITION_TO_RIGHT) {
                                transiBuild = new TransitionRight(startObj,
                                        nextObj, transDuration);

                            } else if (transition.getType() == TransitionType.TRANSITION_GRAY) {
                                if (transition.getGrayAlphaPath() != null) {
                                    transiBuild = new TransitionGray(startObj,
                                            nextObj,
                                            transition.getGrayAlphaPath(),
                                            transDuration);
                                }
                            }
                            if (transiBuild != null) {
                                transitions.add(transiBuild);
                            }

                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return transitions;
    }

    /**
     * Resolves overlapping time ranges among effects, with later effects taking priority. Each
     * type's list starts at its first occurrence and only looks at effects after it. A later
     * effect of the same type is copied in when it is disjoint, or unioned with the list, dropping
     * the items it then contains. A later effect of another type removes, splits or trims that
     * type's items. The results come out grouped by ascending type ordinal.
     */
    private boolean mergeEffects(List<EffectResource> outEffects,
                                 List<EffectResource> effects) {
        if (effects.size() <= 1) {
            return false;
        }
        SparseArray<List<EffectResource>> resultMap = new SparseArray<List<EffectResource>>();
        int i = 0;
        do {
            EffectResource first = effects.get(i);
            List<EffectResource> items = resultMap.get(first
                    .getEffectType().ordinal());
            if (items == null) {
                items = new ArrayList<EffectResource>();
                resultMap.append(first.getEffectType().ordinal(), items);
                items.add(first);
                for (int j = i + 1; j < effects.size(); j++) {
                    EffectResource later = effects.get(j);
                    if (later.getEffectType() == first.getEffectType()) {
                        // Overlapping effects of the same type become one copy unioned with the
                        // list through EffectResource.union; list items it then contains are
                        // removed before it is added.
                        if (!later.intersects(items)) {
                            items.add(new EffectResource(later));
                        } else {
                            EffectResource itemRes = new EffectResource(
                                    later);
                            itemRes.union(items);
                            for (ListIterator<EffectResource> iterator = items
                                    .listIterator(); iterator.hasNext(); ) {
                                EffectResource resource = iterator.next();
                                if (itemRes.contains(resource)) {
                                    iterator.remove();
                                }
                            }
                            items.add(itemRes);
                        }
                    } else {
                        // The iterator comes from listIterator, so the cast to ListIterator is
                        // valid. Pieces added there go in before the cursor and are not visited
                        // again in this pass.
                        for (Iterator<EffectResource> iterator = items
                                .listIterator(); iterator.hasNext(); ) {
                            EffectResource item = iterator.next();
                            if (later.contains(item)) {
                                iterator.remove();
                            } else if (item.contains(later)) {
                                iterator.remove();
                                if (item.getTimeStart() < later
                                        .getTimeStart()) {
                                    ((ListIterator<EffectResource>) iterator)
                                            .add(new EffectResource(item
                                                    .getEffectType(), item
                                                    .getTimeStart(), later
                                                    .getTimeStart(), item
                                                    .getResourceStore()));
                                }
                                if (later.getTimeEnd() < item.getTimeEnd()) {
                                    ((ListIterator<EffectResource>) iterator)
                                            .add(new EffectResource(item
                                                    .getEffectType(), later
                                                    .getTimeEnd(), item
                                                    .getTimeEnd(), item
                                                    .getResourceStore()));
                                }
                            } else if (later.intersects(item)) {
                                // A partial overlap is trimmed: an item at 2–6 s with a later
                                // effect at 4–8 s ends at 4. An item at 5–9 s with a later effect
                                // at 3–7 s starts at 7.
                                if ((item.getTimeEnd() > later
                                        .getTimeStart())
                                        && (item.getTimeStart() < later
                                        .getTimeStart())) {
                                    item.setTimeEnd(later.getTimeStart());
                                } else if ((item.getTimeStart() < later
                                        .getTimeEnd())
                                        && (item.getTimeStart() > later
                                        .getTimeStart())) {
                                    item.setTimeStart(later.getTimeEnd());
                                }
                            }
                        }
                    }
                }
            }
            i++;
        } while (i < effects.size());

        // SparseArray keeps its keys sorted, so the output order follows the type ordinal and not
        // the insertion order.
        for (i = 0; i < resultMap.size(); i++) {
            List<EffectResource> items = resultMap.valueAt(i);
            outEffects.addAll(items);
        }

        return true;
    }

    /**
     * 创建场景
     */
    public static Scene createScene() {
        return new Scene();
    }

    /**
     * 创建音乐
     */
    public static Music createMusic(String path) {
        return new Music(path);
    }

    /**
     * Seconds are truncated to milliseconds, and 0 removes the cap; it is applied at the next
     * build.
     */
    public void setExportDuration(float time) {
        this.exportDuration = (int) (time * 1000);
    }

    public static float getMediaInfo(String videoPath, VideoConfig outConfig) {
        return getMediaInfo(videoPath, outConfig, false);
    }

    /**
     * Probes a file through the engine. It fills outConfig's video configuration and description
     * and, when isReadAudio is true, its channels, sample rate and bitrate. A positive engine
     * result is divided by 1000 (2500 becomes 2.5); zero or a negative code is returned unchanged.
     */
    public static float getMediaInfo(String mediaPath, VideoConfig outConfig,
                                     boolean isReadAudio) {
        String[] description = new String[1];
        AacConfig audio = null;
        VideoEncodeConfig vconfig = null;
        if (outConfig != null) {
            vconfig = outConfig.getVideoConfiguration();
            // An audio configuration is created when outConfig has none, so audio can still be
            // read and copied back below.
            if (isReadAudio) {
                audio = outConfig.getAudioConfiguration();
                if (audio == null) {
                    audio = new AacConfig();
                }
            }
        }
        int result = EnhanceVideoEditor.getMediaInfo(mediaPath, vconfig, audio,
                description, isReadAudio);
        if (outConfig != null) {
            outConfig.setVideoDescription(description[0]);
        }
        // With a null outConfig the audio configuration stays null, so nothing is copied back.
        if (isReadAudio && audio != null) {
            outConfig.setAudioEncodingParameters(audio.getNumChannels(),
                    audio.getInSamplerate(), audio.getBitrate());
        }
        return result > 0 ? ((float) result / 1000) : result;
    }

    public static float getMediaObjectOutSize(List<Scene> scenes,
                                              float cropAspectRatio, Size outSize) {

        return getMediaObjectOutSize(scenes, cropAspectRatio, outSize,
                false, false);
    }

    /**
     * Passes the scenes as AspectMediaObjects. The larger edge of outSize is the size hint, or 640
     * when outSize is 0x0; build passes a screen width of 1080, which gives 1080. The engine fills
     * outSize in place and its result is returned.
     */
    public static float getMediaObjectOutSize(List<Scene> scenes,
                                              float cropAspectRatio, Size outSize, boolean isReadMedia,
                                              boolean isModifyOutSize) {

        List<AspectMediaObject> items = new ArrayList<AspectMediaObject>();
        for (Scene scene : scenes) {
            items.add(scene);
        }
        return EnhanceVideoEditor.getMediaObjectOutSize(items, outSize,
                cropAspectRatio, outSize.max() > 0 ? outSize.max() : 640,
                isReadMedia, isModifyOutSize);
    }

    public void release() {
        reset();
    }

    /**
     * A mutable width and height over the engine's OutputSize, so the same instance can be handed
     * to the engine and filled in place.
     */
    public static class Size extends EnhanceVideoEditor.OutputSize {

        public Size(int width, int height) {
            super(width, height);
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }


        public void set(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int max() {
            return Math.max(this.width, this.height);
        }

        @Override
        public String toString() {
            return super.toString() + " w:" + width + ",h:" + height;
        }
    }


    /**
     * Returns the text after the last dot with its case kept, or an empty string when there is
     * none; a path such as a.b/c gives b/c.
     */
    private static String getFileExtension(String fileName) {
        int idx = fileName.lastIndexOf(".");
        if (idx >= 0) {
            return fileName.substring(idx + 1);
        }
        return "";
    }

    /**
     * 修整取屏操作输出尺寸
     */
    public static void fixZoomTarget(int width, int height, Rect output,
                                     int maxWidth) {
        if (output == null) {
            return;
        }
        int maxOutSize = Math.min(3840, maxWidth);
        maxOutSize = Math.max(176, maxOutSize);
        int maxSize = Math.max(maxOutSize, Math.max(width, height));
        if (maxSize > maxOutSize) {
            float ratio = maxOutSize / (maxSize + 0.0f);
            int outWidth, outHeight;
            if (width >= height) {
                outWidth = maxOutSize;
                outHeight = (int) (height * ratio);
            } else {
                outHeight = maxOutSize;
                outWidth = (int) (width * ratio);
            }
            output.set(0, 0, MiscUtils.alignValue(outWidth, 2),
                    MiscUtils.alignValue(outHeight, 2));
        } else {
            output.set(0, 0, width, height);
        }
    }

    /**
     * The output ratio comes from the split size, and the source ratio only picks the branch. For
     * example, a 1920x1080 source with a 720x1280 split gives 1.78 > 0.5625, splitWidth (int)(1280
     * × 0.5625) = 720, and an output of 720x1280.
     */
    public static void fixZoomTarget(int width, int height, Rect output,
                                     int splitWidth, int splitHeight) {
        if (output == null) {
            return;
        }
        float outRatio = splitWidth / (splitHeight + 0.0f);
        float srcRatio = width / (height + 0.0f);
        if (srcRatio > outRatio) { // 横屏裁减竖屏
            splitWidth = (int) (splitHeight * outRatio);
            output.set(0, 0, splitWidth, splitHeight);
        } else {
            splitHeight = (int) (splitWidth / outRatio);
            output.set(0, 0, splitWidth, splitHeight);
        }

    }

    /**
     * Truncates toward zero: 1.2345 s gives 1234 ms and −0.5 s gives −500.
     */
    private static int secondsToMillis(float time) {
        return (int) (time * 1000);
    }

    public VirtualVideo setConfiguration() {
        return this;
    }
}
