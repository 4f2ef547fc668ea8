package com.beldarex.loveeditor.video;

import android.content.Context;

/**
 * Face-beauty setup. Its engine belongs to the video engine that cannot be had, so there is
 * nothing to set up.
 */
public class FaceHandler {

    /**
     * Does nothing, so calling it at any time has no effect.
     */
    public static void initialize(Context context) {
    }
}
