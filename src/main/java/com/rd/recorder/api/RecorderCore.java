/*
 * Exposes the recorder as static methods, and nearly every call forwards unchanged to the object
 * returned by RecorderManager.getInstance(), so state such as the camera, recording status,
 * effects and OSD is held there, not here. A few methods check or convert input first: the
 * three-argument setColorEffect turns its string ids into integers, startRecord validates the
 * background audio path and factor, setAudioFilter drops null, and setAudioNsLevel enforces the
 * range 0 to getAudioNsMaxLevel(). The integer constants name filter ids, the first custom ACV
 * filter id and two source type values.
 */
package com.rd.recorder.api;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RelativeLayout;

import com.rd.recorder.ICameraZoomHandler;
import com.rd.recorder.OSDBuilder;
import com.rd.recorder.RecorderManager;

import java.util.ArrayList;
import java.util.List;

final public class RecorderCore {
    /**
     * The plain filter ids run from 0 to 4, and the beautify id is kept apart at 0x10002.
     */
    public static final int BASE_FILTER_ID_NORMAL = 0;
    public static final int BASE_FILTER_ID_GRAY = 1;
    public static final int BASE_FILTER_ID_SEPIA = 2;
    public static final int BASE_FILTER_ID_COLD = 3;
    public static final int BASE_FILTER_ID_WARM = 4;
    public static final int BASE_FILTER_ID_BEAUTIFY = 0x10002;
    public static final int CUSTOM_ACV_FILTER_ID_START = 111;
    public final static int RECORDER_SOURCE_TYPE_CAMERA = 0;
    public final static int RECORDER_SOURCE_TYPE_CUSTOM = 2;

    /**
     * Passes the four arguments to the manager's initilize without checking them and returns its
     * result unchanged.
     */
    public static boolean initialize(Context mContext, String mAppId, String mAppSecret, String customId) {
        return RecorderManager.getInstance().initilize(mContext, mAppId, mAppSecret, customId);
    }

    public static void setDebugable(boolean logPrint) {
        RecorderManager.getInstance().setDebugable(logPrint);
    }

    /**
     * Hands the config object over as is; this method makes no copy.
     */
    public static void setEncoderConfig(RecorderConfig mConfig) {
        RecorderManager.getInstance().setEncoderConfig(mConfig);
    }

    public static void onPrepare(RelativeLayout mPlayer, IRecorderCallBack mBackLisenter) {
        RecorderManager.getInstance().onPrepare(mPlayer, mBackLisenter);
    }

    public static void recycleCameraView() {
        RecorderManager.getInstance().recycleCameraView();
    }

    /**
     * @return boolean 默认为前置，true为前置，false为后置
     */
    public static boolean switchCamera() {
        return RecorderManager.getInstance().switchCamera();
    }

    public static void cameraAutoFocus() {
        RecorderManager.getInstance().cameraAutoFocus();
    }

    /**
     * @param fb true=打开美颜  false=关掉美颜
     */
    public static void enableBeautify(boolean fb) {
        RecorderManager.getInstance().enableBeautify(fb);
    }

    public static boolean isBeautifyEnabled() {
        return RecorderManager.getInstance().isBeautifyEnabled();
    }

    public static boolean isSupportBeautify() {
        return RecorderManager.getInstance().isSupportBeautify();
    }

    public static void setCameraZoomHandler(ICameraZoomHandler l) {
        RecorderManager.getInstance().setCameraZoomHandler(l);
    }

    /**
     * @return true=前置  false=后置
     */
    public static boolean isFaceFront() {
        return RecorderManager.getInstance().isFaceFront();
    }

    /**
     * @return true 打开闪光灯  false关闭闪光灯
     */
    public static boolean getFlashMode() {
        return RecorderManager.getInstance().getFlashMode();
    }

    /**
     * @param fb true=打开闪光灯   false=关闭闪光灯
     */
    public static boolean setFlashMode(boolean fb) {
        return RecorderManager.getInstance().setFlashMode(fb);
    }

    public static List<String> getSupportedColorEffects() {
        return RecorderManager.getInstance().getSupportedColorEffects();
    }

    public static void setColorEffect(String mId) {
        RecorderManager.getInstance().setColorEffect(mId);
    }

    /**
     * Each string is parsed with Integer.parseInt, and any failure, including null or "abc",
     * leaves that id at 0; for example, ("12", "x", 0.5) sends 12, 0, 0.5. ext2 is passed without
     * checks.
     */
    public static void setColorEffect(String mId, String ext1, double ext2) {
        int id1 = 0;
        try {
            id1 = Integer.parseInt(mId);
        } catch (Exception ex) {
        }

        int id2 = 0;
        try {
            id2 = Integer.parseInt(ext1);
        } catch (Exception ex) {
        }
        RecorderManager.getInstance().setColorEffect(id1, id2, ext2);
    }

