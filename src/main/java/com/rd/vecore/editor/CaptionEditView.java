/*
 * Keeps a caption's text style, placement and frame image, and turns each change into a new box
 * size and a redraw. The constructor and setFrameInfo copy the caption and padding rects and pick
 * the frame image, then relayout rebuilds the shared paint from font, style and scale and sizes
 * the box around the centre point. onDraw reuses that paint and the box size to stretch the frame
 * over the box and lay the text inside the padding. setSaveState picks which layer onDraw paints;
 * left null, both are painted.
 */
package com.rd.vecore.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.rd.vecore.RdVECore;
import com.rd.vecore.models.caption.CaptionObject;
import com.rd.vecore.models.caption.FrameInfo;
import com.rd.vecore.models.caption.TimeArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * On-screen caption editor: the caption's frame image with its text laid out on top, placed by
 * centre, scale and rotation in its parent. It lays itself out, so an editor that is never
 * attached still has bounds, and saveToFile renders the frame or the text alone into a PNG.
 */
public class CaptionEditView extends View {

    /**
     * STATE_SAVE_BG makes onDraw paint only the frame image and STATE_SAVE_TEXT only the text.
     */
    public enum SaveState {
        STATE_SAVE_BG, STATE_SAVE_TEXT
    }

    /**
     * updatePaint sets typeface, size and shadow here, while onDraw overwrites style, stroke width
     * and colour on every pass, so colour is never set in updatePaint.
     */
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private String text;
    private int textColor;
    /**
     * Both alphas are applied only at draw time: textAlpha replaces the alpha byte of textColor,
     * and strokeAlpha is the alpha of the black outline.
     */
    private int textAlpha;
    private int strokeAlpha;
    /**
     * Unscaled; onDraw multiplies it by scale, and a width of 0 or less draws no outline.
     */
    private float strokeWidth;
    private int shadowColor;
    private boolean shadow;
    private boolean bold;
    private boolean italic;
    private String fontPath;
    private int fontSize;
    private Layout.Alignment alignment;
    /**
     * Position of the box centre in the parent; the box is centred on it, and offsetCenter moves
     * this private copy in place.
     */
    private Point center;
    private float scale = 1f;
    private float rotate;
    private SparseArray<FrameInfo> frameInfos;
    private String framePath;
    private int currentFrame;
    /**
     * Only its width and height are read, as the unscaled box size; an empty rect makes relayout
     * size the box from the text.
     */
    private Rect pixelRect;
    /**
     * Unscaled insets between the box edges and the text, multiplied by scale wherever they are
     * used.
     */
    private Rect textPadding;
    private SaveState saveState;
    private Bitmap frameBitmap;

    public CaptionEditView(Context context, float rotate, String text, int textColor,
                           String fontPath, float scale, Point parentSize, Point center,
                           int fontSize, int shadowColor, String framePath, int frameId,
                           RectF paddingRect, boolean stretch, boolean reversed,
                           SparseArray<FrameInfo> frameInfos, ArrayList<TimeArray> timeArrays,
                           CaptionObject.CaptionType captionType, PointF centerF,
                           Rect paddingPixels, int paddingHeight, Rect textPadding,
                           int currentFrame, Layout.Alignment alignment, Rect pixelRect,
                           int textAlpha, int strokeAlpha, float strokeWidth, boolean bold,
                           boolean italic, boolean shadow) {
        super(context);
        this.rotate = rotate;
        this.text = text;
        this.textColor = textColor;
        this.fontPath = fontPath;
        this.scale = scale;
        this.center = new Point(center);
        this.fontSize = fontSize;
        this.shadowColor = shadowColor;
        this.framePath = framePath;
        this.alignment = alignment;
        this.textAlpha = textAlpha;
        this.strokeAlpha = strokeAlpha;
        this.strokeWidth = strokeWidth;
        this.bold = bold;
        this.italic = italic;
        this.shadow = shadow;
        // Runs after every style field is set, because setFrameInfo ends in relayout, which reads
        // them through updatePaint.
        setFrameInfo(frameId, paddingRect, frameInfos, timeArrays, stretch, reversed, centerF,
                paddingPixels, paddingHeight, textPadding, currentFrame, pixelRect);
    }

