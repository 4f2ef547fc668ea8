package com.rd.recorder.api;

/**
 * Receives the camera preview frames (NV21).
 */
public interface IRecorderPreivewCallBack {
    /**
     * NV21 holds width * height * 3 / 2 bytes. For example, 640x480 gives 460800.
     */
    void onPreviewFrame(byte[] data, int width, int height);
}