    public static String registerColorEffect(Context mContext, String mUrl) {
        return RecorderManager.getInstance().registerColorEffect(mContext, mUrl);
    }

    public static boolean unregisterColorEffect(String id) {
        return RecorderManager.getInstance().unregisterColorEffect(id);
    }

    public static boolean unregisterAllColorEffect() {
        return RecorderManager.getInstance().unregisterAllColorEffect();
    }

    /**
     * @param fb true 静音 false扬声器
     */
    public static void setMute(boolean fb) {
        RecorderManager.getInstance().setMute(fb);
    }

    /**
     * @return true 静音状态   false非静音状态
     */
    public static boolean isMute() {
        return RecorderManager.getInstance().isMute();
    }

    /**
     * 判断是否正在录制
     */
    public static boolean isRecording() {
        return RecorderManager.getInstance().isRecording();
    }

    /**
     * 是否准备就绪(后台合成视频准备就绪)
     *
     * @return true就绪 false未就绪
     */
    public static boolean isPreparing() {
        return RecorderManager.getInstance().isPreparing();
    }

    public static boolean isPausing() {
        return RecorderManager.getInstance().isPausing();
    }

    public static boolean startRecord(String mOutputPath) {
        // Uses an empty audio path with factor 1f, the combination that passes both checks in the
        // full overload when there is no background audio.
        return startRecord(mOutputPath, "", 1f);
    }

    /**
     * @param mOutputPath 输出视频路径
     * @param audioPath   背景音乐路径
     * @param factor      背景音乐因子
     */
    public static boolean startRecord(String mOutputPath, String audioPath, double factor) {
        // Returns false without contacting the manager when a factor other than 1 comes with an
        // empty or null path, or when a non-empty path does not end in "mp4" or "m4a". For
        // example, ("out.mp4", "bg.mp3", 1) fails, and so does ("out.mp4", "", 0.5).
        final String TAG = "RecorderCore";
        boolean isEmpty = TextUtils.isEmpty(audioPath);
        // factor is compared exactly, so 1.0 passes while 0.9999 counts as a real factor and needs
        // a path.
        if (factor != 1 && isEmpty) {
            Log.e(TAG, "Audio path is empty.");
            return false;
        }
        // The suffix test is case-sensitive and has no dot, so "BG.M4A" fails while a name ending
        // in "xmp4" passes.
        if (!isEmpty && !(audioPath.endsWith("mp4") || audioPath.endsWith("m4a"))) {
            Log.e(TAG, "Audio format not support.");
            return false;
        }
        // Once the checks pass, the call is forwarded with two null arguments and true is
        // returned, whatever the manager then does with the request.
        RecorderManager.getInstance().startRecord(mOutputPath, null, null, audioPath, factor);
        return true;
    }

    public static void stopRecord() {
        RecorderManager.getInstance().stopRecord();
    }

    /**
     * @return 当前时间 (单位 毫秒)
     */
    public static int onPauseRecord() {

        // Forwards to onPauseLocal and returns the int it gives.
        return RecorderManager.getInstance().onPauseLocal();
    }

    public static int onContinueRecord() {
        // Forwards to onContinueLocal and returns the int it gives.
        return RecorderManager.getInstance().onContinueLocal();
    }


    public static void unRegisterReceiver() {
        RecorderManager.getInstance().unRegisterReceiver();
    }

    @Deprecated
    public static void onExit(Context mContext) {
        // Ignores mContext and simply runs onDestory.
        RecorderCore.onDestory();
    }

    public static void onDestory() {
        RecorderManager.getInstance().onDestroy();
    }

    /**
     * 关闭方向感应
     */
    public static void UnnableOrientation() {
        // Passes false to enableOrientation; no method in this class passes true.
        RecorderManager.getInstance().enableOrientation(false);
    }

    public static void setOrientation(int orientation) {
        RecorderManager.getInstance().setOrientation(orientation);
    }

    public static void setPreviewCallBack(IRecorderPreivewCallBack callBack) {
        RecorderManager.getInstance().setPreviewCallBack(callBack);
    }

    public static void setTextureCallBack(IRecorderTextureCallBack callBack) {
        RecorderManager.getInstance().setTextureCallBack(callBack);
    }

    /**
     * 开启FaceU
     *
     * @param enableFaceU 是否开启
     */
    public static void enableFaceU(boolean enableFaceU) {
        // Forwards to the manager's enableFaceUnity.
        RecorderManager.getInstance().enableFaceUnity(enableFaceU);
    }

    public static boolean isSupportFaceU() {
        return RecorderManager.getInstance().isSupportFaceUnity();
    }

