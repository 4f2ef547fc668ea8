/*
 * Models a still image on an editing timeline and keeps most of its settings in native-backed
 * slots reached through native_setData, native_getLong and native_setArrayData, inherited from
 * VisualMediaObject. Filters are built through addFilterType. It calls applyFilterParams to append
 * type codes and six scaled adjustment values to array slot 5, then records the current type in
 * the low 32 bits of slot 4 and leaves the upper 32 bits to VideoObject. applyOutputRectangle fits
 * the clip into the output size by layout mode and sets start and end show rectangles for the zoom
 * animation. FilterParams collects keyed adjustments and turns them into the fixed-point longs the
 * filter array stores.
 */
package com.rd.xpk.editor.modal;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rd.xpk.editor.EnhanceVideoEditor;

import java.util.HashMap;

public class ImageObject extends VisualMediaObject {
    public static final int DEFAULT_IMAGE_DURATION = 4 * 1000;
    public static final int FLIP_TYPE_NONE = 0;
    public static final int FLIP_TYPE_HORIZONTAL = 1;
    public static final int FLIP_TYPE_VERTICAL = 2;
    public static final int FILTER_TYPE_NORMAL = 0;
    public static final int FILTER_TYPE_GRAY = 1;
    public static final int FILTER_TYPE_COLD = 3;
    public static final int FILTER_TYPE_SEPIA = 2;
    public static final int FILTER_TYPE_WARM = 4;
    public static final int FILTER_TYPE_GAUSSIAN_BLUR = 0x10001;
    public static final int FILTER_TYPE_BEAUTIFY = 0x10002;
    public static final int FILTER_TYPE_COLOR_SEPARATION = 0x10004;
    public static final int FILTER_TYPE_SPOT_LIGHTS = 0x10005;
    public static final int FILTER_TYPE_VIGNETTE = 0x10006;

    public static final int FILTER_TYPE_LOOKUP = 0x100;
    public static final int FILTER_TYPE_DARK = 0x1001;

    protected static final int FILTER_TYPE_SKIN_BEAUTIFY = 0x10003;
    protected static final int BYTES_INDEX_ACV_PATH_MAX = 201;
    protected static final int BYTES_INDEX_LOOKUP_PATH_MAX = 202;
    /**
     * Array slot that receives the filter sequence: an optional type code followed by six scaled
     * values for each filter pass.
     */
    protected static final int MO_ARRAY_INDEX_FILTER_PARAMS = 5;
    private static final int BYTES_INDEX_GRAY_PATH = 204;
    private static final int SLOT_GRAY_RANGE = 25;
    private static final int SLOT_GRAY_CLIP = 26;

    public static final Creator<ImageObject> CREATOR
            = new Creator<ImageObject>() {

        @Override
        public ImageObject createFromParcel(Parcel in) {
            ImageObject mo = new ImageObject();
            mo.readFromParcel(in);
            return mo;
        }

        @Override
        public ImageObject[] newArray(int size) {
            return new ImageObject[size];
        }
    };
    /**
     * Reused by applyOutputRectangle on every call; it is reset to the full output size before any
     * layout change.
     */
    private Rect outputRect = new Rect();

    /**
     * Used when restoring from a parcel.
     *
     * @see #CREATOR
     */
    protected ImageObject() {
        // Also runs first for the path-based constructor through this(), and implicitly for
        // VideoObject, so each new object starts with filters enabled and layout mode 2 until
        // changed.
        setFilterDisable(false);
        setLayoutMode(2);
        setExternalProperty(2, 0L);
        setExternalProperty(3, 0L);
    }

    /**
     * Delegates all copying to the superclass constructor; outputRect starts as a fresh empty
     * Rect.
     */
    public ImageObject(ImageObject src) {
        super(src);
    }

    /**
     * 通过指定的图片路径构建图片对象
     *
     * @param imagePath 纯粹是个图片的路径
     * @param duration  播放时长，<=0 时使用默认时长
     * @param width     设置图片宽<b>must > 0</b>
     * @param height    设置图片高<b>must > 0</b>
     */
    public ImageObject(String imagePath, int duration, int width, int height) {
        this();
        if (duration <= 0) {
            duration = DEFAULT_IMAGE_DURATION;
        }
        setWidth(width);
        setHeight(height);
        setIntrinsicDuration(duration);
        setMediaFilePath(imagePath);
        // Chooses the zoom-out animation by default; VideoObject turns this method into a no-op.
        setDefaultZoomAnimation(true);

        // Switches from the default layout mode 2 to mode 1 when the clip aspect ratio is below 1
        // or a start clip rectangle is present.
        if (getClipAspectRatio() < 1 || !getValidClipRectangleStart().isEmpty()) {
            setLayoutMode(1);
        }
    }

