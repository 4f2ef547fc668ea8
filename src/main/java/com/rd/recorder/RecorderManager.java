/*
 * A singleton front end for the recorder. onPrepare builds a GlCameraView in the caller's layout,
 * registers a broadcast receiver for recorder messages and opens the camera. Later calls for
 * filters, flash, exposure, zoom, mute and recording go to that view when one exists; otherwise
 * they are stored or answered with a default. Recorder and broadcast events pass through dispatch,
 * which posts them to the main looper and calls whichever IRecorderCallBack is set when the post
 * runs. Filter ids, filter paths and registered players are shared with the renderer and guarded
 * by locks on their lists.
 */
package com.rd.recorder;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.recorder.api.AudioFilter;
import com.rd.recorder.api.ICameraPreviewer;
import com.rd.recorder.api.IRecorderCallBack;
import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderSourceCustom;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The recorder behind RecorderCore: holds the config, the camera view in the caller's layout,
 * the registered players, filters and OSD, and hands the recorder's events to the caller's
 * IRecorderCallBack on the main thread.
 */
public class RecorderManager {
    /**
     * An output size.
     */
    public static class OsdController {
        public int width, height;

        public OsdController(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    interface CameraCallback {
    }

    private static final String RECORDER_MESSAGE_ACTION = "com.rd.recorder.RECORDER_MESSAGE";
    /**
     * dispatch uses these codes to pick the callback method; EVENT_STATUS, and any code not
     * listed, goes to onGetRecordStatus.
     */
    private static final int EVENT_PREPARED = 1, EVENT_CAMERA = 2, EVENT_BEGIN = 3, EVENT_END = 4,
            EVENT_FAILED = 5, EVENT_STATUS = 6;
    private static RecorderManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One config object lasts for the manager's life. setEncoderConfig copies into it instead of
     * replacing it, so code holding getConfig's result sees updates.
     */
    private final RecorderConfig config = new RecorderConfig();
    /**
     * Every access synchronizes on the list itself, because the renderer reads it through
     * getMediaPlayers.
     */
    private final List<RdMediaPlayer> players = new ArrayList<>();
    /**
     * Maps registered filter ids to file paths, in registration order. It is guarded by the
     * colorEffects lock, not its own.
     */
    private final Map<String, String> filterMap = new LinkedHashMap<>();
    /**
     * Every filter id offered to the caller, as strings: the built-in range, ids the renderer
     * reports, and registered files. Guarded by its own lock.
     */
    private final List<String> colorEffects = new ArrayList<>();
    private Context context;
    private boolean debugable;
    boolean orientationListenerEnabled = true;
    /**
     * A filter other than 0 is shown; the encoder is told so.
     */
    boolean filterEnabled;
    private GlCameraView view;
    private IRecorderCallBack callBack;
    private RecorderMessageReceiver receiver;
    private Context receiverContext;
    /**
     * Next id for registerColorEffect. It only grows, so an unregistered id is never handed out
     * again.
     */
    private int nextEffectId = RecorderCore.CUSTOM_ACV_FILTER_ID_START;
    private ICameraZoomHandler zoomHandler;
    private RectF cameraTarget;
    private float cameraTargetOffset;
    private ArrayList<RectF> showList;
    private IRecorderPreivewCallBack previewCallBack;
    private IRecorderTextureCallBack textureCallBack;
    private boolean faceUnity;
    private boolean mute;
    private Class<?> osdClass;
    private OSDBuilder osd;
    private boolean mixAudio;
    private int mixFactor;
    private boolean mixEncode;
    private AudioFilter audioFilter;
    private int audioNsLevel;
    /**
     * The take's background music.
     */
    private RdMediaPlayer music;

    private RecorderManager() {
        // Seeds the built-in ids from BASE_FILTER_ID_NORMAL to BASE_FILTER_ID_WARM, both
        // inclusive.
        for (int i = RecorderCore.BASE_FILTER_ID_NORMAL; i <= RecorderCore.BASE_FILTER_ID_WARM; i++) {
            colorEffects.add(String.valueOf(i));
        }
    }

    public static synchronized RecorderManager getInstance() {
        if (instance == null) {
            instance = new RecorderManager();
        }
        return instance;
    }

    /**
     * Refuses an empty app id or secret. customId names the folder of the recorder's log.
     */
    public boolean initilize(Context context, String appId, String appSecret, String customId) {
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret)) {
            return false;
        }
        // The application context is kept so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
        // A null customId leaves CameraLog without a directory, so it writes nothing.
        CameraLog.setDirectory(customId);
        return true;
    }

