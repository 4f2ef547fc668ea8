/*
 * Holds every video encoding setting in one 20-slot int array, so the whole set can be passed out
 * through getConfiguration or rebuilt from an array by the second constructor. The no-argument
 * constructor fills defaults that depend on the API level, and getProfileConfig then overrides
 * bitrate, frame rate and the three sizes for a quality profile. correctConfiguration is a
 * separate later step that caps size, bitrate and frame rate. The encoder type and the
 * hardware-encode flag share slot 13, and each of their setters keeps the other's bits.
 */
package com.rd.xpk.editor.modal;

import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.xpk.editor.utils.EditorUtils;

public class VideoEncodeConfig {
    public static final int PROFILE_LOW_QUALITY = 0; // 低质量
    public static final int PROFILE_MEDIUM_QUALITY = 1; // 中等质量
    public static final int PROFILE_HIGH_QUALITY = 2; // 高质量
    public final static int CODER_TYPE_H264 = 0;
    public final static int CODER_TYPE_MPEG4_VISUAL = 1;
    public final static int CODER_TYPE_H265 = 2;
    // 分辨率、码率、帧率上限
    private final int maxDimension = 480;
    /**
     * 524288 is 512 * 1024, the same bitrate the low and medium profiles set.
     */
    private final int maxBitRate = 524288;
    private final int maxFrameRate = 30;

    /**
     * Slot layout: 1-2 surface size, 3 bitrate, 4 frame rate, 5-6 video size, 7-8 preview size, 9
     * front camera, 10 rotation, 11 duration, 12 audio, 13 encoder type plus hardware-encode bit,
     * 14 hardware decode, 15 max input buffer, 16 GIF repeat, 17 key frame interval, 18 net
     * optimisation, 19 export quality.
     */
    private int[] config;

    public VideoEncodeConfig() {
        config = new int[20];
        setDefaultConfiguration();
    }

    /**
     * The input is copied into a new array, so later changes to the caller's array don't reach
     * this object. An input longer than 20 throws IndexOutOfBoundsException, a shorter one leaves
     * the remaining slots 0, and no defaults are applied.
     */
    public VideoEncodeConfig(int[] configuration) {
        config = new int[20];
        System.arraycopy(configuration, 0, config, 0, configuration.length);
    }

    /**
     * Profiles other than 0, 1 or 2 return the plain defaults. Every profile keeps the hardware
     * flags and key frame interval from the defaults. isSmallWidth only matters for the medium
     * profile, where it gives 480x320 instead of 480x360.
     */
    public static VideoEncodeConfig getProfileConfig(int qualityProfile, boolean isSmallWidth) {
        VideoEncodeConfig videoEncodeConfig = new VideoEncodeConfig();
        videoEncodeConfig.setDefaultConfiguration();

        if (qualityProfile == VideoEncodeConfig.PROFILE_LOW_QUALITY) {
            videoEncodeConfig.setVideoEncodingBitRate(512 * 1024);
            videoEncodeConfig.setVideoFrameRate(24);
            videoEncodeConfig.setVideoSize(320, 240);
            videoEncodeConfig.setPreviewVideoSize(320, 240);
            videoEncodeConfig.setSurefaceSize(320, 240);
        } else if (qualityProfile == VideoEncodeConfig.PROFILE_MEDIUM_QUALITY) {
            videoEncodeConfig.setVideoEncodingBitRate(512 * 1024);
            videoEncodeConfig.setVideoFrameRate(24);
            videoEncodeConfig.setVideoSize(480, isSmallWidth ? 320 : 360);
            videoEncodeConfig.setPreviewVideoSize(480, isSmallWidth ? 320 : 360);
            videoEncodeConfig.setSurefaceSize(480, isSmallWidth ? 320 : 360);
        } else if (qualityProfile == VideoEncodeConfig.PROFILE_HIGH_QUALITY) {
            videoEncodeConfig.setVideoEncodingBitRate(2048 * 1024);
            videoEncodeConfig.setVideoFrameRate(30);
            videoEncodeConfig.setVideoSize(640, 480);
            videoEncodeConfig.setPreviewVideoSize(640, 480);
            videoEncodeConfig.setSurefaceSize(640, 480);
        }
        return videoEncodeConfig;
    }

    /**
     * 硬解兼容一些模糊情况
     */
    public boolean HWDecoderEnabled() {
        return config[14] == 1;
    }

