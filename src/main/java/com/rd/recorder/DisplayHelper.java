package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;

/**
 * Maps detected faces from camera coordinates (-1000..1000) onto the preview and draws them.
 */
class DisplayHelper {
    /**
     * One mapping shared by all callers. Every method is synchronized, so a draw never sees a
     * half-built matrix.
     */
    private static final Matrix matrix = new Matrix();
    private static int width, height;
    private static boolean rotationLocked = true;

    static synchronized void reset() {
        matrix.reset();
        width = height = 0;
    }

    /**
     * The steps are order dependent: mirror, then rotate, then scale, then translate. For a back
     * camera, rotation 0 and a 1080x1920 view, the camera point (1000, 1000) lands on (1080,
     * 1920).
     */
    static synchronized void updateLayout(Context context, int cameraId, int rotation, int w, int h) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        matrix.reset();
        // front cameras are mirrored
        matrix.setScale(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
        matrix.postRotate(rotation);
        // 2000 is the span of -1000..1000. With w = 1080, x = -1000 scales to -540, and the
        // translate below moves that to 0.
        matrix.postScale(w / 2000f, h / 2000f);
        matrix.postTranslate(w / 2f, h / 2f);
        width = w;
        height = h;
    }

    /**
     * A transparent preview-sized bitmap with a box per face; null when there is nothing to
     * draw or the device is turning (rotation not locked).
     */
    static synchronized Bitmap drawFaces(Camera.Face[] faces) {
        // width and height stay 0 after reset() until updateLayout runs. This also keeps
        // createBitmap from getting a zero size.
        if (faces == null || faces.length == 0 || width <= 0 || height <= 0 || !rotationLocked) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        RectF rect = new RectF();
        for (Camera.Face face : faces) {
            // After rotation, mapRect gives the bounding box of the turned rectangle.
            rect.set(face.rect);
            matrix.mapRect(rect);
            canvas.drawRect(rect, paint);
        }
        return bitmap;
    }

    static synchronized void setRotationLocked(boolean locked) {
        rotationLocked = locked;
    }
}
