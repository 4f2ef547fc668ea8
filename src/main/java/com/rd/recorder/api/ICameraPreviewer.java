/*
 * Declares the controls for a camera preview that runs without recording: set-up with a context,
 * config, event callback and view, start and stop, teardown, and camera controls such as facing,
 * flash, focus, zoom, color effect, exposure and beautify. The setters that return
 * ICameraPreviewer allow calls to be chained.
 */
package com.rd.recorder.api;

import android.content.Context;
import android.view.SurfaceView;

import com.rd.recorder.ICameraPreviewerCallback;
import com.rd.recorder.ICameraZoomHandler;
import com.rd.recorder.PreviewerConfig;

import java.util.List;

/**
 * A camera preview of its own, without recording.
 */
public interface ICameraPreviewer {
    void initialize(Context context, PreviewerConfig config, ICameraPreviewerCallback callback, SurfaceView view);

    void startPreview();

    void stopPreview();

    void onDestroy();

    boolean switchCamera();

    void cameraAutoFocus();

    ICameraPreviewer enableBeautify(boolean enabled);

    boolean isBeautifyEnabled();

    ICameraPreviewer setCameraZoomHandler(ICameraZoomHandler handler);

    boolean isFacingFront();

    boolean getFlashMode();

    boolean setFlashMode(boolean on);

    List<String> getSupportedColorEffects();

    ICameraPreviewer setColorEffect(String effect);

    ICameraPreviewer setColorEffect(String name1, String name2, double percent1);

    int getMinExposureCompensation();

    int getMaxExposureCompensation();

    /**
     * Returns a boolean, and the min and max getters give the range that callers can check a value
     * against first.
     */
    boolean setExposureCompensation(int value);

    int getExposureCompensation();

    ICameraPreviewer setPreviewCallBack(IRecorderPreivewCallBack listener);

    ICameraPreviewer setTextureCallBack(IRecorderTextureCallBack listener);

    ICameraPreviewer setBeautifyLevel(int level);
}
