/*
 * Wraps a VideoEncodeConfig that holds export size, frame rate, bitrate, key frame interval,
 * hardware codec flags and network optimization, and creates an AacConfig for audio when audio
 * parameters are first set. Most setters forward to these objects and return this for chaining.
 * Size and aspect ratio interact through the aspectRatio field. An explicit positive size clears
 * the ratio to -1 so it is derived from width and height, while setting a ratio stores it and
 * passes the encoder a width with a height of 0. calcSquareSize and videoDescription are only
 * stored and returned here.
 */
package com.rd.vecore.models;

import com.rd.xpk.editor.modal.AacConfig;
import com.rd.xpk.editor.modal.VideoEncodeConfig;

/**
 * 视频导出配置参数
 */
public class VideoConfig {
    private VideoEncodeConfig videoEncodeConfig;
    private AacConfig audioConfig;
    /**
     * -1 means no fixed ratio, so getAspectRatio computes width/height from the encoder config; 0
     * or more is a ratio set through setAspectRatio.
     */
    private float aspectRatio = -1;
    private boolean calcSquareSize = true;
    private String videoDescription;

    public VideoConfig() {
        videoEncodeConfig = new VideoEncodeConfig();
        // Runs setAspectRatio(640, 0): the ratio becomes 0 and the encoder gets a width of at
        // least 640 with a height of 0, and that 0 ratio survives because setVideoSize only clears
        // it when both sides are positive.
        setAspectRatio(0); //设置默认长宽比自由
    }

    /**
     * 指定视频宽高
     *
     * @param width  宽
     * @param height 高
     * @return .
     */
    public VideoConfig setVideoSize(int width, int height) {
        // Only a size with both sides positive is clamped to [176, 3840] per side, e.g. (100,
        // 5000) becomes (176, 3840); it also resets aspectRatio to -1 so the ratio follows the
        // size.
        if (width > 0 && height > 0) {
            int w = Math.max(176, Math.min(3840, width));
            int h = Math.max(176, Math.min(3840, height));
            videoEncodeConfig.setVideoSize(w, h);
            aspectRatio = -1;
        } else {
            // A zero or negative side passes through unclamped and keeps aspectRatio;
            // setAspectRatio relies on this to send a height of 0.
            videoEncodeConfig.setVideoSize(width, height);
        }
        return this;
    }

    /**
     * 获取视频宽
     *
     * @return .
     */
    public int getVideoWidth() {
        return videoEncodeConfig.getVideoWidth();
    }

    /**
     * 获取视频高
     *
     * @return .
     */
    public int getVideoHeight() {
        return videoEncodeConfig.getVideoHeight();
    }

    /**
     * 指定导出视频长宽比
     *
     * @param baseSize    长边最小边
     * @param aspectRatio 长宽比
     * @return .
     **/
    public VideoConfig setAspectRatio(int baseSize, float aspectRatio) {
        // A negative ratio is ignored and nothing changes.
        if (aspectRatio >= 0) {
            // The ratio is stored before setVideoSize is called, and because the height passed is
            // 0, setVideoSize does not reset it.
            this.aspectRatio = aspectRatio;
            int w = getVideoWidth();
            int h = getVideoHeight();
            // The width becomes the larger of baseSize and the current longer side, e.g. 1280x720
            // with base 640 gives (1280, 0).
            setVideoSize(Math.max(baseSize, Math.max(h, w)), 0);
        }
        return this;
    }

    /**
     * 指定导出视频长宽比
     *
     * @param aspectRatio 长宽比
     * @return .
     **/
    public VideoConfig setAspectRatio(float aspectRatio) {
        return setAspectRatio(640, aspectRatio);
    }

    /**
     * 获取长宽比
     *
     * @return .
     */
    public float getAspectRatio() {
        // With no usable size, a still-negative ratio is written back as 0, so the division below
        // is never reached from that state.
        if (videoEncodeConfig.getVideoWidth() <= 0 || videoEncodeConfig.getVideoHeight() <= 0) {
            if (aspectRatio < 0) {
                aspectRatio = 0;
            }
        }
        // The float cast keeps the fraction: 1920x1080 with aspectRatio -1 gives about 1.778
        // instead of the integer 1.
        return aspectRatio >= 0 ? aspectRatio : videoEncodeConfig.getVideoWidth() / (float) videoEncodeConfig.getVideoHeight();
    }

    /**
     * 指定视频帧率
     *
     * @param rate 帧率
     * @return .
     */
    public VideoConfig setVideoFrameRate(int rate) {
        videoEncodeConfig.setVideoFrameRate(rate);
        return this;
    }

    /**
     * 获取视频帧率
     *
     * @return .
     */
    public int getVideoFrameRate() {
        return videoEncodeConfig.getVideoFrameRate();
    }