    public void setFrameInfo(int frameId, RectF paddingRect, SparseArray<FrameInfo> frameInfos,
                             ArrayList<TimeArray> timeArrays, boolean stretch, boolean reversed,
                             PointF centerF, Rect paddingPixels, int paddingHeight,
                             Rect textPadding, int currentFrame, Rect pixelRect) {
        this.frameInfos = frameInfos;
        // Null rects become empty ones so relayout and onDraw can read their sides without checks.
        this.textPadding = textPadding != null ? new Rect(textPadding) : new Rect();
        this.currentFrame = currentFrame;
        this.pixelRect = pixelRect != null ? new Rect(pixelRect) : new Rect();
        // Loading first means the invalidate at the end of relayout already draws the new image.
        loadFrame();
        relayout();
    }

    /**
     * The image of the current frame, else of framePath.
     */
    private void loadFrame() {
        String path = framePath;
        // An entry for currentFrame overrides framePath; with no entry, framePath is used.
        if (frameInfos != null && frameInfos.get(currentFrame) != null) {
            path = frameInfos.get(currentFrame).path;
        }
        // A missing or undecodable file leaves frameBitmap null, and onDraw then paints the text
        // alone.
        frameBitmap = path != null && new File(path).exists() ? BitmapFactory.decodeFile(path)
                : null;
    }

    private void updatePaint() {
        // RdVECore keeps each font file's typeface once loaded; relayout runs on every move.
        Typeface face = RdVECore.getTTFace(fontPath);
        if (face == null) {
            face = Typeface.DEFAULT;
        }
        int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        textPaint.setTypeface(Typeface.create(face, style));
        textPaint.setFakeBoldText(bold);
        textPaint.setTextSkewX(italic ? -0.25f : 0);
        // The text grows with the box, e.g. fontSize 20 at scale 1.5 gives 30 px; the floor of 1
        // keeps a zero or negative scale valid.
        textPaint.setTextSize(Math.max(1, fontSize * scale));
        if (shadow) {
            // Blur and offset follow the scale: at scale 2 the shadow sits 4 px right and down
            // with a 4 px blur.
            textPaint.setShadowLayer(2 * scale, 2 * scale, 2 * scale, shadowColor);
        } else {
            textPaint.clearShadowLayer();
        }
    }

