/*
 * Runs all GL work on a HandlerThread that starts when the surface appears and stops when it goes.
 * EGL set-up, resize, draw and teardown are posted to that thread's Handler, so the renderer is
 * called only there and in posting order. The surface field is non-null only between set-up and
 * teardown, and each posted task checks it, so requests outside that window do nothing.
 */
package com.rd.recorder.widget;

import android.content.Context;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.egl.core.EglHelper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView with its own GL thread (EGL14): the renderer is created, sized, drawn on
 * request and destroyed with the surface.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public interface SurfaceRenderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onSurfaceDestroyed(GL10 gl);

        void onDrawFrame(GL10 gl);
    }

    private SurfaceRenderer renderer;
    private HandlerThread glThread;
    private Handler glHandler;
    private EglHelper egl;
    private EGLSurface surface;

    public GLSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * Must be set before the surface is created, since the GL tasks call the renderer without a
     * null check.
     */
    public void setRenderer(SurfaceRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Draws one frame on the GL thread, if the surface is there.
     */
    public void requestRender() {
        runOnGl(new Runnable() {
            @Override
            public void run() {
                if (surface != null) {
                    renderer.onDrawFrame(null);
                    egl.swapBuffers(surface);
                }
            }
        });
    }

    /**
     * Runs r on the GL thread; false when there is none.
     */
    public boolean queueEvent(Runnable r) {
        return runOnGl(r);
    }

    /**
     * Synchronized so it reads the handler that the surface callbacks set and clear under the same
     * lock; post also returns false once the looper has quit.
     */
    private synchronized boolean runOnGl(Runnable r) {
        return glHandler != null && glHandler.post(r);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        synchronized (this) {
            glThread = new HandlerThread("GLThread");
            glThread.start();
            // The Handler is built on the started thread's looper, so the set-up task posted next
            // runs on that thread first.
            glHandler = new Handler(glThread.getLooper());
        }
        runOnGl(new Runnable() {
            @Override
            public void run() {
                egl = new EglHelper();
                surface = egl.createWindowSurface(holder.getSurface());
                egl.makeCurrent(surface);
                // The GL10 and EGLConfig arguments are null here and in every other renderer call,
                // so a renderer must not use them.
                renderer.onSurfaceCreated(null, null);
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        runOnGl(new Runnable() {
            @Override
            public void run() {
                if (surface != null) {
                    renderer.onSurfaceChanged(null, width, height);
                }
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        runOnGl(new Runnable() {
            @Override
            public void run() {
                if (surface != null) {
                    renderer.onSurfaceDestroyed(null);
                    egl.releaseSurface(surface);
                    egl.release();
                    surface = null;
                }
            }
        });
        // quitSafely still runs the teardown task posted just above before the looper stops, and
        // the join waits up to one second for it.
        synchronized (this) {
            if (glThread != null) {
                glThread.quitSafely();
                try {
                    // the surface must not go before the renderer has let go of it
                    glThread.join(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code further up the stack can see it.
                    Thread.currentThread().interrupt();
                }
                glThread = null;
                glHandler = null;
            }
        }
    }
}
