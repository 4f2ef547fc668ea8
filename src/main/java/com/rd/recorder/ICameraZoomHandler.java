package com.rd.recorder;

import android.hardware.Camera;

/**
 * Zoom handling supplied by the caller.
 */
public interface ICameraZoomHandler {
    /**
     * RecorderManager keeps the handler and hands it to each new camera view.
     */
    void setMainCamera(Camera camera);

    void initializeZoom();

    int getZoomValue();

    void setZoomState(int state);
}
