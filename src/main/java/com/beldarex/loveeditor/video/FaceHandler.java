package com.beldarex.loveeditor.video;

import android.content.Context;

/**
 * Face-beauty setup. Its engine belongs to the video engine that cannot be had, so this keeps
 * the application context for it.
 */
public class FaceHandler {
    private static Context context;

    public static void initialize(Context context) {
        FaceHandler.context = context.getApplicationContext();
    }
}