    /**
     * 指定视频编码速率
     *
     * @param bitRate 编码速率
     * @return .
     */
    public VideoConfig setVideoEncodingBitRate(int bitRate) {
        videoEncodeConfig.setVideoEncodingBitRate(bitRate);
        return this;
    }

    /**
     * 获取视频编码速率
     *
     * @return 编码速率
     */
    public int getVideoEncodingBitRate() {
        return videoEncodeConfig.getVideoEncodingBitRate();
    }

    /**
     * 设置关键帧间隔
     *
     * @param value 关键帧间隔
     */
    public VideoConfig setKeyFrameTime(int value) {
        videoEncodeConfig.setKeyFrameTime(value);
        return this;
    }

    /**
     * 获取关键帧间隔
     */
    public int getKeyFrameTime() {
        return videoEncodeConfig.getKeyFrameTime();
    }

    /**
     * 是否启用硬件解码
     *
     * @param mHWDecoderEnabled false:不启用硬件解码
     * @return .
     */
    public VideoConfig enableHWDecoder(boolean mHWDecoderEnabled) {
        videoEncodeConfig.enableHWDecoder(mHWDecoderEnabled);
        return this;
    }

    /**
     * 是否启用硬件解码
     */
    public boolean isEnableHWDecoder() {
        return videoEncodeConfig.HWDecoderEnabled();
    }

    /**
     * 是否启用硬件编码
     *
     * @param HWEncoderEnabled false:不启用硬件编码
     * @return .
     */
    public VideoConfig enableHWEncoder(boolean HWEncoderEnabled) {
        this.videoEncodeConfig.enableHWEncoder(HWEncoderEnabled);
        return this;
    }

    /**
     * 是否启用硬件编码
     */
    public boolean isEnableHWEncoder() {
        return this.videoEncodeConfig.HWEncoderEnabled();
    }

    /**
     * 视频优化边播边看
     *
     * @param optimizeForNet 是否启用
     * @return .
     */
    public VideoConfig setOptimizeForNet(boolean optimizeForNet) {
        videoEncodeConfig.setOptimizeForNet(optimizeForNet);
        return this;
    }

    /**
     * 是否视频优化边播边看
     **/
    public boolean isOptimizeForNet() {
        return videoEncodeConfig.isOptimizeForNet();
    }

    /**
     * 是否计算方形尺寸
     *
     * @return .
     */
    public boolean isCalcSquareSize() {
        return calcSquareSize;
    }

    /**
     * 设置是否计算方形尺寸
     *
     * @param calcSquareSize true:计算方形尺寸，false:不计算
     * @return .
     */
    public VideoConfig setCalcSquareSize(boolean calcSquareSize) {
        this.calcSquareSize = calcSquareSize;
        return this;
    }

    /**
     * 音频参数
     *
     * @param numChannels 声道
     * @param sampleRate  采样率
     * @param bitrate     码率
     * @return .
     */
    public VideoConfig setAudioEncodingParameters(int numChannels, int sampleRate, int bitrate) {
        // The AacConfig is created on the first call and reused afterward; until then the audio
        // getters return 0 and getAudioConfiguration returns null.
        if (audioConfig == null)
            audioConfig = new AacConfig();
        audioConfig.setBitrate(bitrate);
        audioConfig.setNumChannels(numChannels);
        audioConfig.setInSamplerate(sampleRate);
        return this;
    }

    /**
     * 获取音频声道
     */
    public int getAudioNumChannels() {
        if (audioConfig != null)
            return audioConfig.getNumChannels();
        return 0;
    }

    /**
     * 获取音频采样率
     */
    public int getAudioSampleRate() {
        if (audioConfig != null)
            return audioConfig.getInSamplerate();
        return 0;
    }

    /**
     * 获取音频码率
     */
    public int getAudioBitrate() {
        if (audioConfig != null)
            return audioConfig.getBitrate();
        return 0;
    }


    /**
     * Returns the held object itself, so changes made to it show up through this class's getters.
     */
    public VideoEncodeConfig getVideoConfiguration() {
        if (videoEncodeConfig == null)
            videoEncodeConfig = new VideoEncodeConfig();
        return videoEncodeConfig;
    }

    public AacConfig getAudioConfiguration() {
        return audioConfig;
    }

    @Override
    public String toString() {
        // audioConfig prints as null when no audio parameters were set.
        return super.toString() + "video:" + videoEncodeConfig + ",audio:" + audioConfig;
    }

    public String getVideoDescription() {
        return videoDescription;
    }

    public void setVideoDescription(String videoDescription) {
        this.videoDescription = videoDescription;
    }
}