    /**
     * 截图
     *
     * @param screenShotOk true 成功，false 失败 必须
     * @param path          路径 必须
     * @param width         图片宽度 等于<=0系统截屏
     * @param height        图片高度 等于<=0系统截屏
     * @param recycy        截屏是否回收
     */
    public static void screenshot(boolean screenShotOk, final String path, int width, int height, int recycy) {
        // All five arguments reach the manager unchanged, including width and height values of
        // zero or below.
        RecorderManager.getInstance().screenshot(screenShotOk, path, width, height, recycy);
    }


    /**
     * 注册OSD构建类
     */
    public static void registerOSDBuilder(Class<?> mClass) {
        RecorderManager.getInstance().registerOSDBuilder(mClass);
    }

    /**
     * 注册自定义osd
     */
    public static void registerOSD(OSDBuilder builder) {
        RecorderManager.getInstance().registerOSD(builder);
    }


    /**
     * osd是否激活
     */
    public static boolean isOsded() {
        return RecorderManager.getInstance().isOsded();
    }

    /**
     * osd是否注册
     */
    public static boolean isRegistedOsd() {
        return RecorderManager.getInstance().isRegistedOsd();
    }

    /**
     * 加密视频
     *
     * @param pathSrc 原视频
     */
    public static int apiRDVideoEncypt(String pathSrc) {
        return RecorderManager.getInstance().apiRDVideoEncypt(pathSrc);
    }

    /**
     * 检测视频是否被加密
     */
    public static int apiIsRDEncyptVideo(String mSrc) {
        return RecorderManager.getInstance().apiIsRDEncyptVideo(mSrc);
    }

    /**
     * 开启或关闭混音
     */
    public static void enableMixAudio(boolean enable) {
        RecorderManager.getInstance().enableMixAudio(enable);
    }

    /**
     * 是否开启了混音
     */
    public static boolean isEnableMixAudio() {
        return RecorderManager.getInstance().isEnableMixAudio();
    }

    /**
     * 设置混音因子
     */
    public static void setMixFactor(int factor) {
        // The factor is forwarded as given, with no range check here.
        RecorderManager.getInstance().setMixFactor(factor);
    }

    /**
     * 获取混音因子
     */
    public static int getMixFactor() {
        return RecorderManager.getInstance().getMixFactor();

    }

    public static void setCameraTarget(RectF mAddZoomTarget) {
        RecorderManager.getInstance().setCameraTarget(mAddZoomTarget);
    }

    /**
     * Forwards to the manager's setCameraTargetOffset.
     */
    public static void setCameraTargetOff(float addOff) {
        RecorderManager.getInstance().setCameraTargetOffset(addOff);
    }

    public static int getMinExposureCompensation() {
        return RecorderManager.getInstance().getMinExposureCompensation();
    }

    public static int getMaxExposureCompensation() {
        return RecorderManager.getInstance().getMaxExposureCompensation();
    }

    public static boolean setExposureCompensation(int comp) {
        // No range check is done here; getMinExposureCompensation and getMaxExposureCompensation
        // report the limits, and the boolean result comes from the manager.
        return RecorderManager.getInstance().setExposureCompensation(comp);
    }

    public static int getExposureCompensation() {
        return RecorderManager.getInstance().getExposureCompensation();
    }

    public static boolean setShowList(ArrayList<RectF> mCamerAdjust) {
        return RecorderManager.getInstance().setShowList(mCamerAdjust);
    }

    public static boolean enableMixEncode(boolean encode) {
        return RecorderManager.getInstance().enableMixEncode(encode);
    }

    public static IRecorderSourceCustom setCustomSourceAndPrepare(Context mContext) {
        return RecorderManager.getInstance().setCustomSourceAndPrepare(mContext);
    }

    static public ICameraPreviewer createCameraPreviewer() {
        return RecorderManager.getInstance().createCameraPreviewer();
    }


    public static void setAudioFilter(AudioFilter audioFilter) {
        // A null filter is ignored, so passing null cannot clear a filter set earlier.
        if (null != audioFilter) {
            RecorderManager.getInstance().setAudioFilter(audioFilter);
        }
    }

    /**
     * 设置降噪等级
     */
    public static boolean setAudioNsLevel(final int level) {
        // Levels outside 0 to getAudioNsMaxLevel() inclusive return false without reaching the
        // manager; for example, 2 is forwarded, while 4 or -1 is not.
        if (level >= 0 && level <= RecorderCore.getAudioNsMaxLevel()) {
            return RecorderManager.getInstance().setAudioNsLevel(level);
        } else {
            return false;
        }
    }

    /**
     * 获得支持的最大降噪等级
     */
    public static int getAudioNsMaxLevel() {
        // Fixed at 3, and setAudioNsLevel uses it as its upper bound.
        return 3;
    }
}
