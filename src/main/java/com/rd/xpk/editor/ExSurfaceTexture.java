/*
 * Wraps a SurfaceTexture for native code: the constructor registers a weak reference with the
 * native side, which calls postEventFromNative to get an output Surface (what 2), wait for and
 * latch the next frame (what 1), or release (what 3). onFrameAvailable sets a flag under frameLock
 * and wakes waiters; awaitFrameAndUpdate consumes that flag, updates the texture image and pushes
 * its transform matrix to native code.
 */
package com.rd.xpk.editor;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;

import com.rd.xpk.editor.utils.EditorLog;

import java.lang.ref.WeakReference;

public final class ExSurfaceTexture implements SurfaceTexture.OnFrameAvailableListener {

    public static final String TAG = "ExSurfaceTexture";

    private long m_lNativeContext;
    private SurfaceTexture surfaceTexture;
    private float[] transformMatrix;
    private boolean frameAvailable;
    private final Object frameLock;

    /**
     * Native setup runs before the texture exists; the matrix holds 1.0 in every cell until the
     * first frame, and the buffer defaults to 640x360 on API 15 and later.
     */
    public ExSurfaceTexture(int textureName) {
        frameLock = new Object();
        initNative();
        this.transformMatrix = new float[16];
        for (int i = 0; i < this.transformMatrix.length; i++) {
            this.transformMatrix[i] = 1.0f;
        }
        this.surfaceTexture = new SurfaceTexture(textureName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            this.surfaceTexture.setDefaultBufferSize(640, 360);
        }
        this.surfaceTexture.setOnFrameAvailableListener(this);
    }

    private Surface createSurface() {
        return new Surface(this.surfaceTexture);
    }

    /**
     * Waits at most once: with timeoutMS 0 or less it returns false unless a frame is already
     * pending, and a timeout or interrupt also gives false; updateTexImage runs outside the lock
     * and must be on the thread owning the GL context.
     */
    private boolean awaitFrameAndUpdate(int timeoutMS) {
        synchronized (this.frameLock) {
            while (!this.frameAvailable) {
                try {
                    if (timeoutMS > 0) {
                        this.frameLock.wait(timeoutMS);
                    }
                    if (!this.frameAvailable) {
                        return false;
                    }
                } catch (InterruptedException e) {
                    EditorLog.d("HWCodec", "updateTexImage called," + e.toString());
                    return false;
                }
            }
            this.frameAvailable = false;
        }
        this.surfaceTexture.updateTexImage();
        this.surfaceTexture.getTransformMatrix(this.transformMatrix);
        native_setTransformMatrix(this.transformMatrix);
        return true;
    }

    /**
     * Returns null once the texture has been collected; for a frame request, Boolean true on
     * success and null on timeout.
     */
    private static Object postEventFromNative(Object textureReference, int what, int arg1, int arg2, Object obj) {
        ExSurfaceTexture texture = (ExSurfaceTexture) ((WeakReference) textureReference).get();
        if (texture == null) {
            return null;
        }
        if (what == 1) {
            return texture.awaitFrameAndUpdate(arg1) ? Boolean.valueOf(true) : null;
        } else if (what == 2) {
            return texture.createSurface();
        } else {
            if (what == 3) {
                texture.release();
            }
            return null;
        }
    }

    private void initNative() {
        native_setup(new WeakReference(this));
    }

    private native void native_setTransformMatrix(float[] matrix);

    static final native void native_init();

    private final native void native_setup(Object weakThis);

    private final native void native_finalize();

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (this.frameLock) {
            // A frame not yet consumed by awaitFrameAndUpdate gets a warning, since this signal
            // replaces it.
            if (this.frameAvailable) {
                EditorLog.w(TAG, " frame could be dropped");
            }
            this.frameAvailable = true;
            this.frameLock.notifyAll();
        }
    }

    /**
     * Safe to repeat for the texture part; native release runs only when m_lNativeContext is
     * nonzero.
     */
    public void release() {
        if (this.surfaceTexture != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.surfaceTexture.detachFromGLContext();
            }
            this.surfaceTexture.setOnFrameAvailableListener(null);
            this.surfaceTexture.release();
            this.surfaceTexture = null;
        }
        if (this.m_lNativeContext != 0) {
            native_release();
        }
        this.transformMatrix = null;
    }

    private native void native_release();
}
