/*
 * Abstract Android camera view that opens the hardware camera, sizes and configures its preview,
 * and drives a Recorder that encodes video, microphone audio and an on-screen-display bitmap. A
 * capture starts in two steps: startRecording validates the request and stores the output, and
 * beginRecording (run at once when recordActive is set, or later from startRequestedRecording)
 * starts an AudioRecordThread and posts a message so recorder.startRecording runs on the handler's
 * thread. The video configuration is cached in a field, filled lazily from RecorderManager and
 * cleared by openCamera and onPause so it is re-read. Rotation is the sum of a user rotation and
 * the camera display orientation, and it decides width/height swaps for the OSD and the display
 * layout. Subclasses supply the preview surface, permission check, beautify and lifecycle
 * callbacks.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.AudioFilter;

import java.io.IOException;
import java.util.List;

/**
 * Camera and Recorder
 *
 */
abstract class CameraBaseView extends FrameLayout implements Handler.Callback {
    //相机旋转角度为90或270度时宽高互换
    public boolean isOrientationSwapped() {
        // Example: camera rotation 90 with user rotation 0 gives a total of 90, and 90 % 180 is
        // 90, so width and height swap; a total of 180 gives 0 and they do not.
        return (getTotalRotation() % 180 != 0);
    }

    /**
     * 方向改变的事件
     */
    public void onOrientationChange() {
        // Delegates to the OSD builder only when one is attached; before attachOsd this does
        // nothing.
        if (osdBuilder != null) {
            osdBuilder.onOriChange(osdView);
        }
    }

    /**
     * 更新OSD的布局
     */
    public void refreshOsd() {
        // Passes the current swap state so the OSD layout matches the rotated frame, then
        // refreshes the sizes cached by the periodic OSD renderer.
        if (osdBuilder != null) {
            osdBuilder.onLayoutChanged(osdView, isOrientationSwapped());
        }
        if (previewUpdater != null) {
            previewUpdater.updateConfig();
        }
    }

    public void resetDisplay() {
        // Clears the layout state kept by DisplayHelper; stopFaceDetection calls this once
        // detection ends.
        DisplayHelper.reset();
    }