    public void setDebugable(boolean debugable) {
        this.debugable = debugable;
    }

    public boolean isDebugable() {
        return debugable;
    }

    public void setEncoderConfig(RecorderConfig encoderConfig) {
        config.copy(encoderConfig);
    }

    public RecorderConfig getConfig() {
        return config;
    }

    int getUploadPack() {
        return 0;
    }

    boolean isDeviceLowBeautifyEnabled() {
        return config.isEnableLowBeautify();
    }

    public void enableOrientation(boolean enable) {
        orientationListenerEnabled = enable;
    }

    public void setOrientation(int orientation) {
        if (view != null) {
            view.setUserRotation(orientation);
        }
    }

    void onOrientationChanged() {
        if (view != null) {
            // The view's update runnable runs on the UI thread.
            view.post(view.updateRunnable);
        }
    }

    /**
     * Puts a camera view into the layout and opens the camera; the outcome arrives as
     * onPrepared or onCamera.
     */
    public void onPrepare(RelativeLayout layout, IRecorderCallBack callBack) {
        this.callBack = callBack;
        // Any previous view is stopped and removed first, so one camera view is live at a time.
        recycleCameraView();
        Context ctx = layout.getContext();
        view = new GlCameraView(ctx);
        // Z-order on top wins; the media-overlay setting is used only when it is off.
        if (config.getZOrderOnTop()) {
            view.getRenderView().setZOrderOnTop(true);
        } else {
            view.getRenderView().setZOrderMediaOverlay(config.getZOrderMediaOverlay());
        }
        layout.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // A zoom handler or mute flag set before onPrepare was only stored, so it is applied to
        // the new view here.
        if (zoomHandler != null) {
            view.setZoomHandler(zoomHandler);
        }
        view.setAudioMute(mute);
        // The receiver is registered once and is kept across new views until unRegisterReceiver.
        registerReceiver(ctx);
        view.openCamera();
    }

    private void registerReceiver(Context ctx) {
        if (receiver != null) {
            return;
        }
        // Registering on the application context lets the receiver outlive the layout's activity;
        // unRegisterReceiver must use the same context.
        receiverContext = ctx.getApplicationContext();
        receiver = new Receiver();
        receiverContext.registerReceiver(receiver, new IntentFilter(RECORDER_MESSAGE_ACTION));
    }

    /**
     * Stops a recording, closes the camera and takes the view out of its layout. A recycled view
     * is not used again.
     */
    public void recycleCameraView() {
        if (view == null) {
            return;
        }
        if (view.isRecording()) {
            view.stopRecording();
            // the stop runs on the recorder's thread: the file is saved and the end reported
            // before the release
            view.recorder.awaitStop();
        }
        // The take's music stops along with the view.
        stopMusic();
        view.onPause();
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Dropping the reference makes the later forwarding methods fall back to their defaults.
        view = null;
    }

