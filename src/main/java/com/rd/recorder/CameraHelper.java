package com.rd.recorder;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Camera-1 helpers: preview size, display orientation, frame rate, exposure.
 */
class CameraHelper {

    /**
     * Sets size to the supported size nearest to it in area, preferring the same aspect ratio.
     */
    static void fitPreviewSize(Camera.Size size, List<Camera.Size> supported) {
        if (supported == null || supported.isEmpty()) {
            return;
        }
        Camera.Size best = null;
        double bestScore = Double.MAX_VALUE;
        // max(1, ...) keeps a zero height from dividing by zero.
        double ratio = (double) size.width / Math.max(1, size.height);
        for (Camera.Size s : supported) {
            double score = Math.abs((double) s.width * s.height - (double) size.width * size.height)
                    + (Math.abs((double) s.width / s.height - ratio) > 0.01 ? 1e9 : 0);
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        // size is changed in place; the caller's object carries the result.
        size.width = best.width;
        size.height = best.height;
    }

    static void adjustPreviewSize(Camera.Size size, List<Camera.Size> supported) {
        fitPreviewSize(size, supported);
    }

    /**
     * Degrees to give Camera.setDisplayOrientation for the camera and the display's rotation.
     */
    static int getCameraDisplayOrientation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = getDeviceRotation(context);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the sum is negated. Orientation 270 at rotation 90
            // gives (360 - 0) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // For the back camera, orientation 90 at rotation 90 gives 0.
        return (info.orientation - degrees + 360) % 360;
    }

    static int getDisplayOrientation(Context context, int cameraId) {
        return getCameraDisplayOrientation(context, cameraId);
    }

    /**
     * The display's rotation in degrees.
     */
    static int getDeviceRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                // ROTATION_0, and any value not listed, counts as 0.
                return 0;
        }
    }

    /**
     * Rounds a sensor angle to 0, 90, 180 or 270, keeping the last value until the angle is
     * more than 50 degrees away from it. last is -1 before the first call.
     */
    static int computeSmoothedRotation(int orientation, int last) {
        // The last value is kept while within 50 degrees, so the result does not flicker near a
        // boundary.
        if (last >= 0) {
            int dist = Math.abs(orientation - last);
            // Distance is measured the short way round, so 350 against 0 is 10, not 350.
            dist = Math.min(dist, 360 - dist);
            if (dist <= 50) {
                return last;
            }
        }
        // Rounds to the nearest multiple of 90: 44 gives 0, 46 gives 90, and 330 gives 360 % 360 =
        // 0.
        return ((orientation + 45) / 90 * 90) % 360;
    }

    /**
     * Picks the supported fps range that holds fps (in thousandths) with the smallest span.
     */
    static void setPreviewFpsRange(Camera.Parameters parameters, int fps) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        // With no ranges reported, the parameters are left as they are.
        if (ranges == null) {
            return;
        }
        int[] best = null;
        for (int[] r : ranges) {
            // Ranges are in thousandths, like fps (30 fps is 30000). The narrowest range holding
            // it wins, so [30000,30000] beats [15000,30000].
            if (r[0] <= fps && fps <= r[1] && (best == null || r[1] - r[0] < best[1] - best[0])) {
                best = r;
            }
        }
        // If no range holds fps, the parameters stay unchanged.
        if (best != null) {
            parameters.setPreviewFpsRange(best[0], best[1]);
        }
    }

    static void setPreviewFps(Camera.Parameters parameters, int fps) {
        setPreviewFpsRange(parameters, fps);
    }

    /**
     * Applies the value clamped to the camera's range; failures are ignored.
     */
    static void setExposureCompensation(Camera camera, int value) {
        try {
            Camera.Parameters p = camera.getParameters();
            // The value is clamped to the camera's range, so 5 with a range of -3..3 applies 3.
            p.setExposureCompensation(Math.max(p.getMinExposureCompensation(),
                    Math.min(p.getMaxExposureCompensation(), value)));
            // The new parameters take effect only once they are set back on the camera.
            camera.setParameters(p);
        } catch (Exception e) {
            CameraLog.writeThrowable(e);
        }
    }

    static boolean isSupported(String value, List<String> supported) {
        // A null list counts as not supported.
        return supported != null && supported.contains(value);
    }
}
