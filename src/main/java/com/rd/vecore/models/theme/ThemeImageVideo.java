package com.rd.vecore.models.theme;

import android.graphics.RectF;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;

/**
 * An image or video layer of a theme: an absolute file path, a timeline span in ms and a show
 * rectangle in 0..1 units (null for the whole frame).
 */
class ThemeImageVideo {
    String path;
    int beginTime;
    int endTime;
    RectF showRect;
    boolean topmost;

    public boolean isTopmost() {
        return topmost;
    }

    /**
     * Null when the file is neither an image nor a video.
     */
    public MediaObject toMediaObject() {
        // Only an ImageObject is returned; any other media object is released below.
        MediaObject mo = EnhanceVideoEditor.createMediaObject(null, path);
        if (mo instanceof ImageObject) {
            // Times are in ms, as read by ThemeManager.
            mo.setTimelineRange(beginTime, endTime);
            if (showRect != null) {
                ((ImageObject) mo).setShowRectangle(showRect, showRect);
            }
            return mo;
        }
        // Recycled here because it is not returned.
        if (mo != null) {
            mo.recycle();
        }
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [path=" + path + ", begintime=" + beginTime
                + ", endtime=" + endTime + ", rect=" + showRect + "]";
    }
}
