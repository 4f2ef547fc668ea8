/*
 * Drives one native recording engine, either a local recording (recordType 2) or a live stream
 * (recordType 1), from its own HandlerThread. Setters configure the engine through applyFeature.
 * startRecord builds a pipe-separated parameter string and posts it to the work thread. There
 * handleMessage starts native transmission, runs a 20 ms status poll and feeds camera-preview or
 * custom texture frames to the encoder. Results at or below zero go through findErrorByCode, stop
 * the recording and are reported. recordStarted, starting and stopping are shared between threads
 * under the instance monitor, and awaitStop waits on that monitor for stopRecord's notifyAll.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.AudioFilter;

import java.security.InvalidParameterException;
import java.util.Locale;

/**
 * 录制装置
 */
@SuppressLint("NewApi")
class Recorder implements Handler.Callback {
    /**
     * 直播地址
     */
    private String liveUrl = null;
    /**
     * 录制文件路径
     */
    private String recordPath = "";
    /**
     * When true, startStream skips the native start, still marks the recording started and then
     * queues a releasing stop.
     */
    private boolean liveStreaming = false;

    /**
     * 录制类型
     */
    private int recordType = 0;
    /**
     * 视频源类型
     */
    private int sourceType = 0;
    /**
     * 录制速度
     */
    private double speed = 1;
    private Context context;
    /**
     * Receives messages with what 1, recordType in arg1 and the result in arg2; release sets it to
     * null, after which notifyResult sends nothing.
     */
    private Handler callbackHandler;
    private HandlerThread workThread;
    /**
     * Bound to workThread's looper with this class as callback, so every message below runs on
     * that thread; release sets it to null, which makes handleMessage drop later messages.
     */
    private Handler workHandler;
    /**
     * 正在启动
     */
    private boolean starting;
    /**
     * 是否开始录制
     */
    private boolean recordStarted;
    /**
     * 停止编码
     */
    private boolean stopping;
    /**
     * native 层句柄
     */
    private int m_nNativeHandle;

    /**
     * Longest time awaitStop blocks, in milliseconds.
     */
    private final int maxWaitMs = 10000;
    /**
     * Lower bound setSourceInfo clamps speed to; maxSpeed is the upper one.
     */
    private final double minSpeed = 0.1;
    private final double maxSpeed = 10;
    private int timeoutMs = 10000;
    private boolean paused;

    /**
     * 录制颜色格式
     */
    private static final int COLOR_FORMAT_UNSET = -1;

    /**
     * NV21 selects camera byte frames; COLOR_FORMAT_UNSET selects texture input, which
     * initTransmit requires.
     */
    private int colorFormat = ImageFormat.NV21;
    protected static final int MSG_WHAT_START_RECORD = 5;
    protected static final int MSG_WHAT_STOP_RECORD = 6;
    /**
     * Has value 7, the same as MSG_WHAT_ENCODE_ONLY_FOR_LIVE_CUSTOM, so removing it in stopRecord
     * also removes queued custom frames.
     */
    private static final int MSG_WHAT_ENCODE = 7;
    private static final int MSG_WHAT_ENCODE_ONLY_FOR_LIVE_CAMERA_PREVIEW = 4;
    private static final int MSG_WHAT_ENCODE_ONLY_FOR_LIVE_CUSTOM = 7;
    /**
     * Self-rescheduling status poll: each run reposts itself 20 ms later while the recording is
     * started.
     */
    private static final int MSG_WHAT_READ_LIVE_UPLOADED_TIME = 9;
    /**
     * 锁
     */
    public final Object lock = new Object();