    public void unRegisterReceiver() {
        if (receiver != null) {
            receiverContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void onDestroy() {
        recycleCameraView();
        unRegisterReceiver();
        synchronized (players) {
            players.clear();
        }
        // With callBack cleared, dispatch drops any events still queued on the main looper.
        callBack = null;
        previewCallBack = null;
        textureCallBack = null;
    }

    void notifyCameraReady() {
        // Result 1 tells the caller's onPrepared that the camera is ready.
        dispatch(EVENT_PREPARED, 1, 0, "相机准备就绪");
    }

    void reportError(Context context, int type, RecorderStateException e) {
        // Camera errors go to onCamera with the exception's code and message.
        dispatch(EVENT_CAMERA, e.getCode(), 0, e.getMessage());
    }

    void reportError(RecorderStateException e) {
        dispatch(EVENT_FAILED, e.getCode(), 0, e.getMessage());
    }

    /**
     * type 2: the recording has begun.
     */
    void notifyRecordEvent(int type, int result, String info) {
        // Any other type produces no event.
        if (type == 2) {
            dispatch(EVENT_BEGIN, result, 0, info);
        }
    }

    void updateRecordStatus(int time, int fps) {
        // time travels as result and fps as extra; onGetRecordStatus receives them with 0 as its
        // third argument.
        dispatch(EVENT_STATUS, time, fps, null);
    }

    private void dispatch(final int event, final int result, final int extra, final String info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The callback is read when the post runs rather than when it was queued, so a
                // callback cleared in between receives nothing.
                IRecorderCallBack cb = callBack;
                if (cb == null) {
                    return;
                }
                switch (event) {
                    case EVENT_PREPARED:
                        cb.onPrepared(result, info);
                        break;
                    case EVENT_CAMERA:
                        cb.onCamera(result, info);
                        break;
                    case EVENT_BEGIN:
                        cb.onRecordBegin(result, info);
                        break;
                    case EVENT_END:
                        cb.onRecordEnd(result, info);
                        break;
                    case EVENT_FAILED:
                        cb.onRecordFailed(result, info);
                        break;
                    default:
                        cb.onGetRecordStatus(result, extra, 0);
                        break;
                }
            }
        });
    }

    /**
     * The recorder's broadcasts: a result below 0 is a failure, a stop with 0 or more ends the
     * recording.
     */
    private class Receiver extends RecorderMessageReceiver {
        @Override
        public void onVideoStarted(Context context, int result, String resultInfo) {
            // A start with a result of 0 or more sends nothing here; onRecordBegin comes through
            // notifyRecordEvent instead.
            if (result < 0) {
                stopMusic();
                dispatch(EVENT_FAILED, result, 0, resultInfo);
            }
        }

        @Override
        public void onVideoStopped(Context context, int result, String resultInfo) {
            // The music stops on every stop, whether it succeeded or failed.
            stopMusic();
            // For example, result -3 gives onRecordFailed and result 0 gives onRecordEnd.
            dispatch(result < 0 ? EVENT_FAILED : EVENT_END, result, 0, resultInfo);
        }

        @Override
        public void onVideoError(Context context, int result, String resultInfo) {
            dispatch(EVENT_FAILED, result, 0, resultInfo);
        }

        @Override
        public void onAudioStarted(Context context, int result, String resultInfo) {
            // Audio broadcasts are handled exactly like the matching video ones.
            onVideoStarted(context, result, resultInfo);
        }

        @Override
        public void onAudioStopped(Context context, int result, String resultInfo) {
            onVideoStopped(context, result, resultInfo);
        }

        @Override
        public void onAudioError(Context context, int result, String resultInfo) {
            onVideoError(context, result, resultInfo);
        }

        @Override
        public void onReady(Context context) {
        }

        @Override
        public void onRecordStarted(Context context, int result, String resultInfo) {
        }

        @Override
        public void onLiveStarted(int result, String resultInfo) {
        }

        @Override
        public void onLiveStopped(int result, String resultInfo) {
        }

        @Override
        public void onLiveError(int result, String resultInfo) {
        }

        @Override
        public void onEvent(Context context, int result, String resultInfo) {
        }

        @Override
        public void onVideoSize(Context context, int width, int height) {
        }

        @Override
        public void onDestroy() {
        }
    }

    RdMediaPlayer[] getMediaPlayers() {
        synchronized (players) {
            // Returns null rather than an empty array when no player is registered, so callers
            // must check for null. The array is a snapshot taken under the lock.
            return players.isEmpty() ? null : players.toArray(new RdMediaPlayer[0]);
        }
    }

    void registerPlayer(RdMediaPlayer player) {
        synchronized (players) {
            // Registering the same player again is ignored.
            if (!players.contains(player)) {
                players.add(player);
            }
        }
    }

    void unregisterPlayer(RdMediaPlayer player) {
        synchronized (players) {
            players.remove(player);
        }
    }

    /**
     * Closes the camera and opens the next one.
     *
     * @return true when the camera now open faces front
     */
    public boolean switchCamera() {
        if (view == null) {
            return false;
        }
        view.releaseCamera();
        // Steps through the camera ids in turn: with two cameras, 0 goes to 1 and 1 goes back to
        // 0. Math.max keeps the modulo from dividing by zero when the count is 0, and the id then
        // becomes 0.
        view.cameraId = (view.cameraId + 1) % Math.max(1, view.getCameraCount());
        view.openCamera();
        return view.isFrontCamera();
    }

    public void cameraAutoFocus() {
        if (view != null) {
            view.focusCenter();
        }
    }

    public void enableBeautify(boolean enable) {
        // The flag is saved in config even without a view, so the next renderer's
        // isBeautifyEnabled sees it.
        config.setEnableBeautify(enable);
        if (view != null) {
            view.setBeautify(enable);
        }
    }

    public boolean isBeautifyEnabled() {
        return config.isEnableBeautify();
    }

    public boolean isSupportBeautify() {
        return CoreUtils.hasJELLY_BEAN_MR2();
    }

    int getBeautifyLevel() {
        return config.getBeautifyLevel();
    }

    public void setCameraZoomHandler(ICameraZoomHandler handler) {
        zoomHandler = handler;
        if (view != null) {
            view.setZoomHandler(handler);
        }
    }

    public boolean isFaceFront() {
        return view != null && view.isFrontCamera();
    }

    public boolean getFlashMode() {
        return view != null && view.isFlashOn();
    }

    public boolean setFlashMode(boolean on) {
        return view != null && view.setFlashMode(on);
    }

    public List<String> getSupportedColorEffects() {
        synchronized (colorEffects) {
            List<String> list = new ArrayList<>(colorEffects);
            // Sorted with SortHelper's numeric string comparator. The copy lets callers keep the
            // list after the lock is released.
            Collections.sort(list, new SortHelper.NumericStringComparator(false));
            return list;
        }
    }

    /**
     * A filter the renderer found among the assets.
     */
    List<String> addColorEffect(int id) {
        synchronized (colorEffects) {
            // An id the renderer reports more than once is listed once.
            if (!colorEffects.contains(String.valueOf(id))) {
                colorEffects.add(String.valueOf(id));
            }
        }
        return getSupportedColorEffects();
    }

    /**
     * A name that is not a number shows filter 0.
     */
    public void setColorEffect(String id) {
        // For example, "7" shows filter 7. An unparsable string, or null, falls through with 0.
        int effect = 0;
        try {
            effect = Integer.parseInt(id);
        } catch (Exception e) {
        }
        filterEnabled = effect != 0;
        if (view != null) {
            view.setEffect(effect);
        }
    }

    public void setColorEffect(int id1, int id2, double factor) {
        // A mix counts as filtered when either side is not 0.
        filterEnabled = id1 != 0 || id2 != 0;
        if (view != null) {
            view.setEffect(id1, id2, factor);
        }
    }

    /**
     * Registers a filter file; it gets the next free id from 111 on, and is loaded when the
     * preview's surface is next created.
     */
    public String registerColorEffect(Context context, String path) {
        String id;
        synchronized (colorEffects) {
            // Each call takes the next id, so registering the same path twice gives two ids.
            id = String.valueOf(nextEffectId++);
            filterMap.put(id, path);
            colorEffects.add(id);
        }
        return id;
    }

    public boolean unregisterColorEffect(String id) {
        synchronized (colorEffects) {
            // An id that was never registered, such as a built-in one, returns false and leaves
            // the list unchanged.
            if (filterMap.remove(id) == null) {
                return false;
            }
            colorEffects.remove(id);
            return true;
        }
    }

    public boolean unregisterAllColorEffect() {
        synchronized (colorEffects) {
            boolean any = !filterMap.isEmpty();
            // Takes only the registered ids out of the offered list; built-in ids and ids found by
            // the renderer stay.
            colorEffects.removeAll(filterMap.keySet());
            filterMap.clear();
            return any;
        }
    }

    Map<String, String> getFilterMap() {
        synchronized (colorEffects) {
            // Returns a copy, so the renderer can iterate over it without holding the lock.
            return new LinkedHashMap<>(filterMap);
        }
    }

    public int getMinExposureCompensation() {
        return view == null ? 0 : view.getMinExposure();
    }

    public int getMaxExposureCompensation() {
        return view == null ? 0 : view.getMaxExposure();
    }

    public boolean setExposureCompensation(int value) {
        return view != null && view.setExposure(value);
    }

    public int getExposureCompensation() {
        return view == null ? 0 : view.getExposure();
    }

    public void setCameraTarget(RectF target) {
        cameraTarget = target;
        if (view != null) {
            // The renderer is told the target changed; setCameraTargetOffset does not mark
            // anything.
            view.getRenderer().markCameraTargetDirty();
        }
    }

    public void setCameraTargetOffset(float offset) {
        cameraTargetOffset = offset;
    }

    RectF getCameraTarget() {
        return cameraTarget;
    }

    float getCameraTargetOffset() {
        return cameraTargetOffset;
    }

    public boolean setShowList(ArrayList<RectF> list) {
        showList = list;
        return true;
    }

    public void setPreviewCallBack(IRecorderPreivewCallBack callBack) {
        previewCallBack = callBack;
    }

    IRecorderPreivewCallBack getPreviewCallBack() {
        return previewCallBack;
    }

    public void setTextureCallBack(IRecorderTextureCallBack callBack) {
        textureCallBack = callBack;
    }

    IRecorderTextureCallBack getTextureCallBack() {
        return textureCallBack;
    }

    public void enableFaceUnity(boolean enable) {
        faceUnity = enable;
    }

    public boolean isSupportFaceUnity() {
        return CoreUtils.hasJELLY_BEAN_MR2();
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        if (view != null) {
            view.setAudioMute(mute);
        }
    }

    public boolean isMute() {
        return mute;
    }

    public boolean isRecording() {
        return view != null && view.isRecording();
    }

    public boolean isPreparing() {
        return view != null && view.isPreparing();
    }

    public boolean isPausing() {
        return view != null && view.isPaused();
    }

    /**
     * Records the camera to outputPath (local recording). A background audio path is played for
     * the take and mixed in at factor (1 = 100%); a take without one does not mix. Failures arrive
     * as onRecordFailed.
     */
    public void startRecord(String outputPath, String liveUrl, String logPath, String audioPath, double factor) {
        if (view == null) {
            // With no view yet, the failure goes through dispatch as onRecordFailed with code -1.
            reportError(new RecorderStateException(-1, "相机未准备好"));
            return;
        }
        // Mixing is switched on when an audio path is given and off when none is, so the previous
        // take's setting does not carry over.
        enableMixAudio(!TextUtils.isEmpty(audioPath));
        if (mixAudio) {
            // The factor is turned into a percentage; for example, 0.75 becomes 75 and 1.0 becomes
            // 100.
            setMixFactor((int) Math.round(factor * 100));
        }
        view.recorder.setRecordType(2);
        try {
            // The music starts only if startRecording returns without throwing.
            view.startRecording(RecorderCore.RECORDER_SOURCE_TYPE_CAMERA, outputPath, logPath, 1.0);
            if (mixAudio) {
                playMusic(audioPath);
            }
        } catch (RecorderStateException e) {
            reportError(e);
        }
    }

    /**
     * Plays the take's music; once prepared, the player is bound to the recorder.
     */
    private void playMusic(String path) {
        music = new RdMediaPlayer();
        music.setPreparedListener(new RdMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(RdMediaPlayer mp) {
                // the player registers itself only after this returns
                registerPlayer(mp);
                if (view != null) {
                    view.bindPlayers();
                }
                mp.start();
            }
        });
        try {
            music.setDataSource(path);
            // Preparation runs asynchronously; the listener then registers, binds and starts the
            // player. A bad path is logged and the take goes on without music.
            music.prepareAsync();
        } catch (IOException e) {
            CameraLog.writeThrowable(e);
        }
    }

    /**
     * Stops and releases the take's music when the take ends.
     */
    private void stopMusic() {
        if (music != null) {
            music.stop();
            music.release();
            // Clearing the field makes a second call do nothing.
            music = null;
        }
    }

    public void stopRecord() {
        if (view != null) {
            view.stopRecording();
        }
    }

    public int onPauseLocal() {
        // Returns -1 when there is no view; otherwise it returns the view's result.
        return view == null ? -1 : view.pauseRecording();
    }

    public int onContinueLocal() {
        return view == null ? -1 : view.continueRecording();
    }

    /**
     * Writes the next preview frame to path as a JPEG of width x height (the view's size when
     * either is 0 or less).
     */
    public void screenshot(boolean screenShotOk, String path, int width, int height, int recycle) {
        if (view != null) {
            // The view's output path and video parameters are replaced by the screenshot's, using
            // JPEG quality 80.
            view.setOutputPath(path);
            view.setVideoParams(width, height, 80, view.isOrientationSwapped());
            view.capture();
        }
    }

    public void registerOSDBuilder(Class<?> builderClass) {
        osdClass = builderClass;
    }

    public void registerOSD(OSDBuilder builder) {
        osd = builder;
    }

    /**
     * A new instance of the registered builder class, made with its (Context) constructor.
     */
    OSDBuilder getOsdBuilder(Context context) {
        if (osdClass == null) {
            return null;
        }
        try {
            // The class needs a public constructor that takes a Context. Otherwise the exception
            // is logged and null is returned.
            return (OSDBuilder) osdClass.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            CameraLog.writeThrowable(e);
            return null;
        }
    }

    OSDBuilder getDefaultOsdBuilder() {
        return osd;
    }

    public boolean isOsded() {
        // True only while a view exists and has an OSD builder attached.
        return view != null && view.osdBuilder != null;
    }

    public boolean isRegistedOsd() {
        return osdClass != null || osd != null;
    }

    public int apiRDVideoEncypt(String path) {
        return Recorder.apiRDVideoEncypt(path);
    }

    public int apiIsRDEncyptVideo(String path) {
        return Recorder.apiIsRDEncyptVideo(path);
    }

    public void enableMixAudio(boolean enable) {
        mixAudio = enable;
        if (view != null) {
            view.enableMixAudio(enable);
        }
    }

    public boolean isEnableMixAudio() {
        return mixAudio;
    }

    public void setMixFactor(int factor) {
        mixFactor = factor;
        if (view != null) {
            view.setMixFactor(factor);
        }
    }

    public int getMixFactor() {
        return mixFactor;
    }

    public boolean enableMixEncode(boolean encode) {
        mixEncode = encode;
        return true;
    }

    /**
     * A recorder that the caller feeds with frames and audio.
     */
    public IRecorderSourceCustom setCustomSourceAndPrepare(Context context) {
        // A separate Recorder that belongs to no camera view. It is marked as previewing at once,
        // because no camera preview will do it.
        final Recorder recorder = new Recorder(context, RecorderCore.RECORDER_SOURCE_TYPE_CUSTOM, null);
        recorder.setPreviewing(true);
        return new IRecorderSourceCustom() {
            @Override
            public boolean initTransmit(EGLContext eglContext) {
                return recorder.initTransmit(eglContext);
            }

            @Override
            public void setVideoSize(int width, int height) {
                recorder.setVideoSize(width, height);
            }

            @Override
            public void queueFrame(long timestampMs) {
                // Passes no FrameData, since the caller supplies the frame itself.
                recorder.queueFrame(timestampMs, null);
            }

            @Override
            public int encodeAudioBytes(byte[] pcm) {
                return recorder.encodeAudioBytes(pcm);
            }

            @Override
            public boolean startMonitoring() {
                return recorder.startMonitoring();
            }

            @Override
            public boolean stopMonitoring() {
                return recorder.stopMonitoring();
            }

            @Override
            public void flushRecord() {
                recorder.flushRecord();
            }
        };
    }

    public ICameraPreviewer createCameraPreviewer() {
        return new CameraPreviewer();
    }

    public void setAudioFilter(AudioFilter filter) {
        audioFilter = filter;
        if (view != null) {
            view.setAudioFilter(filter);
        }
    }

    AudioFilter getAudioFilter() {
        return audioFilter;
    }

    public boolean setAudioNsLevel(int level) {
        audioNsLevel = level;
        // Without a view, the level is only stored and true is returned.
        return view == null || view.setNoiseSuppression(level);
    }

    int getAudioNsLevel() {
        return audioNsLevel;
    }
}