    public void setMediaSourceBytes(byte[] data, final int width, final int height) {
        // Null or empty data is ignored and the current source is kept. Otherwise the file path is
        // cleared and the bytes go into byte slot 0, the same slot the parcel methods write and
        // read.
        if (data != null && data.length > 0) {
            setMediaFilePath(null);
            setWidth(width);// 设置已解码出的宽高
            setHeight(height);
            native_setData(0, data);
        }
    }

    /*
     * @return the filter type recorded as the current one
     */
    private int applyFilterParams(final int filterType, FilterParams filterParams, final boolean isResetFilterType) {
        return applyFilterParams(filterType, filterParams, isResetFilterType, false);
    }

    /*
     * @return the filter type recorded as the current one
     */
    private int applyFilterParams(int filterType, FilterParams filterParams, final boolean isResetFilterType, final boolean ignoreSharpen) {
        // The type reported back to addFilterType; it differs from filterType only for a reset
        // whose type is at or above FILTER_TYPE_LOOKUP.
        int currentFilterType = filterType;
        boolean appendFilterType = true;
        // A reset first clears the whole filter array. Types below 0x100 (normal, gray, sepia,
        // cold, warm) then write only their six values with no leading type code. Types at or
        // above it, such as lookup, dark or the 0x10000 range, get a normal base pass first and
        // are then appended with their own type code.
        if (isResetFilterType) {
            native_removeArrayData(MO_ARRAY_INDEX_FILTER_PARAMS);
            if (filterType < ImageObject.FILTER_TYPE_LOOKUP) {
                appendFilterType = false;
            } else {
                // reset to the normal filter first, then layer the lookup filter on it
                applyFilterParams(ImageObject.FILTER_TYPE_NORMAL, filterParams, true, ignoreSharpen);
                currentFilterType = ImageObject.FILTER_TYPE_NORMAL;
            }
        }

        if (appendFilterType) {
            // Negative types are clamped to FILTER_TYPE_NORMAL before being stored.
            if (filterType < ImageObject.FILTER_TYPE_NORMAL) {
                filterType = ImageObject.FILTER_TYPE_NORMAL;
            }
            // 加入滤镜顺序类型
            native_setArrayData(MO_ARRAY_INDEX_FILTER_PARAMS, -1, filterType);
        }

        // A null params object gives the defaults sharpen 0, brightness 0, contrast 1, exposure 0,
        // saturation 1 and white balance 0, stored as 0, 0, 10000, 0, 10000, 0.
        if (filterParams == null) {
            filterParams = new FilterParams();
        }
        // The acv path wins over the lookup path when both are set; the byte slot it goes to
        // depends on filterType, not on which key held it.
        if (!TextUtils.isEmpty(filterParams.getFilterPath())) {
            setFilterMediaFilePath(filterType, filterParams.getFilterPath());
        }
        long[] params = filterParams.getLongValues();
        // Appends the six values in getLongValues order right after the type code, if one was
        // written.
        for (long val : params) {
            native_setArrayData(MO_ARRAY_INDEX_FILTER_PARAMS, -1, val);
        }


        // getFloatValue returns negative infinity for a missing key, so only an explicit sharpen
        // above 0 triggers the extra pass. The nested call passes ignoreSharpen true so it cannot
        // recurse again. Afterwards the caller's FilterParams is changed: sharpen becomes 0, so
        // reusing the same object adds no second sharpen pass. In a lookup reset, the base pass
        // uses it up before the outer pass runs.
        if (!ignoreSharpen && filterParams.getFloatValue(FilterParams.KEY_DEFAULT_OR_SHARPEN) > 0) {
            // sharpen is applied as a separate filter pass
            applyFilterParams(65543, filterParams, false, true);

            filterParams.put(FilterParams.KEY_DEFAULT_OR_SHARPEN, 0.f);
        }
        return currentFilterType;
    }

