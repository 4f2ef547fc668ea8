package com.rd.recorder.api;

/**
 * Called on the GL thread with the camera texture; returns the texture to show, or the same id
 * when it drew nothing of its own.
 */
public interface IRecorderTextureCallBack {
    /**
     * A returned texture must belong to the GL context current on the calling thread.
     */
    int onDrawFrame(int textureId, float[] matrix, int flags);
}
