package com.rd.recorder;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands the faces the camera detects to a handler as message 501.
 */
class FaceDetectionListener implements Camera.FaceDetectionListener {
    private final Handler handler;

    FaceDetectionListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        // The faces are handled on the handler's thread, not on the camera's callback thread.
        handler.obtainMessage(501, faces).sendToTarget();
    }
}
