package com.rd.recorder;

/**
 * One rendered frame, handed from the renderer to its host and to the encoder.
 */
class FrameData {
    /**
     * A plain holder with no checks; any field may be left unset.
     */
    float[] transformMatrix;
    int[] textureIds;
    int[] auxBuffer;
    double intensity;
    int sharedTextureId;
    int renderFlag;
    GL2Renderer renderer;
    int textureId;
}
