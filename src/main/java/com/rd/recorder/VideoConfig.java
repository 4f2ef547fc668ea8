/*
 * Holds one recording's video and preview settings, with defaults of 640x480 at 30 frames per
 * second, bitrate 1,500,000 and a key frame interval of 1. Three int[] views read the same fields
 * in fixed positions: seven values for copying and comparing, five for the encoder and five for
 * the renderer. Only those seven copied values take part in isSameAs, so preview options, format,
 * orientation, surface size and frame size never make two configs differ. The encoder view reads
 * the size through getWidth and getHeight, so a subclass override such as CameraConfig's preview
 * size reaches the encoder, while the copy view reads the width and height fields directly.
 */
package com.rd.recorder;

import com.rd.recorder.config.CameraConfig;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Video settings shared by the encoder (getFeatureParams), the renderer (getConfig) and the
 * copy between configs (getConfiguration and the int[] constructor). width and height are the
 * video size; on the camera view they are set to the preview size the camera gives.
 */
public class VideoConfig implements Serializable {
    private int width = 640;
    private int height = 480;
    private int frameRate = 30;
    private int bitrate = 1500 * 1000;
    private int keyFrameTime = 1;
    private boolean canRecordingView;
    private boolean frontCamera;
    private int format = 1;
    private int orientation;
    private int surfaceWidth, surfaceHeight;
    private int frameWidth, frameHeight;
    // previewer settings
    private boolean enableFront = true;
    private boolean enableBeautify;
    private boolean enableLowPreview;
    private boolean enableLowBeautify;
    private int beautifyLevel = 3;
    private int exposureCompensation;
    private CameraConfig cameraConfig;

    public VideoConfig() {
    }

    /**
     * Needs at least seven elements, or the index throws; any nonzero value at index 5 or 6 counts
     * as true. Fields outside the array keep their defaults, such as format 1, beautifyLevel 3 and
     * enableFront true.
     */
    public VideoConfig(int[] configuration) {
        width = configuration[0];
        height = configuration[1];
        frameRate = configuration[2];
        bitrate = configuration[3];
        keyFrameTime = configuration[4];
        canRecordingView = configuration[5] != 0;
        frontCamera = configuration[6] != 0;
    }

    /**
     * Positions match the int[] constructor, so new VideoConfig(c.getConfiguration()) rebuilds the
     * same seven values.
     */
    public int[] getConfiguration() {
        return new int[]{width, height, frameRate, bitrate, keyFrameTime,
                canRecordingView ? 1 : 0, frontCamera ? 1 : 0};
    }

    /**
     * Null gives false; two configs that differ only in surface size or beautify settings count as
     * the same.
     */
    public boolean isSameAs(VideoConfig other) {
        return other != null && Arrays.equals(getConfiguration(), other.getConfiguration());
    }

    /**
     * Encoder parameters: width, height, frame rate, bitrate, key frame interval.
     */
    int[] getFeatureParams() {
        return new int[]{getWidth(), getHeight(), frameRate, bitrate, keyFrameTime};
    }

    /**
     * Renderer parameters: surface size, frame size, front facing.
     */
    int[] getConfig() {
        return new int[]{surfaceWidth, surfaceHeight, frameWidth, frameHeight, frontCamera ? 1 : 0};
    }

    public void setCanRecordingView(boolean canRecordingView) {
        this.canRecordingView = canRecordingView;
    }

    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The preview size is stored as the video size, so both share the width and height fields.
     */
    void setPreviewSize(int width, int height) {
        setVideoSize(width, height);
    }

    /**
     * landscape false swaps width and height.
     */
    void setSize(int width, int height, boolean landscape) {
        // Example: setSize(1280, 720, false) stores width 720 and height 1280.
        if (landscape) {
            setVideoSize(width, height);
        } else {
            setVideoSize(height, width);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getKeyFrameTime() {
        return keyFrameTime;
    }

    public void setKeyFrameTime(int keyFrameTime) {
        this.keyFrameTime = keyFrameTime;
    }

    int getFormat() {
        return format;
    }

    int getOrientation() {
        return orientation;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public void setFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    void setFrontFacing(boolean frontFacing) {
        setFrontCamera(frontFacing);
    }

    void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * Surface size and frame size are read only by getConfig.
     */
    void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    void setEnableFront(boolean enableFront) {
        this.enableFront = enableFront;
    }

    boolean isEnableFront() {
        return enableFront;
    }

    void setCameraConfig(CameraConfig cameraConfig) {
        this.cameraConfig = cameraConfig;
    }

    CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    void setEnableBeautify(boolean enableBeautify) {
        this.enableBeautify = enableBeautify;
    }

    boolean isEnableBeautify() {
        return enableBeautify;
    }

    void setExposureCompensation(int exposureCompensation) {
        this.exposureCompensation = exposureCompensation;
    }

    int getExposureCompensation() {
        return exposureCompensation;
    }

    boolean isEnableLowPreview() {
        return enableLowPreview;
    }

    boolean isEnableLowBeautify() {
        return enableLowBeautify;
    }

    void setBeauitifyLevel(int beautifyLevel) {
        this.beautifyLevel = beautifyLevel;
    }

    int getBeautifyLevel() {
        return beautifyLevel;
    }
}