    /**
     * 硬编兼容一些模糊情况
     */
    public boolean HWEncoderEnabled() {
        // Only bit 0 of slot 13 is the hardware-encode flag; the bits above it hold the encoder
        // type.
        return (config[13] & 1) == 1;
    }

    /**
     * The size is 3/4 of the video pixel count, e.g. 640x360 gives 230400 * 3 / 4 = 172800.
     * defValue is used only when width times height isn't positive.
     */
    public void calcMaxInputBufferSize(int defValue) {
        int size = getVideoWidth() * getVideoHeight();
        if (size > 0) {
            size = size * 3;
            size /= 4; // 取宽高乘积的3/4
            setVideoMaxInputBufferSize(size);
        } else {
            setVideoMaxInputBufferSize(defValue);
        }

    }

    /**
     * 分辨率和码率修正，
     */
    public void correctConfiguration() {
        // A positive preview size wins over the video size, so the preview size is what gets
        // scaled when it is set.
        int videoWidth = 0;
        if (config[7] > 0)
            videoWidth = config[7];
        else
            videoWidth = config[5];

        int videoHeight = 0;
        if (config[8] > 0)
            videoHeight = config[8];
        else
            videoHeight = config[6];

        int maxSide = Math.max(videoWidth, videoHeight);
        // Only a size whose longer side exceeds 480 is scaled. The longer side becomes 480, and
        // the shorter side keeps the aspect ratio, rounded and then raised to an even value. For
        // example, 640x500 has ratio 1.28, and round(480 / 1.28) = 375 is raised to 376, giving
        // 480x376.
        if (maxSide > maxDimension) {
            float ratio = (float) videoWidth / (float) videoHeight;
            if (videoWidth >= videoHeight) { // 横屏
                videoWidth = maxDimension;
                videoHeight = Math.round(maxDimension / (ratio));
                if ((videoHeight % 2) > 0) {
                    videoHeight++;
                }
            } else {
                videoWidth = Math.round(ratio * maxDimension);
                if ((videoWidth % 2) > 0) {
                    videoWidth++;
                }
                videoHeight = maxDimension;
            }

            // The scaled size goes into both the video and the preview slots; the surface size in
            // slots 1-2 is left as it was.
            config[7] = videoWidth;
            config[5] = videoWidth;
            config[6] = videoHeight;
            config[8] = videoHeight;
        }

        // 修正码率
        if (getVideoEncodingBitRate() > maxBitRate) {
            // Bitrate and frame rate are capped whether or not the size was scaled.
            setVideoEncodingBitRate(maxBitRate);
        }

        // 修正帧率
        if (getVideoFrameRate() > maxFrameRate) {
            setVideoFrameRate(maxFrameRate);
        }

    }

    /**
     * 硬解兼容一些模糊情况
     */
    public void enableHWDecoder(boolean hwDecodeEnabled) {
        config[14] = hwDecodeEnabled ? 1 : 0;
    }

    /**
     * 硬编兼容一些模糊情况
     */
    public void enableHWEncoder(boolean hwEncodeEnabled) {
        int encoderType = getEncoderType();
        // Slot 13 is rebuilt from the current encoder type, so switching the flag keeps the type,
        // e.g. H265 with hardware gives (2 << 1) | 1 = 5.
        config[13] = ((encoderType << 1) | (hwEncodeEnabled ? 1 : 0));

    }

    /**
     * 分辨率是否相同
     */
    public boolean equals(VideoEncodeConfig other) {
        // Only width, height, frame rate and rotation are compared; bitrate, preview size and the
        // other slots don't affect the result.
        return this.getVideoWidth() == other.getVideoWidth() && this.getVideoHeight() == other.getVideoHeight()
                && this.getVideoFrameRate() == other.getVideoFrameRate()
                && this.getVideoRotate() == other.getVideoRotate();
    }

    /**
     * 摄像头前后
     */
    public boolean getCameraIsFacingFront() {
        return (config[9] == 1);
    }

    public int[] getConfiguration() {
        // Returns the live array rather than a copy, so writes through it change this object.
        return config;
    }

    // 编码器类型
    public int getEncoderType() {
        return config[13] >> 1;
    }

    // 导出质量
    public int getExportQuality() {
        return config[19];
    }

    public int getKeyFrameTime() {
        return config[17];
    }

