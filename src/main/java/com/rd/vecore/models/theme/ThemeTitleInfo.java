package com.rd.vecore.models.theme;

import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.rd.xpk.editor.EnhanceVideoEditor;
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
     * Null when the image cannot be decoded. The 0..1 show rectangle is scaled to the output size
     * when the editor lays the title out.
     */
    @Override
    public MediaObject toMediaObject() {
        BitmapFactory.Options op = new BitmapFactory.Options();
        // Reads only the size; no pixels are decoded.
        op.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, op);
        // A missing or undecodable file leaves no positive size, so no title is made.
        if (op.outWidth <= 0 || op.outHeight <= 0) {
            return null;
        }
        SubtitleEffectsObject title = new SubtitleEffectsObject(path, op.outWidth, op.outHeight) {
            @Override
            public void applyOutputRectangle(int outputWidth, int outputHeight, EnhanceVideoEditor editor) {
                // For example, left 0.1 and right 0.5 at 1280 px wide give 128..640.
                if (showRect != null) {
                    RectF pixels = new RectF(showRect.left * outputWidth, showRect.top * outputHeight,
                            showRect.right * outputWidth, showRect.bottom * outputHeight);
                    setShowRectangle(pixels, pixels);
                }
                // Called after the rectangle is set, so the base method sees pixels, not 0..1
                // units.
                super.applyOutputRectangle(outputWidth, outputHeight, editor);
            }
        };
        title.setTimelineRange(beginTime, endTime);
        if (showRect != null) {
            // The rect stays in 0..1 units until applyOutputRectangle scales it.
            title.setShowRectangle(showRect, showRect);
        }
        return title;
    }
}
