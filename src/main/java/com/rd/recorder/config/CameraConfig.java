package com.rd.recorder.config;

import com.rd.recorder.VideoConfig;

/**
 * Camera preview size, output size and facing of a previewer. As a VideoConfig its width and
 * height are the preview size, the size of the camera frames the renderer draws.
 */
public class CameraConfig extends VideoConfig {
    private int previewWidth = 640, previewHeight = 480;
    /**
     * The output size is separate from the preview size and is not part of getConfiguration.
     */
    private int outputWidth = 640, outputHeight = 480;

    /**
     * Only the preview fields change here. The inherited width and height stay as they were, and
     * getWidth and getHeight ignore them.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Overridden so that getFeatureParams and other getWidth callers see the preview size.
     */
    @Override
    public int getWidth() {
        return previewWidth;
    }

    @Override
    public int getHeight() {
        return previewHeight;
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public boolean isFront() {
        return isFrontCamera();
    }

    public void setFront(boolean front) {
        setFrontCamera(front);
    }
}