    /**
     * Runnable form of refreshOsd plus updateDisplayLayout, for posting so both run together on
     * the receiving thread.
     */
    protected Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            refreshOsd();
            updateDisplayLayout();
        }
    };

    /**
     * Periodic OSD renderer that attachOsd registers as the builder's preview listener. Each run
     * renders the OSD view into a bitmap sized from its cached config and hands it to the
     * recorder. It then reschedules itself every 100 ms for as long as recordActive stays set.
     */
    private class PreviewUpdater implements Runnable {
        private VideoConfig videoConfig;
        private Rect osdRect = new Rect();
        private int width = 0;
        private int height = 0;
        private boolean landscape = true;
        private int rotation = 1;
        private int sampleSize = 1;
        private int[] position = new int[2];

        public PreviewUpdater() {
            updateConfig();
        }

        /**
         * Re-reads the cached video config and rotation state. For the GL preview the target is
         * the encoded frame, with width and height swapped when the orientation is not swapped (a
         * 1280x720 config becomes 720x1280). Otherwise the target is the view's own size in both
         * branches.
         */
        public void updateConfig() {
            videoConfig = getVideoConfig();
            landscape = isOrientationSwapped();
            sampleSize = videoConfig.getFormat();
            rotation = videoConfig.getOrientation();
            if (isGlPreview) {
                if (landscape) {
                    width = videoConfig.getWidth();
                    height = videoConfig.getHeight();
                } else {
                    width = videoConfig.getHeight();
                    height = videoConfig.getWidth();
                }
            } else {
                if (landscape) {
                    width = getWidth();
                    height = getHeight();
                } else {
                    width = getWidth();
                    height = getHeight();
                }
            }
        }

        @Override
        public void run() {
            // Locks on the recorder so that rendering and updateOSD do not interleave with other
            // code holding the same monitor.
            if (osdBuilder != null && CameraBaseView.this.videoConfig != null) {
                synchronized (recorder) {
                    if (recordActive) {
                        osdBuilder.setRotation(osdView);
                        // Rendering happens only while actively recording. When paused or idle the
                        // task still reschedules, so the overlay resumes once recording does.
                        if (recorder.isRecording() && !recorder.isPaused()) {
                            updateConfig();
                            // The bitmap origin is read from osdRect after renderOsd, which
                            // receives the rect and may move it.
                            osdRect.set(0, 0, width, height);
                            Bitmap bitmap = osdBuilder.renderOsd(osdView,
                                    osdRect, videoConfig.getWidth(),
                                    videoConfig.getHeight(), userRotation,
                                    landscape, sampleSize, rotation);
                            if (bitmap != null) {
                                recorder.updateOSD(bitmap, osdRect.left,
                                        osdRect.top);
                            }
                        }
                        // Skipped once recordActive is cleared, which ends the 100 ms loop until
                        // the listener is run again.
                        osdBuilder.scheduleRefresh(osdView, this, 100);
                    }
                }
            }
        }
    }

    /**
     * Open camera, or null when closed; openCamera sets it and releaseCamera or a failed open
     * clears it.
     */
    protected Camera camera;
    private VideoConfig videoConfig;
    private AudioRecordThread audioThread;
    /**
     * User rotation added to the camera rotation, in degrees
     */
    protected int userRotation = 0;
    /**
     * Gate for beginRecording: while false, a startRecording call is only remembered in
     * recordRequested.
     */
    protected boolean recordActive;
    protected int rotationOffset = 90;
    /**
     * recording is set when the start message succeeds and cleared by stopRecording; while it is
     * true, startRecording skips the permission check.
     */
    protected boolean recording, cameraReady;
    private String colorEffect = Camera.Parameters.EFFECT_NONE;
    /**
     * Default preview size used when the configured size cannot be applied: 1280x720 for the GL
     * preview and 640x480 otherwise, chosen in the constructor.
     */
    private int[] previewSize;
    /**
     * Remembered torch state, so applyCameraParameters can restore it on a newly opened camera.
     */
    private boolean flashOn;

    protected abstract void setCustomData(ICustomData customDataManager);

    private PreviewUpdater previewUpdater;
    protected ICustomData customData;
    /**
     * True only for GlCameraView instances; it decides the default preview size, how
     * PreviewUpdater sizes the OSD, and OSD mirroring.
     */
    private boolean isGlPreview = true;
    protected ICameraZoomHandler zoomHandler;
    /**
     * Either a builder tied to the context or the RecorderManager default, as chosen by attachOsd;
     * null while detached.
     */
    protected OSDBuilder osdBuilder;
    View osdView;
    /**
     * True when either auto focus option is on; it gates all FocusManager use on visibility and
     * detach.
     */
    private boolean focusCallbackEnabled = false;
    private boolean autoFocusEnabled = false;
    private boolean autoFocusRecordingEnabled = false;

    /**
     * Created once in the constructor with cameraHandler, so messages it sends there reach
     * handleMessage in this class; it is also the monitor that PreviewUpdater locks.
     */
    protected final Recorder recorder;

    public boolean isFrontCamera() {
        // Goes through getVideoConfig, so after the cache is cleared this reloads the config from
        // RecorderManager before reading the facing flag.
        videoConfig = getVideoConfig();
        return videoConfig.isFrontCamera();
    }

    public CameraBaseView(Context context) {
        super(context);
        // Decided first because the preview size default and the OSD paths depend on it.
        isGlPreview = (this instanceof GlCameraView);
        // The listener exists only when RecorderManager enables it; every later use checks it for
        // null.
        if (RecorderManager.getInstance().orientationListenerEnabled) {
            orientationListener = new OrientationListener(context.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL);
        }
        autoFocusEnabled = RecorderManager.getInstance().getConfig().isEnableAutoFocus();
        autoFocusRecordingEnabled = RecorderManager.getInstance().getConfig().isEnableAutoFocusRecording();
        // Focus checks run when either the idle or the recording option is on; the callback picks
        // between them.
        focusCallbackEnabled = autoFocusEnabled || autoFocusRecordingEnabled;
        recordRequested = false;
        faceHandler = new FaceMessageHandler();
        if (isGlPreview) {
            previewSize = new int[]{1280, 720};
        } else {
            previewSize = new int[]{640, 480};
        }
        // This view is the handler's callback, so its messages go to handleMessage below.
        cameraHandler = new Handler(this);
        recorder = new Recorder(context, 0, cameraHandler);
        faceListener = new FaceDetectionListener(faceHandler);
        // The front camera is picked only when the device has more than one camera and the config
        // enables it; every other case uses the back camera id.
        if (getCameraCount() > 1) {
            if (RecorderManager.getInstance().getConfig().isEnableFront()) {
                cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
        } else {
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }

    }

    public void setZoomHandler(ICameraZoomHandler handler) {
        zoomHandler = handler;
    }

    public boolean isRecording() {
        if (recorder == null) {
            return false;
        }
        return recorder.isRecording();
    }

    /**
     * While an audio thread exists its running flag is reported instead of the recorder's starting
     * state, covering the time between beginRecording and the recorder start.
     */
    public boolean isPreparing() {
        if (audioThread != null) {
            return audioThread.isRunning();
        }
        if (recorder == null) {
            return false;
        }
        return recorder.isStarting();
    }

    public boolean isPaused() {
        if (recorder == null) {
            return false;
        }
        return recorder.isPaused();
    }

    protected VideoConfig getVideoConfig() {
        // Lazy cache: filled from the RecorderManager config on first use and reused until
        // openCamera, clearVideoConfig or onPause sets it back to null.
        if (videoConfig == null) {
            videoConfig = RecorderManager.getInstance().getConfig()
                    .getVideoConfig();
        }
        return videoConfig;
    }

    void clearVideoConfig() {
        videoConfig = null;
    }

    @TargetApi(9)
    public int getCameraCount() {
        // Camera.getNumberOfCameras needs API level 9; older devices are treated as having exactly
        // one camera.
        if (CoreUtils.hasFroyo()) {
            return Camera.getNumberOfCameras();
        } else {
            return 1;
        }
    }

    public abstract List<String> getSupportedResolutions();

    protected abstract boolean checkPermission();

    protected int cameraId;

    protected void openCamera() {
        try {
            // Cleared so that prepareCamera reloads the config for the camera being opened.
            videoConfig = null;
            if (CoreUtils.hasFroyo()) {
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }
            // Order matters: preview size, parameters and recorder config are set before preview
            // starts, and the zoom handler receives the camera only after preview is running.
            prepareCamera();
            startPreview();
            if (zoomHandler != null) {
                zoomHandler.setMainCamera(camera);
                zoomHandler.initializeZoom();
            }
        } catch (Exception e) {
            // A failure in open, prepare or preview releases a half-opened camera and reports a
            // RecorderStateException with code -2 carrying the exception message.
            if (camera != null) {
                camera.release();
            }
            camera = null;
            RecorderManager.getInstance().reportError(getContext(), 0,
                    new RecorderStateException(-2,
                            e.getMessage()));
        }

    }

    protected abstract void startPreview() throws IOException;

    protected void prepareCamera() {
        // Preview size and camera parameters are applied first, so the recorder then receives the
        // config holding the preview size configurePreview just wrote.
        configurePreview();
        applyCameraParameters();
        // Both locals are read through getVideoConfig, which returns the cached field, so they
        // name the same object.
        final VideoConfig sdkVideoConfig = getVideoConfig();
        final VideoConfig videoConfig = getVideoConfig();
        videoConfig.setSize(sdkVideoConfig.getWidth(),
                sdkVideoConfig.getHeight(), true);
        videoConfig.setFrontCamera(sdkVideoConfig.isFrontCamera());
        // Caps the frame rate at 30: a configured 60 becomes 30, while 25 stays 25.
        videoConfig.setFrameRate(Math.min(30, videoConfig.getFrameRate()));
        recorder.setVideoConfig(videoConfig);
        recorder.setHardwareEncoding(RecorderManager.getInstance().getConfig().isEnableHW());
        recorder.setAudioConfig(RecorderManager.getInstance().getConfig()
                .getAudioConfig());
        // Total of user rotation and camera orientation; startRecording sets it again in case it
        // changed since.
        recorder.setRotation(getTotalRotation());
    }

    /**
     * 配置预览界面
     */
    protected void configurePreview() {
        // This call fills the cached field, which the lines below use directly.
        final VideoConfig sdkVideoConfig = getVideoConfig();

        int defaultWidth = previewSize[0];
        int defaultHeight = previewSize[1];
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRecordingHint(RecorderManager.getInstance()
                    .getConfig().isEnableRecordingHint());

            boolean classicPreview = RecorderManager.getInstance()
                    .getConfig().isEnableLowPreview();

            // Low-preview mode or a device flagged for low beautify uses the fixed 640-wide size
            // from chooseSize; otherwise the configured size is fitted to the supported list by
            // CameraHelper.
            if (classicPreview || RecorderManager.getInstance().isDeviceLowBeautifyEnabled()) {
                Camera.Size sdkSize = chooseSize(camera, parameters.getSupportedPreviewSizes());
                if (sdkSize != null) {
                    parameters.setPreviewSize(sdkSize.width, sdkSize.height);
                    videoConfig.setPreviewSize(sdkSize.width, sdkSize.height);
                } else {
                    parameters.setPreviewSize(defaultWidth, defaultHeight);
                    videoConfig.setPreviewSize(defaultWidth, defaultHeight);
                }

            } else {
                // fitPreviewSize receives this Size, and its fields are read afterwards as the
                // chosen preview size.
                final Camera.Size size = camera.new Size(sdkVideoConfig.getWidth(), sdkVideoConfig.getHeight());
                CameraHelper.fitPreviewSize(size, parameters.getSupportedPreviewSizes());
                videoConfig.setPreviewSize(size.width, size.height);
                parameters.setPreviewSize(videoConfig.getWidth(), videoConfig.getHeight());

            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
            CameraLog.writeLog(this.toString() + "preparePreview-Exception" + e.getMessage() + "..");
            LogUtil.e("CameraCoderBaseView", "preparePreview->" + e.getMessage() + "..");
            // Fallback after any failure: the same two paths, starting from the default preview
            // size instead of the configured one. An exception raised during this retry is not
            // caught in this method.
            final Camera.Size size = camera.new Size(defaultWidth, defaultHeight);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRecordingHint(RecorderManager.getInstance().getConfig().isEnableRecordingHint());
            boolean classicPreview = RecorderManager.getInstance().getConfig().isEnableLowPreview();
            if (classicPreview || RecorderManager.getInstance().isDeviceLowBeautifyEnabled()) {
                Camera.Size sdkSize = chooseSize(camera, parameters.getSupportedPreviewSizes());
                if (sdkSize != null) {
                    parameters.setPreviewSize(sdkSize.width, sdkSize.height);
                    videoConfig.setPreviewSize(sdkSize.width, sdkSize.height);
                } else {
                    CameraHelper.fitPreviewSize(size, parameters.getSupportedPreviewSizes());
                    parameters.setPreviewSize(size.width, size.height);
                    videoConfig.setPreviewSize(size.width, size.height);
                }

            } else {
                CameraHelper.fitPreviewSize(size, parameters.getSupportedPreviewSizes());
                parameters.setPreviewSize(size.width, size.height);
                videoConfig.setPreviewSize(size.width, size.height);
            }
            camera.setParameters(parameters);
        }

        // Facing is read from CameraInfo for the open camera id; without API 9 the camera is taken
        // to be rear facing.
        if (CoreUtils.hasFroyo()) {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            videoConfig.setFrontCamera(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            videoConfig.setFrontCamera(false);
        }
        // Beautify and the camera-ready notification come after sizing, so listeners see the final
        // preview size.
        setBeautify(RecorderManager.getInstance().getConfig().isEnableBeautify());
        RecorderManager.getInstance().notifyCameraReady();

    }

    /**
     * Always returns width 640; the height becomes 360 when the supported list contains exactly
     * 640x360, and stays 480 otherwise. A list holding 1280x720 and 640x360 gives 640x360; one
     * holding only 1920x1080 gives 640x480 even though that size is not listed.
     */
    static Camera.Size chooseSize(Camera camera, List<Camera.Size> availableSizes) {
        int count = availableSizes.size();
        Camera.Size result = camera.new Size(640, 480);
        Camera.Size sdkSize;
        for (int i = 0; i < count; i++) {
            sdkSize = availableSizes.get(i);
            if (sdkSize.width == 640 && sdkSize.height == 360) {
                result.height = sdkSize.height;
                break;
            }
        }
        return result;
    }

    protected abstract void setBeautify(boolean enableBeautify);

    private Handler cameraHandler;
    protected FaceMessageHandler faceHandler = null;
    /**
     * Latest face overlay drawn by FaceTask from the faces reported by detection.
     */
    protected Bitmap faceBitmap = null;
    protected CameraConfig config = new CameraConfig();

    public boolean isFaceDetected() {
        // faceDetected is set by a successful start and cleared only by a failed one;
        // stopFaceDetection leaves it unchanged.
        return faceDetected;
    }

    /**
     * Repeats the camera-ready notification that configurePreview also sends, for posting later.
     */
    protected Runnable cameraReadyRunnable = new Runnable() {
        @Override
        public void run() {
            RecorderManager.getInstance().notifyCameraReady();
        }
    };
    int rotation;

    public int getDisplayRotation() {
        return getCameraRotation();
    }

    public int getCameraRotation() {
        // Orientation needed to show this camera id upright on the current display, as
        // CameraHelper computes it.
        return CameraHelper.getCameraDisplayOrientation(getContext(), cameraId);
    }

    public int getTotalRotation() {
        // Example: user rotation 180 with camera rotation 270 gives 450 % 360 = 90.
        return (userRotation + getCameraRotation()) % 360;
    }

    public void setUserRotation(int userRotation) {
        // Ignored while recording, when the recorder already holds the rotation set at start, and
        // when the value is unchanged, so the OSD is not told twice.
        if (!recorder.isRecording() && this.userRotation != userRotation) {
            this.userRotation = userRotation;
            if (osdBuilder != null) {
                osdBuilder.onRotationChanged(this.userRotation, osdView);
            }
        }
    }

    public void updateDisplayLayout() {
        VideoConfig videoConfig = getVideoConfig();
        // Only the camera orientation chooses the swap here, while the user rotation reaches the
        // layout through getTotalRotation; with camera rotation 90, a 1280x720 config is laid out
        // as 720x1280.
        if (getCameraRotation() % 180 != 0) {
            DisplayHelper.updateLayout(getContext(), cameraId,
                    getTotalRotation(), videoConfig.getHeight(),
                    videoConfig.getWidth());
        } else {
            DisplayHelper.updateLayout(getContext(), cameraId,
                    getTotalRotation(), videoConfig.getWidth(),
                    videoConfig.getHeight());
        }
    }

    /**
     * Deferred face detection start; releaseCamera removes it from faceHandler so it cannot run
     * against a released camera.
     */
    Runnable faceDetectionStarter = new Runnable() {
        @Override
        public void run() {
            startFaceDetection();
        }
    };


    protected boolean faceDetected = false;//人脸检测是否已开启
    private boolean faceDetectionRunning = false;

    protected abstract void onFaceDetectionReady();

    /**
     * Refreshes the display layout, then registers the listener and starts hardware detection
     * once; a camera that rejects detection leaves both flags false. The return is faceDetected,
     * so it stays true when detection was already running.
     */
    public boolean startFaceDetection() {
        try {
            if (camera != null) {
                updateDisplayLayout();
                if (!faceDetectionRunning) {
                    try {
                        camera.setFaceDetectionListener(faceListener);
                        camera.startFaceDetection();
                        faceDetectionRunning = true;
                        faceDetected = true;
                        // A new FaceTask for each start; FaceMessageHandler forwards faces only
                        // while one exists.
                        faceTask = new FaceTask();
                    } catch (Exception e) {
                        e.printStackTrace();
                        faceDetectionRunning = false;
                        faceDetected = false;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            faceDetectionRunning = false;
            faceDetected = false;
        }
        return faceDetected;
    }

    protected boolean stopFaceDetection() {
        // The hardware stop is attempted only while both flags say detection is on; the flag
        // reset, subclass callback and display reset run on every call.
        if (camera != null && faceDetectionRunning && faceDetected) {
            try {
                camera.stopFaceDetection();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera.setFaceDetectionListener(null);
        }
        faceDetectionRunning = false;
        onFaceDetectionStopped();
        resetDisplay();
        return true;
    }

    protected abstract void onFaceDetectionStopped();

    public boolean isFaceDetectionRunning() {
        return faceDetectionRunning;
    }

    protected abstract void onCameraReady();

    protected abstract void onRecordStart();

    /**
     * Returns -1 without a recorder, -2 when not recording, -3 when already paused, and otherwise
     * the result of recorder.pause.
     */
    public int pauseRecording() {
        if (recorder == null) {
            return -1;
        }
        if (!recorder.isRecording()) {
            return -2;
        } else {
            if (recorder.isPaused()) {
                return -3;
            } else {
                return recorder.pause();
            }
        }
    }

    /**
     * Returns -1 with no recorder, -2 when not recording, and -3 when recording but not paused.
     * Only a paused recording is continued, returning what recorder.resume gives back.
     */
    public int continueRecording() {
        if (recorder == null) {
            return -1;
        }
        if (!recorder.isRecording()) {
            return -2;
        } else {
            if (!recorder.isPaused()) {
                return -3;
            } else {
                return recorder.resume();
            }
        }
    }

    protected abstract void onRecordFinished();

    /**
     * @param outputPath ：录像输出地址
     * @throws RecorderStateException 如果已经在录像，就抛出异常
     */
    public void startRecording(int sourceType, String outputPath, String logPath, double speed) throws RecorderStateException {
        // Set before any check, so the source type changes even when a check below throws.
        recorder.setSourceType(sourceType);
        if (recorder.isStarting()) {
            throw new RecorderStateException(-4,
                    "录制准备中..");
        }
        if (recorder.isRecording()) {
            throw new RecorderStateException(-4,
                    "录制进行中..");
        }
        // Source type 1 is handled as a live stream and needs a non-empty address starting with
        // "rtmp"; other types accept any path here.
        if (sourceType == 1) {
            if (TextUtils.isEmpty(outputPath)
                    || !outputPath.startsWith("rtmp")) {
                throw new RecorderStateException(-9,
                        "直播地址无效!");
            }
        }
        // Skipped while the recording flag is already set.
        if (!recording && !checkPermission()) {
            throw new RecorderStateException(-5, "没有相机或录音权限!");
        }
        // A live stream also needs a network; checkNetworkInfo returning 0 is taken as no
        // connection and raises code -6.
        if (sourceType == 1 && CoreUtils.checkNetworkInfo(getContext()) == 0) {
            throw new RecorderStateException(-6, "无网络连接!");
        }
        recorder.setOutput(outputPath, logPath, speed);
        recorder.setRotation(getTotalRotation());
        // This only records the request. Recording actually begins here if recordActive is already
        // set; otherwise it waits for a later call to beginRecording.
        recordRequested = true;
        if (recordActive) {
            onRecordStart();
            beginRecording();
        }

    }

    /**
     * Runs a stored request once the view is ready, then attaches the OSD in every case, so a call
     * without a pending request still sets up the overlay. A RecorderStateException from
     * beginRecording is only printed here.
     */
    public void startRequestedRecording() {
        if (recordRequested) {
            try {
                beginRecording();
            } catch (RecorderStateException e) {
                e.printStackTrace();
            }
        }
        attachOsd();
    }

    /**
     * Does nothing while recordActive is false. It marks audio as pending, starts an audio thread
     * when an audio config exists, then posts startRecordMessage; removing earlier copies first
     * keeps a single start queued.
     */
    private void beginRecording() throws RecorderStateException {
        if (recordActive) {
            if (recorder != null) {
                recorder.setLiveStreaming(false);
                recorder.setAudioPending(true);
            }
            // An existing audioThread is kept rather than replaced, so repeated calls do not start
            // a second microphone reader.
            if (RecorderManager.getInstance().getConfig().getAudioConfig() != null && audioThread == null) {
                try {
                    if (recorder != null) {
                        recorder.setAudioPending(true);
                    }
                    audioThread = new AudioRecordThread();
                    audioThread.init(RecorderManager.getInstance().getConfig().getAudioConfig());
                    audioThread.begin();
                    recordHandler.removeMessages(startRecordMessage);
                    recordHandler.obtainMessage(startRecordMessage)
                            .sendToTarget();
                } catch (Exception e) {
                    // If the audio thread cannot be set up, the recorder is asked to stop, pending
                    // audio is cleared, and the failure is rethrown as code -3 with its cause.
                    recorder.requestStop(true);
                    audioThread = null;
                    if (recorder != null) {
                        recorder.setAudioPending(false);
                    }
                    throw new RecorderStateException(-3,
                            "Audio recorder start failed!！",
                            e);
                }
            } else {
                recordHandler.removeMessages(startRecordMessage);
                recordHandler.obtainMessage(startRecordMessage).sendToTarget();
            }
        }
    }

    /**
     * Message codes for recordHandler: one starts the recorder, the other tears capture down after
     * an audio read failure.
     */
    private final int startRecordMessage = 100;
    private final int audioFailMessage = 101;
    /**
     * Built with the no-argument constructor, so it dispatches on the looper of the thread that
     * constructed this view.
     */
    private Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case startRecordMessage:
                    try {
                        recorder.startRecording();
                        // Cleared only after a successful start, so a failed start leaves the
                        // request pending for a later startRequestedRecording.
                        recordRequested = false;
                        recording = true;
                    } catch (RecorderStateException e) {
                        e.printStackTrace();
                        Log.e("CameraCoderBaseView", "startRecord", e);
                        RecorderManager.getInstance().reportError(e);
                    }
                    break;
                case audioFailMessage:
                    // Undoes the audio setup of beginRecording, asks the recorder to stop, stops
                    // and drops the audio thread, then reports code -3.
                    recorder.setLiveStreaming(true);
                    recorder.setAudioPending(false);
                    recorder.requestStop(true);
                    if (audioThread != null) {
                        audioThread.stopRecording();
                    }
                    audioThread = null;
                    RecorderManager.getInstance().reportError(
                            new RecorderStateException(-3,
                                    "Audio recorder start failed!"));
                    break;
                default:
                    break;
            }
        }
    };

    protected boolean isAudioMuted() {
        return audioMuted;
    }

    private boolean audioMuted = false;
    /**
     * Set by startRecording, read by startRequestedRecording, and cleared once the recorder has
     * started.
     */
    private boolean recordRequested;

    public void setAudioMute(boolean enable) {
        // Stored for isAudioMuted and forwarded; applyAudioMute forwards a value without changing
        // the stored one.
        audioMuted = enable;
        recorder.setAudioMute(audioMuted);
    }

    public void applyAudioMute(boolean enable) {
        recorder.setAudioMute(enable);
    }

    /**
     * Background microphone reader that feeds PCM samples to the recorder. init must run before
     * begin, and stopRecording waits for the thread on the audioRecord monitor before releasing
     * the device.
     */
    protected class AudioRecordThread extends Thread {
        private AudioRecord audioRecord = null;
        private final String threadName = "AudioRecordThread";
        private Boolean running = false;
        private int bufferSize = 0;
        private int sampleRate = 44100;

        long startTime = 0;
        long frameCount = 0;
        /**
         * Samples that elapsed between begin and the end of the first read: 200 ms at 44100 Hz
         * gives 8820.
         */
        long frameTimeOffset = 0;
        long baseTime = 0;

        private void setRunning(Boolean runFlag) {
            synchronized (running) {
                running = runFlag;
            }
        }

        private boolean isRunning() {
            synchronized (running) {
                return running;
            }
        }

        public void init(AudioConfig audioConfig) {
            // Only 8 bits per sample selects 8-bit PCM; every other value uses 16-bit. Capture is
            // always mono from the camcorder source.
            int format = audioConfig.getBitPerSample() == 8 ? AudioFormat.ENCODING_PCM_8BIT
                    : AudioFormat.ENCODING_PCM_16BIT;
            bufferSize = AudioRecord.getMinBufferSize(
                    audioConfig.getInSamplerate(), AudioFormat.CHANNEL_IN_MONO,
                    format);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                    audioConfig.getInSamplerate(), AudioFormat.CHANNEL_IN_MONO,
                    format, bufferSize);
            sampleRate = audioConfig.getInSamplerate();
        }

        public void begin() {
            try {
                // A start failure is only printed, and the thread is still started; startTime then
                // stays 0.
                audioRecord.startRecording();
                startTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setRunning(true);
            start();
        }

        /**
         * Clears the flag and then waits on the audioRecord monitor until run has ended (also when
         * run has cleared the flag itself after a failed read), so it is no longer using the
         * recorder when that is stopped and released. One that never initialised is only released.
         */
        public void stopRecording() {
            if (isAlive()) {
                setRunning(false);
                synchronized (audioRecord) {
                    try {
                        while (isAlive()) {
                            audioRecord.wait(100);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            recorder.setAudioRecording(false);
            if (audioRecord != null) {
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.stop();
                }
                audioRecord.release();
                audioRecord = null;
            }
        }

        @Override
        public void run() {
            short[] audioSamples = new short[bufferSize];
            int nSamples = 0, expectDelay = 3, audioStarted = 1;
            // Wakes a stopRecording caller waiting on the same monitor.
            synchronized (audioRecord) {
                audioRecord.notifyAll();
            }
            recorder.setAudioRecording(false);
            frameCount = 0;
            while (isRunning()) {
                try {
                    // The first read also records the time offset; both branches otherwise time
                    // how long the read took.
                    if (frameCount == 0) {
                        long startReadTime = System.currentTimeMillis();
                        nSamples = audioRecord.read(audioSamples, 0,
                                bufferSize);
                        long endReadTime = System.currentTimeMillis();
                        long offsetTime = System.currentTimeMillis();
                        frameTimeOffset = (int) (offsetTime - startTime)
                                * sampleRate / 1000;

                        long lastRecord = endReadTime - startReadTime;
                        // Duration the buffer covers, e.g. 3528 samples at 44100 Hz is 80 ms. A
                        // read finishing in under half of that (under 40 ms) raises expectDelay
                        // from 3 to 5 buffers.
                        int preTime = nSamples * 1000 / sampleRate;
                        if (lastRecord < (preTime / 2)) {
                            expectDelay = 5;
                        }

                    } else {
                        long startReadTime = System.currentTimeMillis();
                        nSamples = audioRecord.read(audioSamples, 0,
                                bufferSize);
                        long endReadTime = System.currentTimeMillis();
                        long lastRecord = endReadTime - startReadTime;
                        int preTime = nSamples * 1000 / sampleRate;
                        if (lastRecord < (preTime / 2)) {
                            expectDelay = 5;
                        }
                    }
                    // A non-positive read ends the loop; when it is the first counted buffer,
                    // audioFailMessage is also posted so recordHandler tears capture down.
                    if (nSamples <= 0) {
                        LogUtil.e(threadName, frameCount
                                + "Read PCM data failed! result = "
                                + Integer.toString(nSamples));
                        setRunning(false);
                        recorder.setAudioRecording(false);
                        if (frameCount == 0) {
                            recordHandler.removeMessages(audioFailMessage);
                            recordHandler.obtainMessage(audioFailMessage)
                                    .sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    recorder.setAudioRecording(false);
                    CameraLog.writeLog(this.toString() + ".exception.audio."
                            + "Read PCM data failed! result = "
                            + Integer.toString(nSamples));
                    recordHandler.removeMessages(audioFailMessage);
                    recordHandler.obtainMessage(audioFailMessage)
                            .sendToTarget();
                }
                // Buffers are counted only while the recorder is recording. Buffer 0 sends the
                // start event, buffers below expectDelay are dropped, and from expectDelay on each
                // buffer is encoded; with expectDelay 3, buffers 1 and 2 are dropped.
                if (recorder.isRecording()) {
                    if (frameCount == 0) {
                        RecorderManager.getInstance().notifyRecordEvent(
                                2, 1, "开始录制");
                    } else if (frameCount >= expectDelay) {
                        // Sent once, when the first buffer actually goes to the encoder.
                        if (audioStarted == 1) {
                            recorder.setAudioRecording(true);
                            audioStarted = 0;
                        }
                        recorder.audioEncodeAndTransmit(audioSamples, nSamples);
                    }
                    frameCount++;
                }
            }
            // Final notify, so a waiting stopRecording returns without waiting out its 100 ms
            // timeout.
            synchronized (audioRecord) {
                audioRecord.notifyAll();
            }
        }
    }

    /**
     * Stops microphone capture first so no more samples reach the recorder, then returns false if
     * nothing was recording, and otherwise asks the recorder to stop and returns its answer.
     */
    public boolean stopRecording() {
        if (audioThread != null) {
            audioThread.stopRecording();
            audioThread = null;
        }
        recorder.setLiveStreaming(true);
        if (!recorder.isRecording()) {
            return false;
        }

        if (camera != null) {
            camera.addCallbackBuffer(null);
        }
        recording = false;
        return recorder.requestStop(false);
    }

    protected boolean resetZoomState() {
        // Returns true whenever the reset does not throw, including when no zoom handler is set.
        boolean success = false;
        try {
            if (zoomHandler != null) {
                zoomHandler.setZoomState(0);
            }
            return true;
        } catch (Exception e) {
        }

        return success;
    }

    int getMinExposure() {
        // Returns 0 when no camera is open, the same as a camera without a compensation range.
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                return parameters.getMinExposureCompensation();
            }
        }
        return 0;
    }

    int getExposure() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                return parameters.getExposureCompensation();
            }
        }
        return 0;
    }

    boolean setExposure(int value) {
        if (camera != null) {
            // Saved in the config first, so applyCameraParameters restores the value on a camera
            // opened later.
            RecorderManager.getInstance().getConfig()
                    .setExposureCompensation(value);
            CameraHelper.setExposureCompensation(camera, value);
        }
        return false;
    }

    int getMaxExposure() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                return parameters.getMaxExposureCompensation();
            }
        }
        return 0;
    }

    @SuppressLint("NewApi")
    protected boolean applyCameraParameters() {
        if (camera == null) {
            LogUtil.i("CameraCoderBaseView", "The Camera is closed the time!");
            return false;
        }
        boolean result = false;
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("max-num-detected-faces-hw", 2);
            // Passes 30 fps in the Camera API's frames-per-second-times-1000 units.
            CameraHelper.setPreviewFpsRange(parameters, 30 * 1000);
            parameters.setRecordingHint(RecorderManager.getInstance()
                    .getConfig().isEnableRecordingHint());

            List<String> sdkSupportedFocusModes = parameters
                    .getSupportedFocusModes();
            // Prefers auto focus, the only mode in which doFocus triggers a tap focus, then
            // continuous video focus; with neither supported the mode is left as is.
            if (CameraHelper.isSupported(Camera.Parameters.FOCUS_MODE_AUTO,
                    sdkSupportedFocusModes)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (CameraHelper.isSupported(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                    sdkSupportedFocusModes)) {
                parameters
                        .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

            // On the front camera spot metering is chosen only when the camera's exposure values
            // string lists it.
            if (isFrontCamera()) {
                String metering = parameters.get("auto-exposure-values");
                if (null != metering) {
                    if (metering.indexOf("spot-metering") >= 0) {
                        parameters.set("auto-exposure", "spot-metering");
                    }
                }
            }

            // Restores the zoom level held by the zoom handler.
            if (parameters.isZoomSupported() && zoomHandler != null) {
                parameters.setZoom(zoomHandler.getZoomValue());
            }

            List<String> sdkSupportedEffects = parameters
                    .getSupportedColorEffects();
            if (CameraHelper.isSupported(colorEffect, sdkSupportedEffects)) {
                parameters.setColorEffect(colorEffect);
            }
            // A camera without a torch, such as most front cameras, would refuse the whole set.
            if (CameraHelper.isSupported(Camera.Parameters.FLASH_MODE_TORCH,
                    parameters.getSupportedFlashModes())) {
                parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH
                        : Camera.Parameters.FLASH_MODE_OFF);
            }
            parameters.set("max-num-detected-faces-hw", 2);

            if (RecorderManager.getInstance().getConfig()
                    .isToggleVideoStabilization()) {
                if (parameters.isVideoStabilizationSupported()) {
                    parameters.setVideoStabilization(true);
                }
            }

            camera.setParameters(parameters);
            // After the write above, which would otherwise put back the old compensation.
            CameraHelper.setExposureCompensation(camera, RecorderManager.getInstance().getConfig().getExposureCompensation());
            result = true;
        } catch (Exception e) {
            CameraLog.writeLog("setCameraParameters->" + e.getMessage()
                    + "..");
        }
        return result;
    }

    public boolean setFlashMode(boolean flashOn) {
        // Stored before the camera check, so it also takes effect at the next
        // applyCameraParameters when no camera is open; the method returns true in every case.
        this.flashOn = flashOn;
        if (camera != null) {
            try {
                final Camera.Parameters parameters = camera.getParameters();
                List<String> sdkSupportedFlashModes = parameters
                        .getSupportedFlashModes();
                if (CameraHelper.isSupported(
                        Camera.Parameters.FLASH_MODE_TORCH,
                        sdkSupportedFlashModes)) {
                    parameters
                            .setFlashMode(this.flashOn ?
                                    Camera.Parameters.FLASH_MODE_TORCH
                                    :
                                    Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                }
            } catch (Exception e) {
                LogUtil.e("CameraCoderBaseView", "setFlashMode->" + e.getMessage() + "..");
                e.printStackTrace();
            }
        }
        return true;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    public void setColorEffect(String colorEffect) {
        // The effect is stored first; an unsupported one is not set, but the parameters are still
        // written back.
        this.colorEffect = colorEffect;
        if (camera != null) {
            try {
                final Camera.Parameters parameters = camera.getParameters();
                final List<String> sdkSupportedEffects = parameters
                        .getSupportedColorEffects();
                if (CameraHelper.isSupported(this.colorEffect,
                        sdkSupportedEffects)) {
                    LogUtil.i("CameraCoderBaseView", "setColorEffect:" + this.colorEffect);
                    parameters.setColorEffect(this.colorEffect);
                }
                camera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void focusCenter() {
        // The centre of the view, e.g. 540,960 for a 1080x1920 view.
        focusAt(getWidth() / 2, getHeight() / 2);
    }

    public void focusAt(int x, int y) {
        // Points on or beyond an edge go to the centre, so x 0 becomes getWidth()/2. The focus
        // itself is posted to run later on the UI thread.
        if (x <= 0 || x >= getWidth() || y <= 0 || y >= getHeight()) {
            x = getWidth() / 2;
            y = getHeight() / 2;
        }
        final int focusX = x, focusY = y;
        post(new Runnable() {
            @Override
            public void run() {
                doFocus(focusX, focusY);
            }
        });
    }

    protected void doFocus(float x, float y) {
        if (camera != null) {
            // Tap focus is triggered only on a rear camera in auto focus mode, and that path
            // returns without touching config.focusing; every other path, including an exception,
            // clears it.
            if (!videoConfig.isFrontCamera()) {
                try {
                    if (camera.getParameters().getFocusMode()
                            .equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {

                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                }
            }
            config.focusing = false;
        }
    }

    /**
     * Stops audio before releasing the recorder so the reader no longer feeds it, then stops
     * preview, cancels pending face drawing, removes child views, drops the cached config and the
     * OSD, releases focus tracking and discards the orientation listener.
     */
    public void onPause() {
        if (audioThread != null) {
            audioThread.stopRecording();
            audioThread = null;
        }
        if (recorder != null) {
            recorder.release();
        }
        onPreviewStopped();
        if (faceTask != null && faceHandler != null) {
            faceHandler.removeCallbacks(faceTask);
            faceTask = null;
        }
        removeAllViews();
        videoConfig = null;
        detachOsd();
        FocusManager.getInstance(getContext()).release();
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        LogUtil.i("onPause", this.toString());
    }

    protected abstract void onPreviewStopped();

    private boolean orientationListeningEnabled = false;

    public void setOrientationListening(boolean enableListening) {
        // Attaches or detaches the OSD to match the stored flag.
        orientationListeningEnabled = enableListening;
        if (orientationListeningEnabled) {
            attachOsd();
        } else {
            detachOsd();
        }
    }

    protected boolean allowRotation = true;

    /**
     * Records whether osdBuilder came from the context; detachOsd cleans up and drops only
     * builders of that kind.
     */
    private boolean osdFromContext = true;

    void attachOsd() {
        // Detaches first so repeated calls never stack overlays. A context builder is preferred
        // over the default one, and a new PreviewUpdater is created for each attach.
        detachOsd();
        osdBuilder = RecorderManager.getInstance().getOsdBuilder(getContext());
        if (osdBuilder != null) {
            osdFromContext = true;
        } else {
            osdFromContext = false;
            osdBuilder = RecorderManager.getInstance().getDefaultOsdBuilder();
        }
        if (osdBuilder != null) {
            osdBuilder.setMirror(isGlPreview);
            osdView = osdBuilder.addOsd(this, isOrientationSwapped(),
                    userRotation);
            previewUpdater = new PreviewUpdater();
            osdBuilder.setPreviewListener(previewUpdater);
        }
    }

    void detachOsd() {
        if (osdBuilder != null) {
            osdBuilder.removeOsd(osdView, this, previewUpdater);
            // A default builder keeps its reference here, with only its view removed.
            if (osdFromContext) {
                osdView = null;
                osdBuilder.cleanUp();
                osdBuilder = null;
            }
        }
        // Reset once the builder is gone, so that a default builder kept here is kept by a second
        // detach too. The recorder's OSD is cleared with null and -1 offsets.
        osdFromContext = osdBuilder == null;
        if (recorder != null) {
            recorder.updateOSD(null, -1, -1);
        }
    }

    /**
     * Cancels a pending face detection start, then stops detection and preview callbacks before
     * stopping preview and releasing; previewStarted makes stopPreview run only when preview is
     * running.
     */
    public void releaseCamera() {
        if (faceHandler != null) {
            faceHandler.removeCallbacks(faceDetectionStarter);
        }
        if (camera != null) {
            stopFaceDetection();
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            if (previewStarted) {
                camera.stopPreview();
                previewStarted = false;
            }
            camera.release();
            camera = null;
        }
        faceDetectionRunning = false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            if (!recorder.isRecording()) {
                if (audioThread != null) {
                    audioThread.stopRecording();
                    audioThread = null;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Set by subclasses when preview runs; releaseCamera stops preview only while it is true.
     */
    protected boolean previewStarted = false;

    private FaceDetectionListener faceListener;

    protected abstract RecorderManager.CameraCallback getCameraCallback();

    protected abstract void onPreviewReady();

    /**
     * Settings for still capture and focus state; only busy is guarded, by this object's own
     * monitor.
     */
    protected static class CameraConfig {
        public boolean osdEnabled;
        public String outputPath;
        public int videoWidth = 0;
        public int videoHeight = 0;
        public int quality = 80;
        public boolean landscape = false;
        private boolean busy = false;
        public boolean focusing;

        public void setBusy(boolean busy) {
            synchronized (this) {
                this.busy = busy;
            }
        }

        public boolean isBusy() {
            synchronized (this) {
                return busy;
            }
        }
    }

    public String getOutputPath() {
        synchronized (this) {
            return config.outputPath;
        }
    }

    /**
     * @param outputPath 图片输出地址
     */
    public void setOutputPath(String outputPath) {
        if (TextUtils.isEmpty(outputPath)) {
            // A null or empty path is replaced by a generated name with the "jpg" extension.
            config.outputPath = FileNameUtils.generateFileName("jpg");
        } else {
            config.outputPath = outputPath;
        }
    }

    /**
     * @param width    图片的宽
     * @param height   图片的高
     * @param quality  图片质量
     * @param landScap 横屏或者竖屏
     */
    public void setVideoParams(int width, int height, int quality,
                               boolean landScap) {
        // Stored only in config; nothing in this class passes them to the camera.
        config.videoWidth = width;
        config.videoHeight = height;
        config.quality = quality;
        config.landscape = landScap;
    }

    public boolean isFocusing() {
        return config.focusing;
    }

    public void setFocusing(boolean focusing) {
        config.focusing = focusing;
    }

    public boolean isOsdEnabled() {
        return config.osdEnabled;
    }

    public void setOsdEnabled(boolean osdEnabled) {
        config.osdEnabled = osdEnabled;
    }

    public boolean isLandscapeMode() {
        return config.landscape;
    }

    /**
     * Draws the latest reported faces into faceBitmap through DisplayHelper when
     * FaceMessageHandler posts it.
     */
    private class FaceTask implements Runnable {
        Camera.Face[] faces;

        public void setFaces(Camera.Face[] faces) {
            this.faces = faces;
        }

        @Override
        public void run() {
            faceBitmap = DisplayHelper.drawFaces(faces);

        }
    }

    private FaceTask faceTask;

    /**
     * 人脸识别
     */
    class FaceMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // 501: faces reported by the face detection listener
            if (msg.what == 501) {
                Camera.Face[] faces = (Camera.Face[]) msg.obj;
                if (faceTask != null) {
                    faceTask.setFaces(faces);
                    // Dropping a queued draw before posting keeps only the newest face set when
                    // reports arrive faster than the handler runs.
                    removeCallbacks(faceTask);
                    post(faceTask);
                }
            }
            super.handleMessage(msg);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops focus checks only when an auto focus option enabled them; the orientation listener
        // is disabled but kept, so a later visible state enables it again.
        if (focusCallbackEnabled) {
            FocusManager.getInstance(getContext()).stopFocus();
            FocusManager.getInstance(getContext()).setCallback(null);
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    protected abstract boolean hasRenderView();

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Visible enables the orientation listener and focus checks; any other visibility disables
        // both.
        if (visibility == View.VISIBLE) {
            if (orientationListener != null) {
                orientationListener.enable();
            }
            if (focusCallbackEnabled) {
                FocusManager.getInstance(getContext()).setCallback(
                        focusCallback);
                FocusManager.getInstance(getContext()).startFocus();
            }
        } else {
            if (orientationListener != null) {
                orientationListener.disable();
            }
            if (focusCallbackEnabled) {
                FocusManager.getInstance(getContext()).setCallback(null);
                FocusManager.getInstance(getContext()).stopFocus();
            }
        }

    }

    private FocusManager.FocusCallback focusCallback = new FocusManager.FocusCallback() {

        @Override
        public void onFocusCheck() {

            // Recording state decides which flag applies: autoFocusRecordingEnabled while
            // recording, autoFocusEnabled otherwise.
            if (RecorderManager.getInstance().isRecording()) {
                if (autoFocusRecordingEnabled) {
                    RecorderManager.getInstance().cameraAutoFocus();
                }
            } else {
                if (autoFocusEnabled) {
                    RecorderManager.getInstance().cameraAutoFocus();
                }
            }

        }
    };

    public void enableMixAudio(boolean enabled) {
        if (recorder != null) {
            recorder.enableMixAudio(enabled);
        }
    }

    public void setMixFactor(int percent) {
        if (recorder != null) {
            recorder.setMixAudioFactorPercent(percent);
        }
    }

    public void setAudioFilter(AudioFilter audioFilter) {
        if (recorder != null && audioFilter != null) {
            // The filter is passed as its enum ordinal; a null filter is ignored.
            recorder.setAudioFilter(audioFilter.ordinal());
        }
    }

    public boolean setNoiseSuppression(int level) {
        if (recorder != null) {
            // A non-negative result from the recorder counts as success; with no recorder the
            // answer is false.
            int result = recorder.setAudioNsLevel(level);
            return result >= 0;
        }
        return false;
    }

    private OrientationListener orientationListener;
    /**
     * Device rotation last seen by the listener; a change triggers the orientation notification
     * once.
     */
    private int lastDisplayRotation = 0;

    public int getLastDisplayRotation() {
        return lastDisplayRotation;
    }

    /**
     * Tracks device tilt. When the display rotation changes it notifies RecorderManager unless
     * recording; otherwise it toggles DisplayHelper's rotation lock by how far the device tilts
     * from the current display orientation.
     */
    private class OrientationListener extends OrientationEventListener {
        private int orientation;
        int smoothed = -1;
        private int deviceRotation = 0;

        public OrientationListener(Context context, int rate) {
            super(context, rate);
        }

        /**
         * Updates the smoothed angle and deviceRotation fields; the caller reads deviceRotation,
         * not the returned sum.
         */
        private int computeRotation() {
            smoothed = CameraHelper.computeSmoothedRotation(orientation,
                    smoothed);
            deviceRotation = CameraHelper
                    .getDeviceRotation(getContext()
                            .getApplicationContext());
            return (smoothed + deviceRotation) % 360;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN)
                return;
            this.orientation = orientation;
            computeRotation();
            // A rotation change is stored even while recording, where only the notification is
            // skipped, so it is not reported later.
            if (lastDisplayRotation != deviceRotation) {
                if (!isRecording()) {
                    LogUtil.i("change", orientation + "---tdisplayRotation--"
                            + lastDisplayRotation);
                    RecorderManager.getInstance().onOrientationChanged();
                }
                lastDisplayRotation = deviceRotation;
            } else {
                int degree = lastDisplayRotation + orientation;
                // At display rotation 0 the lock holds for tilts under 30 or over 325 degrees, so
                // 10 locks and 90 unlocks. Otherwise the sum minus 360 must stay within 35:
                // rotation 90 with tilt 270 gives 0 and locks, tilt 200 gives -70 and unlocks.
                if (lastDisplayRotation == 0) {
                    if (degree >= 30 && degree <= 325)
                        DisplayHelper.setRotationLocked(false);
                    else
                        DisplayHelper.setRotationLocked(true);
                } else {
                    degree = degree - 360;
                    if (Math.abs(degree) > 35)
                        DisplayHelper.setRotationLocked(false);
                    else
                        DisplayHelper.setRotationLocked(true);
                }

            }
        }
    }

    public void bindPlayers() {
        // Hands the RecorderManager's media players to the recorder only when both exist.
        RdMediaPlayer[] players = RecorderManager.getInstance()
                .getMediaPlayers();
        if (players != null && recorder != null) {
            recorder.onBind(players);
        }
    }
}