    public boolean isFitlerDisabled() {
        // Flag value 1L in the shared flag set; VideoObject uses 8L, 16L, 32L and 64L of the same
        // flags.
        return existsFlag(1L);
    }

    public void setFilterDisable(final boolean isDisable) {
        if (isDisable) {
            appendFlag(1L);
        } else {
            removeFlag(1L);
        }
    }

    /**
     * Replaces the current filters with the given filter type.
     *
     * @param filterType
     * @see FilterParams
     */
    public void setFilterType(final int filterType) {
        setFilterType(filterType, null);
    }

    public void setFilterType(int filterType, FilterParams filterParams) {
        // Replacing means calling addFilterType with reset true, which clears the filter array
        // before appending.
        addFilterType(filterType, filterParams, true);
    }

    /**
     * The file a filter reads: the lookup image for FILTER_TYPE_LOOKUP, else an acv curve.
     */
    public void setFilterMediaFilePath(int filterType, String path) {
        // path must not be null; it is stored as UTF-8 bytes in byte slot 202 for lookup and in
        // 201 for every other type, including dark and the 0x10000 range.
        native_setData(filterType == FILTER_TYPE_LOOKUP ? BYTES_INDEX_LOOKUP_PATH_MAX : BYTES_INDEX_ACV_PATH_MAX,
                path.getBytes(UTF8));
    }

    /**
     * A grey-level image used as alpha mask, with its grey range and the clip it applies to.
     */
    public void setGrayMediaFilePath(String path, int minGray, int maxGray, Rect clip) {
        // path must not be null; a null clip stores 0L in SLOT_GRAY_CLIP instead of a packed
        // rectangle.
        native_setData(BYTES_INDEX_GRAY_PATH, path.getBytes(UTF8));
        setPair(SLOT_GRAY_RANGE, minGray, maxGray);
        native_setData(SLOT_GRAY_CLIP, clip != null ? rectToLong(clip) : 0L);
    }

    public void setFlipType(final int flipType) {
        // Stored as a plain integer in slot 21 with no range check, so values other than the
        // FLIP_TYPE constants are kept as given.
        native_setData(21, flipType);
    }

    public int getFlipType() {
        return native_getInteger(21);
    }

    public void setDefaultZoomAnimation(final boolean isZoomout) {
        setAnimationType(isZoomout ? AnimationType.MO_ANIMATION_TYPE_ZOOM_OUT
                : AnimationType.MO_ANIMATION_TYPE_ZOOM_IN);
    }

    /**
     * 设置图片的播放时长 <b>不需要考虑图片速度</b>
     */
    @Override
    public void setIntrinsicDuration(final int ms) {
        super.setIntrinsicDuration(ms);
    }

