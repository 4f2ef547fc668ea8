/*
 * Describes one visual filter as an id, six adjustment values and an optional lookup file path.
 * build turns these into an ImageObject.FilterParams map. writeToParcel and the Parcel constructor
 * carry the same fields across a Parcel in a fixed order. The range setters keep the previous
 * value when given one outside their inclusive bounds, while the six-value constructor assigns its
 * arguments as given. The float-array constructor maps values by position, except for ids of
 * FILTER_ID_LOOKUP and above, where it hands the first value to setDefaultValue and that call
 * leaves every field unchanged.
 */
package com.rd.vecore.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rd.xpk.editor.modal.ImageObject;

/**
 * 滤镜对象
 *
 */
public class VisualFilterConfig implements Parcelable {
    /**
     * 正常
     */
    public final static int FILTER_ID_NORMAL = 0;
    /**
     * 灰度
     */
    public final static int FILTER_ID_GRAY = 1;
    /**
     * 褐色调
     */
    public final static int FILTER_ID_SEPIA = 2;
    /**
     * 冷色调
     */
    public final static int FILTER_ID_COLD = 3;
    /**
     * 暖色调
     */
    public final static int FILTER_ID_WARM = 4;
    /**
     * 暗色
     */
    public final static int FILTER_ID_DARK = 4097;
    /**
     * 暗角
     */
    public final static int FILTER_ID_VIGNETTE = 65542;

    /**
     * 自由滤镜
     */
    public final static int FILTER_ID_LOOKUP = 256;

    /**
     * ACV滤镜开始位置
     */
    public final static int FILTER_ID_ACV_START = 5;
    /**
     * 高斯模糊
     */
    public final static int FILTER_ID_GAUSSIAN_BLUR = 65537;
    /**
     * 美颜
     */
    public final static int FILTER_ID_BEAUTIFY = 65538;

    /**
     * Brightness, exposure, white balance and sharpen start at 0, and contrast and saturation at
     * 1.0, matching the defaults documented on the constructor.
     */
    private int filterId = FILTER_ID_NORMAL;
    private float brightness = 0.0f;
    private float exposure = 0.0f;
    private float contrast = 1.0f;
    private float saturation = 1.0f;
    private float whiteBalance = 0;
    private float sharpen = 0.0f;
    private String filterFilePath;

    /**
     * .
     *
     * @param id 滤镜ID {@link VisualFilterConfig#FILTER_ID_BEAUTIFY}
     */
    public VisualFilterConfig(int id) {
        filterId = id;
    }

    /**
     * .
     *
     * @param id         滤镜ID {@link VisualFilterConfig#FILTER_ID_BEAUTIFY}
     * @param brightness 亮度 [-1,1] 默认0
     * @param exposure   曝光 [-10,10]默认0
     * @param contrast   对比度 > 0.0 最大为4.0 默认1.0
     * @param saturation 饱和度[0,2] 默认1
     * @param whiteBalance 白平衡 [0,1] 默认0
     */
    public VisualFilterConfig(int id, float brightness, float exposure,
                              float contrast, float saturation, float whiteBalance) {
        filterId = id;
        this.brightness = brightness;
        this.exposure = exposure;
        this.contrast = contrast;
        this.saturation = saturation;
        this.whiteBalance = whiteBalance;
    }