    /**
     * Runs on workThread. A null workHandler means release has run, so the message is dropped. Any
     * exception is logged and swallowed, and true is always returned.
     */
    @Override
    public boolean handleMessage(Message msg) {
        try {
            if (workHandler == null) {
                return true;
            }
            switch (msg.what) {
                case MSG_WHAT_ENCODE_ONLY_FOR_LIVE_CAMERA_PREVIEW:
                case MSG_WHAT_ENCODE_ONLY_FOR_LIVE_CUSTOM:
                    handleVideoMessage(msg);
                    break;
                case MSG_WHAT_START_RECORD:
                    startStream(String.valueOf(msg.obj));
                    break;
                case MSG_WHAT_READ_LIVE_UPLOADED_TIME:
                    // The next poll message is taken first; handleVideoResult(1) only updates
                    // status because 1 is positive, and removing pending polls before reposting
                    // keeps at most one queued.
                    Message mes = workHandler.obtainMessage(MSG_WHAT_READ_LIVE_UPLOADED_TIME);
                    CameraLog
                            .writeLog("handleMessage->MSG_WHAT_READ_LIVE_UPLOADED_TIME" + msg.what);
                    handleVideoResult(1);
                    workHandler.removeMessages(MSG_WHAT_READ_LIVE_UPLOADED_TIME);
                    if (isRecordStarted()) {
                        workHandler.sendMessageDelayed(mes, 20);
                    }
                    break;

                case MSG_WHAT_STOP_RECORD:
                    CameraLog.writeLog("handleMessage->MSG_WHAT_STOP_RECORD" + msg.what);
                    // requestStop puts the release flag in both args; only arg1 is read here.
                    boolean release = msg.arg1 == 1;
                    stopRecord(release);
                    break;

                default: {
                    CameraLog.writeLog(toString() + "handleMessage-default" + msg.what);
                }
            }
        } catch (Exception e) {
            CameraLog.writeLog(toString() + "Check handler" + msg.what + "," + e.getMessage());
            LogUtil.e("Recorder", "Check handler" + msg.what + "," + e.getMessage());
        }
        return true;
    }

    /**
     * 用于接口回调
     * 直播和录制通用回调
     */
    private void notifyResult(int result) {
        if (null != callbackHandler) {
            // The callback gets what 1, arg1 recordType, arg2 the result.
            callbackHandler.obtainMessage(1, recordType, result).sendToTarget();
        }
    }

    /**
     * A failed start or encode goes to the callback handler and, through the start receiver, to
     * onRecordFailed.
     */
    private void reportFailure(int result, String info) {
        notifyResult(result);

        // A type 3 start intent, which RecorderMessageReceiver routes to onVideoStarted for
        // recordType 2 or onAudioStarted for recordType 1; the result and info extras are added
        // here.
        Intent intent = RecorderMessageReceiver
                .createStartIntent(sourceType, recordType);

        intent.putExtra("result", result);
        intent.putExtra("result_info", info);
        context.sendBroadcast(intent);
    }

    /**
     * 视频上传结果 由底层发过来
     */
    private void handleVideoResult(int nEcodeResultOrNotifyStaus) {
        String sb = "handleVideoEncodeOrNotify--nEcodeResultOrNotifyStaus <= 0:"
                + nEcodeResultOrNotifyStaus;
        // Zero and negative values are failures, positive values are status ticks. Example: -5 is
        // not below -65535, so findErrorByCode returns an ErrorInfo built from two zeros and an
        // empty message; result becomes 0 and the check below turns it into -1.
        if (nEcodeResultOrNotifyStaus <= 0) {
            CameraLog
                    .writeLog(sb);
            int result = nEcodeResultOrNotifyStaus;
            String eInfo = "";
            ErrorInfo errorInfo = findErrorByCode(result);
            if (errorInfo != null) {
                result = errorInfo.result;
                eInfo = errorInfo.message;
                sb = "handleVideoEncodeOrNotify->" + result + "---kei" + eInfo;
                CameraLog
                        .writeLog(sb);
            } else {
                if (recordType == 1)// 直播
                {
                    result = -10;
                    eInfo = "推送直播数据失败！";
                } else if (recordType == 2)// 本地录制
                {
                    eInfo = "本地录制失败！";
                    result = -1;
                }
                sb = "handleVideoEncodeOrNotify-live>" + result + "---kei" + eInfo;
                CameraLog
                        .writeLog(sb);
            }
            // A zero result would read as success to listeners, so it is forced to -1.
            if (result == 0) {
                result = -1;
            }
            // 任何录制错误都停止录制
            stopRecord(true);
            // The stop above ran with release true, so no stop broadcast is sent; the failure goes
            // out as a start intent instead.
            reportFailure(result, eInfo);
        } else {
            // 更新已上传时长和帧率
            if (recordType == 1 || recordType == 2) {
                // Only the two known record types update RecorderManager, with the native uploaded
                // time and frame rate read at each tick.
                RecorderManager.getInstance().updateRecordStatus(getRecordUploadedTime(), getRecordFps());
            }
        }
    }

    int getImageReaderFormat() {
        return DeviceSupportUtils.getImageReaderFormat();
    }

    int getColorFormat() {
        return this.colorFormat;
    }

