/*
 * Holds recorder settings in a serializable object whose setters mostly return this, so calls can
 * be chained. The settings cover camera facing and mirroring, beautify options, preview and
 * surface z-order flags, focus, stabilization, exposure, a buffer time and a hardware flag, plus
 * one owned AudioConfig and one owned VideoConfig. Both constructors run setDefault, which builds
 * fresh audio and video configs and resets most flags, so most field initializers below are
 * overwritten during construction. The video setters write straight into videoConfig, while the
 * audio parameter setter skips a null audioConfig. copy pulls another instance's values into this
 * one and rebuilds the nested configs only when they differ.
 */
package com.rd.recorder.api;

import com.rd.lib.utils.CoreUtils;
import com.rd.recorder.AudioConfig;
import com.rd.recorder.VideoConfig;

import java.io.Serializable;

public class RecorderConfig implements Serializable {

    /**
     * Delegates with false, so the VideoConfig built by setDefault gets
     * setCanRecordingView(false).
     */
    public RecorderConfig() {
        this(false);
    }

    public RecorderConfig(boolean canRecodingView) {
        setDefault(canRecodingView);
    }

    public int getExposureCompensation() {
        return exposureCompensation;
    }

    public RecorderConfig setExposureCompensation(int exposureCompensation) {
        this.exposureCompensation = exposureCompensation;
        return this;
    }

    /**
     * setDefault sets this to 3 * 1000 = 3000, and setBufferTime keeps it positive by ignoring
     * zero or negative values.
     */
    private int bufferTime;
    private boolean enableHW;
    private AudioConfig audioConfig;
    private VideoConfig videoConfig;
    private boolean enableBeautify = true;
    private boolean enableLowBeautify = false;
    private boolean enableLowPreview = false;
    private String sourceRTSPUrl;
    private boolean enableFront = true;
    private boolean enableFrontMirror = false;
    private boolean enableRecordingHint = false;
    private boolean enableAutoFocus = false;
    private boolean enableAutoFocusRecording = false;
    private int beautifyLevel = 3;
    private boolean zOrderOnTop = true;
    private boolean zOrderMediaOverlay = true;
    /**
     * With no initializer this would start false, but setDefault sets it to true during
     * construction.
     */
    private boolean toggleVideoStabilization;
    /**
     * setDefault never touches this field, so it is 0 after construction and keeps any value set
     * later through later setDefault calls.
     */
    private int exposureCompensation = 0;

    public boolean isToggleVideoStabilization() {
        return toggleVideoStabilization;
    }

    public RecorderConfig setToggleVideoStabilization(boolean toggleVideoStabilization) {
        this.toggleVideoStabilization = toggleVideoStabilization;
        return this;
    }

    /**
     * When audioConfig is null the call does nothing and still returns this; otherwise the three
     * values are written in turn onto the existing AudioConfig.
     */
    public RecorderConfig setAudioEncodingParameters(int numChannels, int inSamplerate, int bitrate) {
        if (audioConfig != null) {
            audioConfig.setNumChannels(numChannels);
            audioConfig.setInSamplerate(inSamplerate);
            audioConfig.setBitrate(bitrate);
        }
        return this;
    }

    public boolean getZOrderOnTop() {
        return zOrderOnTop;
    }

    public RecorderConfig setZOrderOnTop(boolean zOrderOnTop) {
        this.zOrderOnTop = zOrderOnTop;
        return this;
    }

    public boolean getZOrderMediaOverlay() {
        return zOrderMediaOverlay;
    }

    public RecorderConfig setZOrderMediaOverlay(boolean zOrderMediaOverlay) {
        this.zOrderMediaOverlay = zOrderMediaOverlay;
        return this;
    }


    public RecorderConfig setEnableAutoFocus(boolean enableAutoFocus) {
        this.enableAutoFocus = enableAutoFocus;
        return this;
    }


    public RecorderConfig setEnableAutoFocusRecording(boolean enableAutoFocusRecording) {
        this.enableAutoFocusRecording = enableAutoFocusRecording;
        return this;
    }

    public boolean isEnableAutoFocus() {
        return enableAutoFocus;
    }

    public boolean isEnableAutoFocusRecording() {
        return enableAutoFocusRecording;
    }

    /**
     * Writes through to videoConfig with no null check, relying on setDefault or setVideoConfig
     * having set it.
     */
    public RecorderConfig setVideoSize(int videoW, int videoH) {
        videoConfig.setVideoSize(videoW, videoH);
        return this;
    }

    public RecorderConfig setVideoFrameRate(int fps) {
        videoConfig.setFrameRate(fps);
        return this;
    }

    public RecorderConfig setVideoBitrate(int bitrate) {
        videoConfig.setBitrate(bitrate);
        return this;
    }

    public int getBeautifyLevel() {
        return beautifyLevel;
    }

    public RecorderConfig setBeauitifyLevel(int beauitifyLevel) {
        this.beautifyLevel = beauitifyLevel;
        return this;
    }

    public boolean isEnableRecordingHint() {
        return enableRecordingHint;
    }

    public RecorderConfig setEnableRecordingHint(boolean enableRecordingHint) {
        this.enableRecordingHint = enableRecordingHint;
        return this;
    }

    public boolean isEnableLowPreview() {
        return enableLowPreview;
    }

    public RecorderConfig setEnableLowPreview(boolean enableLowPreview) {
        this.enableLowPreview = enableLowPreview;
        return this;
    }

    public boolean isEnableFront() {
        return enableFront;
    }