    private StaticLayout makeLayout(int width) {
        // Null text lays out as empty, the width is kept at least 1 for StaticLayout, and a null
        // alignment centres the lines.
        return new StaticLayout(text != null ? text : "", textPaint, Math.max(1, width),
                alignment != null ? alignment : Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
    }

    /**
     * Box size: the caption rect, or the text's own size when the rect is empty, times the scale;
     * centred on the centre point.
     */
    private void relayout() {
        updatePaint();
        // Scaled caption rect, truncated: 200x80 at scale 1.5 gives 300x120.
        int w = (int) (pixelRect.width() * scale);
        int h = (int) (pixelRect.height() * scale);
        if (w <= 0 || h <= 0) {
            // The text's unbroken width, rounded up, keeps each line whole; with a 96.3 px line
            // and 10 px side padding at scale 2, w is 97 + 40 = 137.
            StaticLayout layout = makeLayout((int) Math.ceil(
                    StaticLayout.getDesiredWidth(text != null ? text : "", textPaint)));
            w = layout.getWidth() + (int) ((textPadding.left + textPadding.right) * scale);
            h = layout.getHeight() + (int) ((textPadding.top + textPadding.bottom) * scale);
        }
        w = Math.max(1, w);
        h = Math.max(1, h);
        // With w 137 and centre x 300, left is 232 and right 369, so an odd size puts the box half
        // a pixel right of the centre.
        int left = center.x - w / 2;
        int top = center.y - h / 2;
        // onMeasure reads these params, so they must exist before any measure pass; a FrameLayout
        // parent places the box by these margins.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = left;
        lp.topMargin = top;
        setLayoutParams(lp);
        // The view rotates about its default pivot, the box centre, which is the same point
        // getListPoint rotates about.
        setRotation(rotate);
        layout(left, top, left + w, top + h);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored; the size is always the one relayout stored in the layout
        // params.
        setMeasuredDimension(getLayoutParams().width, getLayoutParams().height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        if (saveState != SaveState.STATE_SAVE_TEXT && frameBitmap != null) {
            // The frame is stretched over the whole box without keeping its aspect ratio.
            canvas.drawBitmap(frameBitmap, null, new Rect(0, 0, w, h), bitmapPaint);
        }
        if (saveState != SaveState.STATE_SAVE_BG) {
            int pl = (int) (textPadding.left * scale);
            int pt = (int) (textPadding.top * scale);
            // Lines wrap to the box width minus the scaled left and right padding.
            StaticLayout layout = makeLayout(w - pl - (int) (textPadding.right * scale));
            canvas.save();
            // Centres the text in the padded height: h 120, padding 10 top and bottom, text 60
            // gives an offset of 10 + 20 = 30; text taller than the space starts at the top
            // padding.
            canvas.translate(pl, pt + Math.max(0, (h - pt - (int) (textPadding.bottom * scale)
                    - layout.getHeight()) / 2));
            // The outline is drawn first so the fill covers its inner half and only the outer edge
            // shows.
            if (strokeWidth > 0) {
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(strokeWidth * scale);
                textPaint.setColor(Color.argb(strokeAlpha, 0, 0, 0));
                layout.draw(canvas);
            }
            textPaint.setStyle(Paint.Style.FILL);
            // Keeps the RGB of textColor and replaces its alpha: 0xFF3366CC with textAlpha 128
            // gives 0x803366CC.
            textPaint.setColor((textColor & 0xffffff) | (textAlpha << 24));
            layout.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * The state stays in force for later on-screen draws too, until set again.
     */
    public void setSaveState(SaveState state) {
        this.saveState = state;
    }

    /**
     * Renders the box (unrotated) as a PNG.
     */
    public void saveToFile(String path) {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // Errors opening the file are only logged; the bitmap is recycled in every case.
        draw(new Canvas(bitmap));
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            bitmap.recycle();
        }
    }

    /**
     * The box's four corners in the parent, rotated about the centre: top-left, top-right,
     * bottom-right, bottom-left.
     */
    public List<PointF> getListPoint() {
        // Layout bounds ignore setRotation, so these are the unrotated corners; at 90 degrees, a
        // 100x40 box centred at (200, 100) maps its top-left (150, 80) to (220, 50).
        float[] pts = {getLeft(), getTop(), getRight(), getTop(), getRight(), getBottom(),
                getLeft(), getBottom()};
        Matrix m = new Matrix();
        m.setRotate(rotate, center.x, center.y);
        m.mapPoints(pts);
        List<PointF> list = new ArrayList<PointF>();
        for (int i = 0; i < pts.length; i += 2) {
            list.add(new PointF(pts[i], pts[i + 1]));
        }
        return list;
    }

    /**
     * Afterwards onDraw paints text only, until setFrameInfo loads an image again.
     */
    public void recycle() {
        if (frameBitmap != null) {
            frameBitmap.recycle();
            frameBitmap = null;
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        // New text can change the box size when the caption rect is empty, so the box is laid out
        // again.
        relayout();
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
        // Alignment is read only when onDraw builds its layout, so a redraw is enough.
        invalidate();
    }

    public void setTextColor(int color) {
        this.textColor = color;
        invalidate();
    }

    public float getScale() {
        return scale;
    }

    /**
     * No bounds are applied; a zero or negative scale still yields a 1x1 box and 1 px text.
     */
    public void setScale(float scale) {
        this.scale = scale;
        relayout();
    }

    public void offsetScale(float offset) {
        setScale(scale + offset);
    }

    public void setCenterPoint(Point center) {
        this.center = new Point(center);
        relayout();
    }

    public void offsetCenter(int dx, int dy) {
        center.offset(dx, dy);
        relayout();
    }

    /**
     * The box size does not depend on the angle, so only the view rotation and the angle
     * getListPoint uses are updated.
     */
    public void setRotateAngle(float rotate) {
        this.rotate = rotate;
        setRotation(rotate);
    }

    public int getCurrentFrame() {
        return currentFrame;
    }

    public String getFontPath() {
        return fontPath;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
        relayout();
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
        // Shadow, bold, italic, font and shadow colour are paint settings made in updatePaint, so
        // these setters go through relayout.
        relayout();
    }

    public void setBold(boolean bold) {
        this.bold = bold;
        relayout();
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
        relayout();
    }

    public void setShadowColor(int color) {
        this.shadowColor = color;
        relayout();
    }

    public void setTextColorAlpha(int alpha) {
        this.textAlpha = alpha;
        // Alpha, stroke alpha and stroke width are read only in onDraw, so a redraw is enough.
        invalidate();
    }

    public void setTextStrokeAlpha(int alpha) {
        this.strokeAlpha = alpha;
        invalidate();
    }

    public void setTextStrokeWidth(float width) {
        this.strokeWidth = width;
        invalidate();
    }
}