    void setColorFormat(int colorFormat) {
        // NV21 is always accepted and COLOR_FORMAT_UNSET only on API 18 or later; anything else
        // throws before the field changes.
        final boolean unset = colorFormat == COLOR_FORMAT_UNSET
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        if (colorFormat != ImageFormat.NV21 && !unset) {
            throw new InvalidParameterException("颜色空间不支持");
        }

        this.colorFormat = colorFormat;
    }

    boolean initTransmit(EGLContext eglContext) {
        final boolean unset = getColorFormat() == COLOR_FORMAT_UNSET
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        // In NV21 mode nothing is initialised and false is returned. API 21 and later pass the EGL
        // context's native handle, older levels its int handle; a native result of 0 or more
        // counts as success.
        if (unset) {
            long contextHandle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? eglContext
                    .getNativeHandle() : eglContext.getHandle();
            return initializeTransmit(contextHandle) >= 0;
        }
        return false;
    }

    void setVideoSize(int width, int height) {
        // Sent to the engine as a two-element array, width first.
        final int[] wh = new int[]{width, height};
        applyFeature(RECORDER_FEATURE_SetVideoSize, wh);
    }

    boolean startMonitoring() {
        return applyFeature(RECORDER_FEATURE_START_MONITORING, null) >= 0;
    }

    boolean stopMonitoring() {
        return applyFeature(RECORDER_FEATURE_STOP_MONITORING, null) >= 0;
    }

    void flushRecord() {
        applyFeature(RECORDER_FEATURE_FLUSH_VIDEO_ENCODER, null);
    }


    private void setRecordStarted(boolean started) {
        // recordStarted is written on the work thread and read from caller threads, so both sides
        // hold the instance monitor.
        synchronized (this) {
            recordStarted = started;
        }
    }

    boolean isRecordStarted() {
        synchronized (this) {
            return recordStarted;
        }
    }

    private boolean previewing;

    public void setPreviewing(boolean previewing) {
        synchronized (this) {
            this.previewing = previewing;
        }
    }

    boolean isPreviewing() {
        synchronized (this) {
            return previewing;
        }
    }

    boolean isStarting() {
        synchronized (this) {
            return starting;
        }
    }

    void setStarting(boolean starting) {
        this.starting = starting;
    }

    void setLiveStreaming(boolean liveStreaming) {
        this.liveStreaming = liveStreaming;
    }

    /**
     * 上传配置
     */
    private int applyUploadConfig() {
        // The pack value is wrapped in a one-element array because applyFeature takes int arrays;
        // startStream calls this after the native start.
        final int config = RecorderManager.getInstance().getUploadPack();
        final int configs[] = new int[]{config};
        return applyFeature(RECORDER_FEATURE_SetUploadPack, configs);
    }

    void setDiscardVideoIfEncoding(boolean discard) {
        // The flag is sent as 1 or 0.
        applyFeature(RECORDER_FEATURE_DiscardVideoIfEncoding, new int[]{discard ? 1 : 0});
    }

    /**
     * 视频Configuration 配置
     */
    void setVideoConfig(VideoConfig config) {
        if (config != null) {
            final int ret = applyFeature(RECORDER_FEATURE_SetVideoConfig,
                    config.getFeatureParams());
            // A non-zero return only logs; the mirror setting below is still applied.
            if (ret != 0) {
                LogUtil.e("Recorder", "配置了无效视频参数！");
            }
        }
        // 前置摄像头是否进行镜像处理
        final boolean enable = RecorderManager.getInstance().getConfig()
                .isEnableFrontMirror();
        // Applied even when config is null.
        final int[] infos = new int[]{enable ? 1 : 0};
        applyFeature(RECORDER_FEATURE_SetCameraFrontMirror, infos);
    }

    /**
     * 音频Configuration 配置
     *
     * @param config 音频配置
     */
    void setAudioConfig(AudioConfig config) {
        if (config != null) {
            final int ret = applyFeature(RECORDER_FEATURE_SetAudioConfig,
                    config.getConfiguration());
            if (ret != 0) {
                // An invalid audio configuration is only logged.
                LogUtil.e("Recorder", "配置了无效音频参数！");
            }
        }

    }

    void setAudioSpeed(int value) {
        final int values[] = new int[]{value};
        applyFeature(5, values);
    }

    /**
     * 设置直播地址，存储路径，录制速度
     *
     * @param liveUrl    直播地址
     * @param recordPath 本地文件存储路径
     * @param speed      速度
     */
    void setSourceInfo(String liveUrl, String recordPath, double speed) {
        this.liveUrl = liveUrl;
        this.recordPath = recordPath;
        // Clamped to [0.1, 10]: 20 becomes 10, 0 becomes 0.1.
        this.speed = Math.max(minSpeed, Math.min(maxSpeed, speed));
    }

