package com.rd.vecore.models;

import android.graphics.RectF;
import android.view.View;

/**
 * A view drawn into a PNG at the given path and shown as a watermark on export.
 */
public class WatermarkBuilder {

    private View view;
    private String path;
    private RectF showRect;

    /**
     * @param showRect where to show it, in 0..1 units of the video
     */
    public WatermarkBuilder(View view, String path, RectF showRect) {
        // Keeps the view and rect as given. Nothing is drawn or written here; path only names the
        // PNG's destination.
        this.view = view;
        this.path = path;
        this.showRect = showRect;
    }

    public View getView() {
        return view;
    }

    public String getPath() {
        return path;
    }

    public RectF getShowRect() {
        return showRect;
    }
}
