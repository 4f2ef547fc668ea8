package com.rd.vecore.models.theme;

import android.graphics.BitmapFactory;

import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;

/**
 * A title image of a theme, shown over the video for its span. Kind 0 titles are drawn on top.
 */
class ThemeTitleInfo extends ThemeImageVideo {
    int kind;

    public int getKind() {
        return kind;
    }

    /**
     * Null when the image cannot be decoded.
     */
    @Override
    public MediaObject toMediaObject() {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, op);
        if (op.outWidth <= 0 || op.outHeight <= 0) {
            return null;
        }
        SubtitleEffectsObject title = new SubtitleEffectsObject(path, op.outWidth, op.outHeight);
        title.setTimelineRange(beginTime, endTime);
        if (showRect != null) {
            title.setShowRectangle(showRect, showRect);
        }
        return title;
    }
}