    /**
     * 开始录制
     */
    void startRecord() throws RecorderStateException {
        // Throws -4 if a recording is already started and -1 for any record type other than 1 or
        // 2. Otherwise it only queues the start and returns; the outcome arrives later through
        // recordStarted or reportFailure.
        synchronized (this) {
            if (isRecordStarted()) {
                throw new RecorderStateException(-4, "录制进行中...");
            }
            synchronized (this) {
                // Local string: sourceType|RTSP url|liveUrl|0|recordPath|speed, with %f printing
                // speed to six decimals, so 1 becomes 1.000000. String.valueOf turns a null
                // liveUrl into the text null.
                if (this.recordType == 2) {
                    // 本地录制. The engine parses the numbers in the C locale's form (ASCII
                    // digits, a decimal point), whatever the device's locale.
                    String urlList = String.format(Locale.US,
                            "%d|%s|%s|%d|%s|%f",
                            this.sourceType,
                            RecorderManager.getInstance().getConfig().getSourceRTSPUrl(),
                            String.valueOf(this.liveUrl),
                            0,
                            this.recordPath,
                            this.speed);
                    starting = true;
                    // Removing any queued start first leaves only the newest parameter string
                    // pending.
                    workHandler.removeMessages(MSG_WHAT_START_RECORD);
                    workHandler.obtainMessage(MSG_WHAT_START_RECORD, urlList)
                            .sendToTarget();
                } else if (this.recordType == 1) {
                    // 直播
                    String urlList = String.format(Locale.US,
                            "%d|%s|%s|%s",
                            this.sourceType,
                            RecorderManager.getInstance().getConfig().getSourceRTSPUrl(),
                            String.valueOf(this.liveUrl),
                            RecorderManager.getInstance().getConfig().getBufferTime() + "");
                    starting = true;
                    workHandler.removeMessages(MSG_WHAT_START_RECORD);
                    workHandler.obtainMessage(MSG_WHAT_START_RECORD, urlList)
                            .sendToTarget();
                } else {
                    // 异常抛出
                    starting = false;
                    CameraLog
                            .writeLog(toString() + "Start record  failed,wrong recording type");
                    throw new RecorderStateException(-1,
                            "Start record  failed,wrong recording type!");
                }
            }
        }
    }

    /**
     * 推流 or 本地录制
     */
    private void startStream(String urlList) {
        // Runs on workThread with the string built by startRecord.
        int errorCode = 0;
        try {
            if (liveStreaming) {
                // 不启动推流，结束时请求停止
            } else {
                // capacity is passed as 0, and the ImageReader format comes from
                // DeviceSupportUtils.
                errorCode = startStreamTransmission(urlList,
                        getColorFormat(),
                        0,
                        RecorderManager.getInstance().getMediaPlayers(),
                        getImageReaderFormat());
                applyUploadConfig();
                // 滤音属性
                AudioFilter audioFilter = RecorderManager.getInstance().getAudioFilter();
                if (audioFilter != null) {
                    setAudioFilter(audioFilter.ordinal());
                }
                // 降噪级别
                final int ns =  RecorderManager.getInstance().getAudioNsLevel();
                // A level of 0 or below is not sent.
                if (ns > 0) {
                    setAudioNsLevel(ns);
                }
                // 垫乐属性
                final boolean enableMixAudio = RecorderManager.getInstance().isEnableMixAudio();
                // Mixing is always switched on or off; the factor is only sent when mixing is on.
                enableMixAudio(RecorderManager.getInstance().isEnableMixAudio());
                if (enableMixAudio) {
                    int mixFactor = RecorderManager.getInstance().getMixFactor();
                    // 混音比例
                    setMixAudioFactorPercent(mixFactor);
                }
            }
        } catch (Exception exception) {
            LogUtil.i(toString(), "onStartRecordException" + exception.getMessage());
            String exceptionInfo = "onStartRecord:Exception：ex-" + exception.toString();
            CameraLog
                    .writeLog(toString() + exceptionInfo);
            exception.printStackTrace();
        }

        // A failed start is logged, then reported as a failed encode is: the camera view drops its
        // audio thread and the start receiver gets the mapped result. recordStarted stays false.
        if (errorCode != 0) {
            int result = errorCode;
            String message = "";
            ErrorInfo info = findErrorByCode(result);
            if (info != null) {
                LogUtil.e(toString(), "onStartRecordException"
                        + info.message + "-" + info.result);
                message = info.message;
                result = info.result;
                CameraLog
                        .writeLog(toString() + "//11-onStartRecord:" + result + "-" + message);
            } else {
                // 直播开启直播推流错误
                if (recordType == 1) {
                    // An unmapped error in a live start becomes -8; local starts keep the raw
                    // code.
                    result = -8;
                }
            }
            CameraLog
                    .writeLog(toString() + "onStartRecord:" + result);
            synchronized (this) {
                // Cleared before reportFailure runs, so isStarting is already false when listeners
                // hear of the failure.
                starting = false;
            }
            CameraLog
                    .writeLog(toString() + "onStartRecord:" + starting);
            reportFailure(result, message);
        } else {
            // Set before the poll is queued, since the poll only reposts itself while
            // isRecordStarted is true.
            setRecordStarted(true);
            // starts the progress poll (onGetRecordStatus)
            workHandler.sendEmptyMessage(MSG_WHAT_READ_LIVE_UPLOADED_TIME);
        }
        synchronized (this) {
            // Cleared again on both paths.
            starting = false;
        }
        if (liveStreaming) {
            // With liveStreaming the native start was skipped, so a releasing stop is queued at
            // once.
            requestStop(true);
        }
    }

