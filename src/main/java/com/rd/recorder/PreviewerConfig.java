package com.rd.recorder;

/**
 * Output size and facing for an ICameraPreviewer.
 */
public class PreviewerConfig {
    /**
     * By default the output is 1280x720 with the front camera enabled.
     */
    public int outputWidth = 1280;
    public int outputHeight = 720;
    public boolean isEnableFront = true;
}