    /**
     * .
     *
     * @param fileName 滤镜文件路径
     * @param id       {@link VisualFilterConfig#FILTER_ID_BEAUTIFY}
     * @see VisualFilterConfig#VisualFilterConfig(int, float, float, float, float, float)
     */
    public VisualFilterConfig(int id, String fileName) {
        filterId = id;
        filterFilePath = fileName;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: the int id, six floats,
     * then the path string. Changing only one side misaligns every field after the change.
     */
    protected VisualFilterConfig(Parcel in) {
        filterId = in.readInt();
        brightness = in.readFloat();
        exposure = in.readFloat();
        contrast = in.readFloat();
        saturation = in.readFloat();
        whiteBalance = in.readFloat();
        sharpen = in.readFloat();
        filterFilePath = in.readString();
    }

    public VisualFilterConfig(int id, float[] value) {
        this(id);
        // A null array keeps all defaults.
        if (value == null)
            return;
        // For FILTER_ID_LOOKUP (256) and every larger id, including the blur, beautify, dark and
        // vignette ids, the values are not mapped to adjustments.
        if (id >= FILTER_ID_LOOKUP) {
            if (value.length > 0)
                setDefaultValue(value[0]);
        } else {
            // Values map by position to brightness, exposure, contrast, saturation, white balance
            // and sharpen. A shorter array leaves the rest at their defaults, and entries past the
            // sixth are ignored. Each value goes through its range-checked setter, so {0.5f, 20f}
            // sets brightness to 0.5 but leaves exposure at 0.
            if (value.length > 0)
                setBrightness(value[0]);
            if (value.length > 1)
                setExposure(value[1]);
            if (value.length > 2)
                setContrast(value[2]);
            if (value.length > 3)
                setSaturation(value[3]);
            if (value.length > 4)
                setWhiteBalance(value[4]);
            if (value.length > 5)
                setSharpen(value[5]);
        }

    }

    /**
     * 获取滤镜ID
     *
     * @return .
     * @see VisualFilterConfig#VisualFilterConfig(int, float, float, float, float, float)
     * @see VisualFilterConfig#VisualFilterConfig(int, String)
     */
    public int getId() {
        return filterId;
    }

    /**
     * 切换滤镜
     *
     * @param id 滤镜ID {@link VisualFilterConfig#FILTER_ID_BEAUTIFY}
     * @return .
     * @see VisualFilterConfig#VisualFilterConfig(int, float, float, float, float, float)
     * @see VisualFilterConfig#VisualFilterConfig(int, String)
     */
    public VisualFilterConfig setId(int id) {
        // Negative ids fall back to FILTER_ID_NORMAL.
        if (id >= 0)
            this.filterId = id;
        else
            this.filterId = FILTER_ID_NORMAL;
        return this;
    }

    /**
     * 获取亮度值
     *
     * @return -1~1
     */
    public float getBrightness() {
        return brightness;
    }

    /**
     * 设置亮度
     *
     * @param value 范围值 -1~1 0是原始亮度(基本亮度索引)
     * @return .
     */
    public VisualFilterConfig setBrightness(float value) {
        // Bounds are inclusive, and a value outside [-1, 1] is dropped silently, e.g.
        // setBrightness(1.5f) keeps the previous brightness.
        if (value >= -1f && value <= 1.0f)
            this.brightness = value;
        return this;
    }

    /**
     * 获取曝光值
     *
     * @return -10~10
     */
    public float getExposure() {
        return exposure;
    }

    /**
     * 设置曝光
     *
     * @param value 范围值 -10~10, 0是原始亮度(基本亮度索引)
     * @return .
     */
    public VisualFilterConfig setExposure(float value) {
        // Out-of-range input such as 12 leaves exposure unchanged.
        if (value >= -10f && value <= 10f)
            this.exposure = value;
        return this;
    }

    /**
     * 获取对比度
     *
     * @return 0~4.0
     */
    public float getContrast() {
        return contrast;
    }

    /**
     * 设置对比度
     *
     * @param value 范围值 0~4.0 ，基本对比度为1.0
     * @return .
     */
    public VisualFilterConfig setContrast(float value) {
        // Accepts 0 through 4.0 inclusive and ignores anything else.
        if (value >= 0f && value <= 4.0f)
            this.contrast = value;
        return this;
    }

    /**
     * 获取饱和度
     *
     * @return 0~2.0
     */
    public float getSaturation() {
        return saturation;
    }

    /**
     * 设置饱和度
     *
     * @param value 范围值 0.0~2.0, 默认1.0
     * @return .
     */
    public VisualFilterConfig setSaturation(float value) {
        // Values outside [0, 2.0] keep the previous saturation.
        if (value >= 0f && value <= 2.0f)
            this.saturation = value;
        return this;
    }

    /**
     * 获取白平衡
     *
     * @return 0~1
     */
    public float getWhiteBalance() {
        return whiteBalance;
    }

    /**
     * 设置白平衡
     *
     * @param value 范围值 0~1
     * @return .
     */
    public VisualFilterConfig setWhiteBalance(float value) {
        // Values outside [0, 1] keep the previous white balance.
        if (value >= 0f && value <= 1.0f)
            this.whiteBalance = value;
        return this;
    }

    /**
     * 获取锐化
     *
     * @return 0~1
     */
    public float getSharpen() {
        return sharpen;
    }

    /**
     * 设置锐化
     *
     * @param value 范围值 0~1 ，0为基本索引
     * @return .
     */
    public VisualFilterConfig setSharpen(float value) {
        // Values outside [0, 1] keep the previous sharpen value.
        if (value >= 0f && value <= 1.0f)
            this.sharpen = value;
        return this;
    }

    /**
     * 获取滤镜地址
     *
     * @return .
     * @see VisualFilterConfig#FILTER_ID_LOOKUP
     */
    public String getFilterFilePath() {
        return filterFilePath;
    }

    /**
     * 设置自由滤镜路径
     *
     * @param filterFilePath 滤镜地址
     * @return .
     */
    public VisualFilterConfig setFilterFilePath(String filterFilePath) {
        this.filterFilePath = filterFilePath;
        return this;
    }

    public ImageObject.FilterParams build() {
        // All six adjustments are put on every call, whatever the filter id. The key strings,
        // written exactly as here, are how each value is found in the params.
        ImageObject.FilterParams params = new ImageObject.FilterParams();
        params.put("brightness", brightness);
        params.put("contrast", contrast);
        params.put("exposure", exposure);
        params.put("saturation", saturation);
        params.put("whiteblance", whiteBalance);
        params.put("sharpen_default", sharpen);
        // The lookup path is added only when it is non-empty and the id is exactly
        // FILTER_ID_LOOKUP; a path set on any other id is left out.
        if (!TextUtils.isEmpty(filterFilePath)) {
            if (getId() == FILTER_ID_LOOKUP)
                params.put("lookupfilterpath", filterFilePath);
        }
        return params;
    }

    /**
     * 默认参数，当前不修改任何参数。
     *
     * @param value -
     * @return .
     */
    public VisualFilterConfig setDefaultValue(float value) {
        // Returns this without touching any field.
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor.
        dest.writeInt(filterId);
        dest.writeFloat(brightness);
        dest.writeFloat(exposure);
        dest.writeFloat(contrast);
        dest.writeFloat(saturation);
        dest.writeFloat(whiteBalance);
        dest.writeFloat(sharpen);
        dest.writeString(filterFilePath);
    }

    /**
     * Rebuilds instances through the Parcel constructor, as the Android Parcelable contract
     * expects.
     */
    public static final Creator<VisualFilterConfig> CREATOR = new Creator<VisualFilterConfig>() {
        @Override
        public VisualFilterConfig createFromParcel(Parcel in) {
            return new VisualFilterConfig(in);
        }

        @Override
        public VisualFilterConfig[] newArray(int size) {
            return new VisualFilterConfig[size];
        }
    };
}