    /**
     * 请求停止录制
     */
    boolean requestStop(boolean release) {
        // While stopping is set, repeated requests return false until stopRecord clears it.
        // Pending polls and stops are removed, then a single stop is queued carrying the release
        // flag.
        synchronized (this) {
            if (stopping) {
                return false;
            }

            stopping = true;

            if (workHandler != null) {
                workHandler.removeMessages(MSG_WHAT_READ_LIVE_UPLOADED_TIME);
                workHandler.removeMessages(MSG_WHAT_STOP_RECORD);
                workHandler.obtainMessage(MSG_WHAT_STOP_RECORD,
                        release ? 1 : 0, release ? 1 : 0).sendToTarget();
            }

            return true;
        }
    }

    /**
     * 停止录制
     *
     * @param release true 时不发送停止广播
     */
    protected void stopRecord(final boolean release) {
        synchronized (this) {
            // With no recording started only stopping is cleared and any awaitStop waiter is
            // woken.
            if (!recordStarted) {
                stopping = false;
                notifyAll();
                return;
            }
        }
        // Queued encode work is removed before the native stop.
        workHandler.removeMessages(MSG_WHAT_ENCODE);
        workHandler.removeMessages(MSG_WHAT_ENCODE_ONLY_FOR_LIVE_CAMERA_PREVIEW);

        final int result = stopStreamTransmission(RecorderManager
                .getInstance().getMediaPlayers());
        // Cleared after the native stop, so handleVideoMessage ignores any encode message still
        // reaching the thread.
        setRecordStarted(false);
        if (!release) {
            // A negative result goes through findErrorByCode; 1, the normal end, keeps 4; any
            // other value, 0 included, gives 1. Example: a native 1 broadcasts result 4 with empty
            // info.
            int eResult = 4;
            String errorInfo = "";
            if (result < 0) {
                ErrorInfo eInfo = findErrorByCode(result);
                if (eInfo != null) {
                    eResult = eInfo.result;
                    errorInfo = eInfo.message;
                } else {
                    eResult = -1;
                }
            } else if (result != 1)// 除了正常的返回码1
            {
                eResult = 1;
            }

            Intent intent = RecorderMessageReceiver.createStopIntent(
                    sourceType, recordType, eResult, errorInfo);
            context.sendBroadcast(intent);
        }
        starting = false;
        synchronized (this) {
            // Clearing stopping and calling notifyAll release awaitStop.
            stopping = false;
            notifyAll();
        }
    }