    @Override
    public void applyOutputRectangle(final int outputWidth, final int outputHeight, final EnhanceVideoEditor editor) {
        // Starts from the full output area; layout mode 0 keeps it and skips the layout
        // setShowRectangle call, though the animation branches below still use it.
        outputRect.set(0, 0, outputWidth, outputHeight);
        boolean hasLayout = false;
        float clipRatio = getClipAspectRatio();
        final int layoutMode = getLayoutMode();
        if (layoutMode != 0) {
            hasLayout = true;
            // Nothing changes when floor1 of the clip ratio equals floor1 of the output ratio.
            if (floor1(clipRatio) != floor1((float) outputWidth / outputHeight)) {
                if (layoutMode != 2) {
                    // Mode 2 delegates to getClipDstRect; any other non-zero mode centres the
                    // clip. Example: output 1280x720 and clip ratio 0.5625 give nw = round(720 *
                    // 0.5625) = 405, which fits, so left = (1280 - 405) / 2 = 437, right = 842, at
                    // full height.
                    int nw = Math.round(outputHeight * clipRatio);
                    if (outputWidth >= nw) {
                        outputRect.left = (outputWidth - nw) / 2;
                        outputRect.right = outputRect.left + nw;
                        outputRect.top = 0;
                        outputRect.bottom = outputHeight;
                    } else {
                        // The clip is too wide for full height, so full width is used: clip ratio
                        // 2.0 on 1280x720 gives nh = 640, top = 40, bottom = 680.
                        int nh = ((int) (outputWidth / clipRatio));
                        outputRect.left = 0;
                        outputRect.right = outputWidth;
                        outputRect.top = (outputHeight - nh) / 2;
                        outputRect.bottom = outputRect.top + nh;
                    }
                } else {
                    getClipDstRect(clipRatio, outputWidth, outputHeight, outputRect);
                }
            }
        }

        if (hasLayout) {
            setShowRectangle(outputRect, null, outputWidth, outputHeight);
        }
        // Both zoom branches scale outputRect by 1.05 about the output centre; a full 1280x720
        // rect becomes (-32, -18, 1312, 738). Zoom-out passes the plain rect first and the
        // enlarged one second, zoom-in the reverse, and both calls come after the layout call
        // above.
        if (getAnimationType() == AnimationType.MO_ANIMATION_TYPE_ZOOM_OUT) {
            RectF srcRect = new RectF(outputRect);
            RectF curRect = new RectF();
            matrix.reset();
            float scale = 1.05f;
            matrix.setScale(scale, scale, outputWidth / 2.0f, outputHeight / 2.0f);
            matrix.mapRect(curRect, srcRect);
            setShowRectangle(srcRect, curRect, outputWidth, outputHeight);
        } else if (getAnimationType() == AnimationType.MO_ANIMATION_TYPE_ZOOM_IN) {
            RectF endRect = new RectF(outputRect);
            RectF startRect = new RectF();
            matrix.reset();
            float scale = 1.05f;
            matrix.setScale(scale, scale, outputWidth / 2.0f, outputHeight / 2.0f);
            matrix.mapRect(startRect, endRect);
            setShowRectangle(startRect, endRect, outputWidth, outputHeight);
        }
    }

    @Override
    public MediaObject clone() {
        return new ImageObject(this);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // The byte array at slot 0 is read after the superclass data, matching writeToParcel's
        // order; VideoObject appends its own data after it.
        super.readFromParcel(in);
        native_setData(0, in.createByteArray());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(native_getByteArray(0));
    }

    @Override
    protected int getMediaObjectType() {
        // Besides returning 0 for an image, it sets the id to hashCode() on every call.
        setId(hashCode());
        return 0;
    }

    @Override
    public void setAngle(int angle) {
        super.setAngle(angle);
        // Re-evaluates the layout mode after the angle changes; VideoObject makes ensureLayoutMode
        // a no-op.
        ensureLayoutMode();
    }

    public void addFilterType(final int filterType, FilterParams filterParams, final boolean isResetFilterType) {
        // A disabled filter turns any requested type into 0 before it is applied, and without a
        // reset the low word keeps its old value even though new passes were appended. Example:
        // slot 4 = 0x0000000200000003 reset with 0x100 yields 0x0000000200000000, since a lookup
        // reset reports the normal base type.
        final int appliedFilterType = applyFilterParams(isFitlerDisabled() ? 0 : filterType, filterParams, isResetFilterType);
        // The audio filter type VideoObject keeps in the upper 32 bits stays; on reset the low
        // word becomes the current type, otherwise it is kept.
        native_setData(4, native_getLong(4) & 0xFFFFFFFF00000000L | (isResetFilterType ? appliedFilterType : getFilterTypeBits()));
    }

    private int getFilterTypeBits() {
        // Low 32 bits of slot 4, where addFilterType records the current filter type.
        return (int) (native_getLong(4) & 0xffffffffL);
    }

    /**
     * Adds the given filter type on top of the current filters.
     *
     * @param filterType
     */
    public void addFilterType(final int filterType, final FilterParams filterParams) {
        addFilterType(filterType, filterParams, false);
    }

