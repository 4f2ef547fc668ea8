package com.rd.vecore.models.theme;

import android.graphics.Matrix;

/**
 * Shared state for theme parsing: one matrix that ThemeTrack resets before each use.
 */
class ThemeHelper {

    /**
     * Created lazily on first request and shared afterwards.
     */
    private static ThemeHelper instance;

    /**
     * One matrix for every caller, so it carries over the last transform unless reset.
     */
    final Matrix matrix = new Matrix();

    /**
     * Synchronized, so two first callers get the same instance.
     */
    static synchronized ThemeHelper getInstance() {
        if (instance == null) {
            instance = new ThemeHelper();
        }
        return instance;
    }
}
