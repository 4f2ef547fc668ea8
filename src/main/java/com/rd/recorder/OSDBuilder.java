package com.rd.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * On-screen display over the camera view: a subclass adds its overlay view in addOsd; the
 * overlay is drawn into every recorded frame through renderOsd, refreshed by the view's updater.
 */
public abstract class OSDBuilder {
    protected final Context context;
    /**
     * Only stored here; subclasses read it.
     */
    protected boolean mirror;

    public OSDBuilder(Context context) {
        this.context = context;
    }

    /**
     * Adds the overlay view to parent and returns it.
     */
    public abstract View addOsd(ViewGroup parent, boolean landscape, int rotation);

    public void removeOsd(View osdView, ViewGroup parent, Runnable updater) {
        if (osdView != null) {
            // The pending refresh is removed before the view is removed, so the updater does not
            // run on a detached view.
            osdView.removeCallbacks(updater);
            parent.removeView(osdView);
        }
    }

    /**
     * Starts the refresh loop with the updater.
     */
    public void setPreviewListener(Runnable updater) {
        // The first refresh runs at once on the caller's thread. Later refreshes are posted
        // through scheduleRefresh.
        updater.run();
    }

    public void scheduleRefresh(View osdView, Runnable updater, long delayMs) {
        // A null view posts nothing, which ends the refresh loop.
        if (osdView != null) {
            osdView.postDelayed(updater, delayMs);
        }
    }

    /**
     * Draws the overlay view into a bitmap of rect's size; null when it has no size yet.
     */
    public Bitmap renderOsd(View osdView, Rect rect, int videoWidth, int videoHeight, int rotation,
                            boolean landscape, int sampleSize, int orientation) {
        // A view that is not laid out yet, or an empty rect, gives null, so callers must handle a
        // frame with no overlay.
        if (osdView == null || osdView.getWidth() <= 0 || osdView.getHeight() <= 0
                || rect.width() <= 0 || rect.height() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This stretches the view to fill rect. A 540x960 view drawn into 1080x1920 is scaled by 2
        // on both axes.
        canvas.scale((float) rect.width() / osdView.getWidth(), (float) rect.height() / osdView.getHeight());
        osdView.draw(canvas);
        return bitmap;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /**
     * This hook and the ones below do nothing in the base class.
     */
    public void setRotation(View osdView) {
    }

    public void onOriChange(View osdView) {
    }

    public void onLayoutChanged(View osdView, boolean landscape) {
    }

    public void onRotationChanged(int rotation, View osdView) {
    }

    public void cleanUp() {
    }
}