    /**
     * Mutable, chainable collection of filter settings: float keys become six fixed-point longs
     * scaled by 10000, and the string keys supply one filter file path.
     */
    public static class FilterParams {
        /**
         * 祛斑参数 值范围[0 ,1] ,默认0
         */
        public final static String KEY_DEFAULT_OR_SHARPEN = "sharpen_default";
        /**
         * 亮度参数 值范围[-1 ,1],默认 0
         */
        public final static String KEY_BRIGHTNESS = "brightness";
        /**
         * 对比度 值范围[0,4],默认 1
         */
        public final static String KEY_CONTRAST = "contrast";
        /**
         * 曝光 ，值范围[-10,10]，默认0
         */
        public final static String KEY_EXPOSURE = "exposure";
        /**
         * 饱和度 值范围[0,2] ,默认1
         */
        public final static String KEY_SATURATION = "saturation";
        /**
         * white blance 值范围[0,1] 默认 0
         */
        public final static String KEY_WHITEBLANCE = "whiteblance";
        /**
         * 滤镜文件的路径
         */
        public final static String KEY_PATH_ACV = "acvfitlerpath";
        public final static String KEY_PATH_LOOKUP = "lookupfilterpath";
        public final static float DEFAULT_CONTRAST_VALUE = 1.f;
        public final static float DEFAULT_EXPOSURE_VALUE = 0.f;
        public final static float DEFAULT_BRIGHTNESS_VALUE = 0.f;
        public final static float DEFAULT_SHARPEN_VALUE = 0.f;
        public final static float DEFAULT_SATURATION_VALUE = 1.f;
        public final static float DEFAULT_WHITEBLANCE_VALUE = 0.f;
        final private float valueScale = 10000.f;
        private HashMap<String, Float> floatValues = new HashMap<>();
        private HashMap<String, String> stringValues = new HashMap<>();
        /**
         * Refilled in place by each getLongValues call, so an array obtained earlier changes when
         * getLongValues runs again.
         */
        private long[] longValues = new long[6];

        public FilterParams() {

        }

        /**
         * Copies the float and string entries into this object's own maps; the long array is not
         * copied because getLongValues rebuilds it.
         */
        public FilterParams(FilterParams other) {
            this();
            this.floatValues.putAll(other.floatValues);
            this.stringValues.putAll(other.stringValues);
        }

        public FilterParams put(String key, float value) {
            this.floatValues.put(key, value);
            return this;
        }

        public FilterParams put(String key, final String value) {

            this.stringValues.put(key, value);
            return this;
        }

        /**
         * Negative infinity marks a missing key, so callers can test with a plain
         * greater-than-zero check.
         */
        private float getFloatValue(String key) {
            float value = Float.NEGATIVE_INFINITY;
            if (this.floatValues.containsKey(key)) {
                value = this.floatValues.get(key);
            }
            return value;
        }

        /**
         * Returns null when neither path key is set.
         */
        private String getFilterPath() {
            if (this.stringValues.containsKey(KEY_PATH_ACV)) {
                return this.stringValues.get(KEY_PATH_ACV);
            } else if (this.stringValues.containsKey(KEY_PATH_LOOKUP)) {
                return this.stringValues.get(KEY_PATH_LOOKUP);
            } else {
                return null;
            }
        }

        public FilterParams reset() {
            this.floatValues.clear();
            this.stringValues.clear();
            return this;
        }

        /**
         * Out-of-range values fall back to the default instead of being clamped, and the cast
         * truncates toward zero. Example: contrast 1.25 gives 12500, exposure -2.5 gives -25000,
         * and brightness 1.5, outside [-1, 1], gives 0.
         */
        private long scaledValue(String key, float defaultValue, float minValue, float maxValue, float rate) {
            float value = defaultValue;
            if (this.floatValues.containsKey(key)) {
                final float tmp = this.floatValues.get(key);
                if (tmp >= minValue && tmp <= maxValue) {
                    value = tmp;
                }
            }
            return (long) (value * rate);
        }

        private long[] getLongValues() {
            longValues[0] = scaledValue(KEY_DEFAULT_OR_SHARPEN, DEFAULT_SHARPEN_VALUE, 0.0f, 1.f, valueScale);
            longValues[1] = scaledValue(KEY_BRIGHTNESS, DEFAULT_BRIGHTNESS_VALUE, -1.0f, 1.f, valueScale);
            longValues[2] = scaledValue(KEY_CONTRAST, DEFAULT_CONTRAST_VALUE, 0.f, 4.f, valueScale);
            longValues[3] = scaledValue(KEY_EXPOSURE, DEFAULT_EXPOSURE_VALUE, -10.f, 10.f, valueScale);
            longValues[4] = scaledValue(KEY_SATURATION, DEFAULT_SATURATION_VALUE, 0.f, 2.f, valueScale);
            longValues[5] = scaledValue(KEY_WHITEBLANCE, DEFAULT_WHITEBLANCE_VALUE, 0.0f, 1.f, valueScale);
            return longValues;
        }

    }

}
