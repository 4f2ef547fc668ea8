/*
 * Callback for an ICameraPreviewer: it reports the preparation result, the camera result, and each
 * preview frame with its format and size.
 */
package com.rd.recorder;

import com.rd.recorder.api.ICameraPreviewer;

/**
 * Events of an ICameraPreviewer.
 */
public interface ICameraPreviewerCallback {
    void onPrepared(ICameraPreviewer previewer, int result, String info);

    void onCamera(ICameraPreviewer previewer, int result, String info);

    void onPreviewFrame(ICameraPreviewer previewer, int format, byte[] data, int width, int height);
}
