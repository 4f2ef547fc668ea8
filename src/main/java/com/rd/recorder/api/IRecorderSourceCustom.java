package com.rd.recorder.api;

import android.opengl.EGLContext;

/**
 * A recorder fed by the caller instead of the camera.
 */
public interface IRecorderSourceCustom {
    /**
     * The shared texture that queueFrame encodes lives in eglContext. Timestamps are in
     * milliseconds.
     */
    boolean initTransmit(EGLContext eglContext);

    void setVideoSize(int width, int height);

    /**
     * Queues one frame of the shared texture for encoding.
     */
    void queueFrame(long timestampMs);

    int encodeAudioBytes(byte[] pcm);

    boolean startMonitoring();

    boolean stopMonitoring();

    void flushRecord();
}