    public float getPreviewAspectRatio() {
        int width = config[7];
        int height = config[8];

        // A zero preview height gives 0 instead of a division by zero, e.g. for an array-built
        // config whose slot 8 was never set.
        if (height == 0) {
            return 0;
        }

        return (float) width / (float) height;
    }

    public int getVideoEncodingBitRate() {
        return config[3];
    }

    public int getVideoFrameRate() {
        return config[4];
    }

    public int getVideoHeight() {
        return config[6];
    }

    public int getVideoRotate() {
        return config[10];
    }

    public int getVideoWidth() {
        return config[5];
    }

    public boolean hasAudio() {
        return (config[12] == 1);
    }

    public boolean isOptimizeForNet() {
        return (config[18] == 1);
    }

    /**
     * 摄像头前后
     */
    public void setCameraIsFacingFront(boolean isFacingFront) {
        config[9] = isFacingFront ? 1 : 0;
    }

    public void setDefaultConfiguration() {
        setVideoEncodingBitRate(1 * 1024 * 1024);
        setVideoFrameRate(15);
        setVideoSize(640, 360);
        setPreviewVideoSize(640, 360);
        setSurefaceSize(640, 360);
        setKeyFrameTime(1); // 硬编解码时，要特殊处理1

        // On API level 18 and above, these calls replace the 15 fps and 1,048,576 bps set above
        // with 30 fps and 4,000,000 bps, and they turn on hardware decode and encode. They must
        // run after the earlier calls, or the earlier values would win.
        if (EditorUtils.hasJellyBeanMR2()) { // 判断api是否够
            setVideoFrameRate(30);
            enableHWDecoder(true); // 解码默认
            enableHWEncoder(true); // 硬编默认
            setVideoEncodingBitRate(4 * 1000 * 1000);
        }

    }

    public void setDuration(int duration) {
        config[11] = duration;
    }

    /**
     * 设置编码器
     *
     * @param encoderType
     *            编码器类型CODER_TYPE_H264,CODER_TYPE_MPEG4_VISUAL ,CODER_TYPE_H265
     * @return true设置成功
     */
    public boolean setEncoderType(int encoderType) {
        // Types outside 0..2 return false and leave slot 13 unchanged. A valid type keeps the
        // current hardware-encode bit.
        if (encoderType >= 0 && encoderType <= CODER_TYPE_H265) {
            config[13] = (encoderType << 1) | (HWEncoderEnabled() ? 1 : 0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 导出质量，在mp4导出用
     *
     * @param quality
     *            0-100
     */
    public void setExportQuality(int quality) {
        // Values are clamped to 0..100, so 150 stores 100 and -5 stores 0.
        config[19] = Math.max(0, Math.min(100, quality));
    }

    /**
     * 是否gif转mp4自动循环播放
     */
    public void setGifAutoRepeat(boolean value) {
        config[16] = value ? 1 : 0;
    }

    public void setHasAudio(boolean hasAudio) {
        config[12] = hasAudio ? 1 : 0;
    }

    /**
     * 设置关键帧 value 1一秒，0 全关键帧
     */
    public void setKeyFrameTime(int value) {
        // A positive value is stored as is. 0 is stored only when the device reports all-key-frame
        // support, and 1 is stored otherwise. A negative value leaves slot 17 unchanged.
        if (value > 0) {
            config[17] = value; // 每秒1关键帧
        } else if (value == 0) {
            boolean all = DeviceSupportUtils.checkSupportAllKeyFrame();
            config[17] = all ? value : 1;
        }

    }

    public void setOptimizeForNet(boolean optimizeForNet) {
        config[18] = optimizeForNet ? 1 : 0;
    }

    public void setPreviewVideoSize(int w, int h) {
        config[7] = w;
        config[8] = h;
    }

    public void setSurefaceSize(int w, int h) {
        config[1] = w;
        config[2] = h;
    }

    public void setVideoEncodingBitRate(int value) {
        config[3] = value;
    }

    public void setVideoFrameRate(int value) {
        config[4] = value;
    }

    public void setVideoMaxInputBufferSize(int size) {
        config[15] = size;
    }

    public void setVideoRotate(int value) {
        config[10] = value;
    }

    public void setVideoSize(int w, int h) {
        config[5] = w;
        config[6] = h;

    }

    @Override
    public String toString() {
        return String.format("vw:%d,vh:%d,bitrate:%d,frame rate:%d", getVideoWidth(), getVideoHeight(),
                getVideoEncodingBitRate(), getVideoFrameRate());
    }

}