    /**
     * Waits, up to maxWaitMs, for a queued stop to finish on the work thread: the file is written
     * and the stop is reported.
     */
    void awaitStop() {
        synchronized (this) {
            // Returns at once when no stop is pending. An interrupt ends the wait early and
            // restores the thread's interrupt flag.
            if (stopping) {
                try {
                    wait(maxWaitMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * 设置视频回调数据
     */
    void onCameraPreview(byte[] data) {
        synchronized (this) {
            // Frames are taken only while previewing and started. The data goes to native code
            // first, then pending encode messages are replaced by one, so at most one stays queued
            // however fast frames arrive.
            if (previewing && recordStarted && workHandler != null) {
                setCameraPreviewData(data);
                workHandler.removeMessages(MSG_WHAT_ENCODE_ONLY_FOR_LIVE_CAMERA_PREVIEW);
                workHandler.sendEmptyMessage(MSG_WHAT_ENCODE_ONLY_FOR_LIVE_CAMERA_PREVIEW);
            }
        }
    }

    public boolean isPaused() {
        synchronized (this) {
            return paused;
        }
    }

    int pause() {
        // Returns -1 without a native call when not started; otherwise drops queued preview
        // encodes, marks paused and returns the native result.
        if (isRecordStarted()) {
            workHandler.removeMessages(MSG_WHAT_ENCODE_ONLY_FOR_LIVE_CAMERA_PREVIEW);
            paused = true;
            return pauseStreamTransmission(RecorderManager.getInstance().getMediaPlayers());
        }
        return -1;
    }

    int resume() {
        // Returns -1 when not paused.
        if (isPaused()) {
            paused = false;
            return continueStreamTransmission(RecorderManager.getInstance()
                    .getMediaPlayers());
        }

        return -1;
    }

    private void handleVideoMessage(android.os.Message msg) {
        // Encode messages still queued after a stop are ignored once recordStarted is false.
        if (!isRecordStarted()) {
            return;
        }
        int nEcodeResultOrNotifyStaus = 0;
        // lock keeps native encoding and queueFrame from overlapping.
        synchronized (lock) {
            if (msg.what == MSG_WHAT_ENCODE_ONLY_FOR_LIVE_CUSTOM) {
                // 上层自定义 传过来
                long transmitVideoTimestampMillis = (((long) msg.arg1) << 32)
                        | (((long) msg.arg2) & 0xFFFFFFFFL);
                FrameData frameData = (FrameData) msg.obj;
                // Without frame data the encoder gets null arrays, zero intensity and beautify
                // level 0.
                if (frameData == null) {
                    nEcodeResultOrNotifyStaus = videoTextureEncodeAndTransmit(
                            transmitVideoTimestampMillis,
                            RecorderManager.getInstance().isFaceFront(),
                            null,
                            null,
                            0.0d,
                            null,
                            0,
                            0,
                            0,
                            null,
                            RecorderManager.getInstance().filterEnabled);
                } else {
                    nEcodeResultOrNotifyStaus = videoTextureEncodeAndTransmit(
                            transmitVideoTimestampMillis,
                            RecorderManager.getInstance().isFaceFront(),
                            frameData.textureIds,
                            frameData.auxBuffer,
                            frameData.intensity,
                            frameData.transformMatrix,
                            RecorderManager.getInstance().getBeautifyLevel(),
                            frameData.sharedTextureId,
                            frameData.renderFlag,
                            frameData.renderer,
                            RecorderManager.getInstance().filterEnabled);
                }
            } else {
                // 编码摄像头预览数据
                nEcodeResultOrNotifyStaus = videoEncodeAndTransmit();
            }
        }
        // Handled outside lock; a failure stops the recording from this work thread.
        handleVideoResult(nEcodeResultOrNotifyStaus);
    }

    /**
     * 添加一帧待编码数据
     */
    void queueFrame(long transmitVideoTimestampMillis, FrameData frameData) {
        synchronized (lock) {
            // Only the newest custom frame stays queued; earlier ones are removed unsent.
            if (recordStarted && workHandler != null) {
                workHandler.removeMessages(MSG_WHAT_ENCODE_ONLY_FOR_LIVE_CUSTOM);
                // Splits the timestamp into its high and low 32 bits to fit Message's int args.
                final int arg1 = (int) (transmitVideoTimestampMillis >> 32);
                final int arg2 = (int) transmitVideoTimestampMillis;
                workHandler.obtainMessage(MSG_WHAT_ENCODE_ONLY_FOR_LIVE_CUSTOM,
                        arg1, arg2, frameData).sendToTarget();
            }
        }
    }

    int encodeAudioBytes(byte[] buffer) {
        // Passes size 0, speed 1, offset 0 and length 0 to the native call.
        return nativeAudioBytesEncodeAndTransmit(0, buffer, 1, 0, 0);
    }

    int encodeAudioBytes(int size, byte[] buffer, float speed, int offset,
                         int length) {
        // A size of 0 or below returns -1 without reaching native code.
        if (size > 0) {
            return nativeAudioBytesEncodeAndTransmit(size, buffer, speed,
                    offset, length);
        }
        return -1;
    }

    public void setMixAudioFactorPercent(int percent) {

        // Converts a percentage to a fraction: 50 becomes 0.5.
        setMixAudioFactor(percent / 100.d);

    }

    /**
     * Maps engine error numbers to the result codes and messages that reach listeners.
     */
    private final static ErrorInfo[] errorTable = {
            new ErrorInfo(2, -8, "打开文件或连接服务器失败！"),
            new ErrorInfo(3, -10, "推送直播数据失败！"), new ErrorInfo(4, -11, "打开视频编码器失败！"),
            new ErrorInfo(5, -12, "打开音频编码器失败！"), new ErrorInfo(6, -13, "打开视频解码器失败！"),
            new ErrorInfo(7, -14, "打开音频编码器失败！"), new ErrorInfo(8, -15, "视频编码失败！"),
            new ErrorInfo(9, -16, "音频编码失败！"), new ErrorInfo(10, -17, "视频解码失败！"),
            new ErrorInfo(11, -18, "音频编码失败！"), new ErrorInfo(14, -19, "无效参数！"),
            new ErrorInfo(10056, -201, "ImageReader颜色格式不匹配!"),};

    /**
     * 应用反馈返回码
     */
    public static ErrorInfo findErrorByCode(int code) {
        int errorNo = 0;
        int line = 0;
        if (code < -65535) {
            int absCode = -code;
            line = absCode >> 16;
            errorNo = absCode & 0xffff;
        }
        for (int i = 0; i < errorTable.length; i++) {
            if (errorTable[i].errorNo == errorNo) {
                LogUtil
                        .e("Recorder",
                                String.format("errorLine:%d,errorNo:%d,appResult:%d",
                                        line,
                                        errorTable[i].errorNo,
                                        errorTable[i].result));
                return errorTable[i];
            }
        }
        // When no entry matches, a new ErrorInfo is built from the negated errorNo, an empty
        // message and the line, so the return is never null.
        return new ErrorInfo(-errorNo, -errorNo, "", line);
    }

    /**
     * @param sourceType 视频源类型
     * @param callback   回调
     */
    Recorder(Context context, int sourceType, Handler callback) {
        paused = false;
        this.context = context;
        this.sourceType = sourceType;
        this.callbackHandler = callback;
        final int debugable = RecorderManager.getInstance().isDebugable() ? 1 : 0;
        // Applied before the work thread exists, with the debug flag sent as 1 or 0.
        applyFeature(7, new int[]{debugable});
        // Create a worker thread for the instance
        workThread = new HandlerThread(RECORDER_THREAD_NAME + sourceType);
        workThread.start();
        // With this as callback, handleMessage runs on workThread.
        workHandler = new Handler(workThread.getLooper(), this);
    }

    void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    boolean isRecording() {
        return isRecordStarted();
    }

    void startRecording() throws RecorderStateException {
        startRecord();
    }

    void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * out is the file of a local recording or the address of a live one; speed the recording speed.
     */
    void setOutput(String out, String logPath, double speed) {
        // An empty or null logPath leaves CameraLog's directory as it was.
        if (!TextUtils.isEmpty(logPath)) {
            CameraLog.setDirectory(logPath);
        }
        // Reads recordType, so setRecordType must come first: live stores out as liveUrl, any
        // other type as recordPath.
        if (recordType == 1) {
            setSourceInfo(out, recordPath, speed);
        } else {
            setSourceInfo(liveUrl, out, speed);
        }
    }

    /**
     * The rotation the recording is made with; the encoder takes no rotation, so nothing keeps it.
     */
    void setRotation(int rotation) {
    }

    /**
     * Hardware encoding takes rendered textures (format unset), otherwise NV21 camera data.
     */
    void setHardwareEncoding(boolean enable) {
        // Falls back to NV21 below API 18 even when enabled.
        setColorFormat(enable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? COLOR_FORMAT_UNSET : ImageFormat.NV21);
    }

    /**
     * The audio thread's state, as CameraBaseView reports it; nothing here reads it.
     */
    void setAudioPending(boolean pending) {
    }

    void setAudioRecording(boolean recording) {
    }

    /**
     * 释放
     */
    @SuppressLint("NewApi")
    void release() {
        // Applied before the work thread stops.
        applyFeature(8, null);

        if (workHandler != null) {
            workHandler.removeMessages(MSG_WHAT_ENCODE_ONLY_FOR_LIVE_CAMERA_PREVIEW);
            workHandler.removeMessages(MSG_WHAT_ENCODE_ONLY_FOR_LIVE_CUSTOM);
            // With the handler null, later handleMessage calls return early and onCameraPreview
            // and queueFrame post nothing.
            workHandler = null;
        }

        if (workThread != null) {
            if (CoreUtils.hasJELLY_BEAN_MR2()) {
                // quitSafely, API 18 and later, still delivers messages already due; quit discards
                // every pending one.
                workThread.quitSafely();
            } else {
                workThread.quit();
            }
            workThread = null;
        }

        callbackHandler = null;
    }

    /**
     * 录制线程名
     */
    private final static String RECORDER_THREAD_NAME = "RecorderThread-";

    private static final int RECORDER_FEATURE_SetAudioConfig = 2;
    private static final int RECORDER_FEATURE_SetVideoConfig = 3;
    private static final int RECORDER_FEATURE_DiscardVideoIfEncoding = 6;
    private static final int RECORDER_FEATURE_SetUploadPack = 9;
    private static final int RECORDER_FEATURE_SetCameraFrontMirror = 10;
    private static final int RECORDER_FEATURE_SetVideoSize = 11;
    private static final int RECORDER_FEATURE_START_MONITORING = 12;
    private static final int RECORDER_FEATURE_STOP_MONITORING = 13;
    private static final int RECORDER_FEATURE_FLUSH_VIDEO_ENCODER = 14;

    /**
     * Takes a feature number and an int array or null; callers that check it treat a negative or
     * non-zero return as failure.
     */
    private native int applyFeature(int feature, int[] parameters);


    public static native int apiRDVideoEncypt(String movPath);

    public static native int apiIsRDEncyptVideo(String movPath);

    private native void setCameraPreviewData(byte[] byteArray);

    private native int setCountdownTime(long current_timestamp);

    private native int initializeTransmit(long mediaContext);

    native int uninitializeTransmit();

    /**
     * 启动推流或本地录制
     *
     * @param destPath   参数串
     * @param formatType 图像颜色模式
     * @param players    播放器
     * @return 0 成功，其他为错误码
     */
    private native int startStreamTransmission(String destPath,
                                               int formatType,
                                               long capacity,
                                               RdMediaPlayer[] players,
                                               int imagereaderformat);

    public native void onBind(RdMediaPlayer[] players);

    /**
     * 暂停直播推流
     */
    public native int pauseStreamTransmission(RdMediaPlayer[] players);

    /**
     * 继续直播推流
     */
    public native int continueStreamTransmission(
            RdMediaPlayer[] rdMediaPlayers);

    /**
     * 停止推流
     *
     * @return 1 为正常结束，负数为错误码
     */
    private native int stopStreamTransmission(
            RdMediaPlayer[] players);

    private native int nativeAudioBytesEncodeAndTransmit(int size,
                                                         byte[] buffer, float speed, int offset, int length);


    private native int getRecordUploadedTime();

    private native int getRecordFps();

    /**
     * 编码并上传 PCM 音频数据
     */
    public native int audioEncodeAndTransmit(short[] pcmData, int length); // PCM


    /**
     * 设置音频滤镜，参数为 AudioFilter 序号
     */
    public native int setAudioFilter(int audioFilter);

    public native int setAudioNsLevel(int level);

    /**
     * 开启/关闭 混音
     *
     * @param enable
     */
    public native void enableMixAudio(boolean enable);

    /**
     * 自定义视频上传数据入口
     */
    private native int videoTextureEncodeAndTransmit(long currentMillis,
                                                     boolean isFaceFront, int[] textureIds, int[] auxBuffer,
                                                     double intensity, float[] transformMatrix, int beautifyLevel, int sharedTextureId,
                                                     int renderFlag, @SuppressWarnings("rawtypes") GL2Renderer renderer, boolean isFilter);

    /**
     * Encode and transmit the newly available video frame.
     */
    private native int videoEncodeAndTransmit();

    /**
     * 设置静音
     *
     * @param mute 是否静音
     * @return 返回结果
     */
    public native int setAudioMute(boolean mute);

    /**
     * 设置混音信息
     *
     * @param audioFactor 混音比例
     */
    private native void setMixAudioFactor(double audioFactor);

    /**
     * 更新OSD
     */
    public native int updateOSD(Bitmap bitmap, int x, int y);

    private native void setCustomData(Bitmap bitmap, byte[] buffer);

    public native int setAudioDiscardTime(int muSecTime);
}