    public RecorderConfig setEnableFront(boolean enableFront) {
        this.enableFront = enableFront;
        return this;
    }

    public boolean isEnableLowBeautify() {
        return enableLowBeautify;
    }

    public RecorderConfig setEnableLowBeautify(boolean enableLowBeautify) {
        this.enableLowBeautify = enableLowBeautify;
        return this;
    }


    public boolean isEnableFrontMirror() {
        return enableFrontMirror;
    }

    public RecorderConfig setEnableFrontMirror(boolean enableFrontMirror) {
        this.enableFrontMirror = enableFrontMirror;
        return this;
    }

    /**
     * Replaces audioConfig and videoConfig with new objects, so references obtained earlier from
     * getAudioConfig or getVideoConfig no longer affect this config. The audio defaults are the
     * AAC defaults, then 44100 samples, 16 bits per sample, a bitrate of 64 * 1024 = 65536 and one
     * channel. enableFrontMirror, exposureCompensation and sourceRTSPUrl keep their current
     * values.
     */
    public RecorderConfig setDefault(boolean canRecordingView) {
        audioConfig = new AudioConfig();
        audioConfig.setDefaultAACConfiguration();
        audioConfig.setInSamplerate(44100);
        audioConfig.setBitPerSample(16);
        audioConfig.setBitrate(64 * 1024);
        audioConfig.setNumChannels(1);
        bufferTime = 3 * 1000;
        enableFront = true;
        beautifyLevel = 3;
        videoConfig = new VideoConfig();
        videoConfig.setCanRecordingView(canRecordingView);
        // enableHW takes whatever CoreUtils.hasJELLY_BEAN_MR2() returns at the moment setDefault
        // runs.
        enableHW = CoreUtils.hasJELLY_BEAN_MR2();
        enableBeautify = true;
        enableLowBeautify = false;
        enableFront = true;
        enableLowPreview = false;
        enableRecordingHint = false;
        enableAutoFocus = false;
        enableAutoFocusRecording = false;
        zOrderOnTop = true;
        zOrderMediaOverlay = true;
        toggleVideoStabilization=true;
        return this;
    }

    public AudioConfig getAudioConfig() {
        return audioConfig;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig;
    }

    /**
     * Because this setter is protected, outside callers can change video settings only through the
     * delegating setters.
     */
    protected RecorderConfig setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
        return this;
    }

    public boolean isEnableHW() {
        return enableHW;
    }

    public RecorderConfig setEnableHW(boolean enableHW) {
        this.enableHW = enableHW;
        return this;
    }

    public int getBufferTime() {
        return bufferTime;
    }

    /**
     * Returns void, so it cannot be chained; for example, setBufferTime(0) or setBufferTime(-5)
     * leaves 3000 in place.
     */
    public void setBufferTime(int bufferTime) {
        if (bufferTime > 0) {
            this.bufferTime = bufferTime;
        }
    }

    /**
     * Returns "" instead of null when the field is unset, so callers can use the result without a
     * null check.
     */
    public String getSourceRTSPUrl() {
        if (sourceRTSPUrl == null)
            return "";
        return sourceRTSPUrl;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    public RecorderConfig setEnableBeautify(boolean enableBeautify) {
        this.enableBeautify = enableBeautify;
        return this;
    }

    public int getKeyFrameTime() {
        return videoConfig.getKeyFrameTime();
    }

    public RecorderConfig setKeyFrameTime(int frameTime) {
        videoConfig.setKeyFrameTime(frameTime);
        return this;
    }

    /**
     * Expects a non-null mConfig, because its fields are read directly. Audio is rebuilt from the
     * source's getConfiguration only when the source has an audio config and equals() reports a
     * difference; video works the same way through isSameAs. If the source's nested config is
     * null, this instance keeps its own.
     */
    public void copy(RecorderConfig mConfig) {
        if (mConfig.audioConfig != null) {
            if (!mConfig.audioConfig.equals(audioConfig)) {
                audioConfig = new AudioConfig(mConfig.audioConfig.getConfiguration());
            }
        }
        if (mConfig.videoConfig != null) {
            if (!mConfig.videoConfig.isSameAs(videoConfig)) {
                videoConfig = new VideoConfig(mConfig.videoConfig.getConfiguration());
            }
        }
        enableHW = mConfig.isEnableHW();
        // Goes through setBufferTime, so a non-positive source value leaves this instance's buffer
        // time unchanged.
        setBufferTime(mConfig.bufferTime);
        setEnableBeautify(mConfig.isEnableBeautify());
        setEnableLowBeautify(mConfig.isEnableLowBeautify());
        setEnableFront(mConfig.isEnableFront());
        setEnableFrontMirror(mConfig.enableFrontMirror);
        setEnableLowPreview(mConfig.enableLowPreview);
        setEnableLowBeautify(mConfig.enableLowBeautify);
        setEnableRecordingHint(mConfig.enableRecordingHint);
        setEnableAutoFocus(mConfig.enableAutoFocus);
        setEnableAutoFocusRecording(mConfig.enableAutoFocusRecording);
        setZOrderOnTop(mConfig.zOrderOnTop);
        setZOrderMediaOverlay(mConfig.zOrderMediaOverlay);
        setToggleVideoStabilization(mConfig.toggleVideoStabilization);
        setBeauitifyLevel(mConfig.beautifyLevel);
        // sourceRTSPUrl is not copied and keeps this instance's value.
        setExposureCompensation(mConfig.exposureCompensation);
    }
}
