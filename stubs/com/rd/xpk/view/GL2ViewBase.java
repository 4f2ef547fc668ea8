// Stand-in for the video SDK's GL2ViewBase: a SurfaceView that owns an EGL14 context on its own
// render thread and drives its RenderCallbacks the way GLSurfaceView drives a Renderer.
package com.rd.xpk.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * On resize, onSurfaceChanged runs before the next onDrawFrame.
 */
public abstract class GL2ViewBase extends SurfaceView implements SurfaceHolder.Callback {

    /** What the view calls on its render thread. */
    public interface RenderCallbacks {
        void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onDrawFrame(GL10 gl);

        void onSurfaceDestroyed(GL10 gl);
    }

    private final Object lock = new Object();
    private RenderCallbacks callbacks;
    private int clientVersion = 2;
    private boolean translucent;
    private int depthSize, stencilSize;
    /** 0 = draw on request, 1 = draw continuously. */
    private volatile int renderMode = 1;
    private boolean renderRequested, hasSurface, sizeChanged;
    private int width, height;
    private Thread renderThread;

    public GL2ViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        initRenderer(false, 0, 0);
    }

    /** Sets up the EGL settings and the renderer; called once from the constructor. */
    protected abstract void initRenderer(boolean translucent, int depth, int stencil);

    public void setEGLContextClientVersion(int version) {
        clientVersion = version;
    }

    public void setEGLConfigChooser(boolean translucent, int depth, int stencil) {
        this.translucent = translucent;
        depthSize = depth;
        stencilSize = stencil;
        getHolder().setFormat(translucent ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE);
    }

    public void setRenderer(RenderCallbacks renderer) {
        callbacks = renderer;
    }

    /**
     * Any int is accepted here. GLSurfaceView throws IllegalArgumentException for a mode other
     * than 0 or 1; here any value but 1 acts as draw on request.
     */
    public void setRenderMode(int mode) {
        synchronized (lock) {
            renderMode = mode;
            lock.notifyAll();
        }
    }

    public void requestRender() {
        synchronized (lock) {
            renderRequested = true;
            lock.notifyAll();
        }
    }

    /** Overridden, empty, by the one subclass (EnhancePlaybackView): drawing never pauses. */
    public void onPause() {
    }

    /**
     * Does nothing, whereas GLSurfaceView.onResume restarts rendering paused by onPause. Here the
     * render thread's life is set only by surfaceCreated and surfaceDestroyed.
     */
    public void onResume() {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            hasSurface = true;
            if (renderThread == null && callbacks != null) {
                renderThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        renderLoop();
                    }
                }, "GL2ViewBase");
                renderThread.start();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        synchronized (lock) {
            width = w;
            height = h;
            sizeChanged = true;
            lock.notifyAll();
        }
    }

    /** Returns once the render thread has told the callbacks and let go of the surface. */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Thread t;
        synchronized (lock) {
            hasSurface = false;
            t = renderThread;
            renderThread = null;
            lock.notifyAll();
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void renderLoop() {
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, translucent ? 8 : 0, EGL14.EGL_DEPTH_SIZE, depthSize,
                EGL14.EGL_STENCIL_SIZE, stencilSize, EGL14.EGL_RENDERABLE_TYPE, clientVersion >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0);
        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, EGL14.EGL_NONE}, 0);
        EGLSurface surface = EGL14.eglCreateWindowSurface(display, configs[0], getHolder(),
                new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);
        // The callbacks get null for GL10 and the config, where GLSurfaceView hands its Renderer
        // real objects, so a renderer must not use those arguments.
        callbacks.onSurfaceCreated(null, null);
        while (true) {
            boolean resized;
            int w, h;
            synchronized (lock) {
                while (hasSurface && !(renderMode == 1 || renderRequested || sizeChanged)) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (!hasSurface) {
                    break;
                }
                resized = sizeChanged;
                sizeChanged = false;
                renderRequested = false;
                w = width;
                h = height;
            }
            if (resized) {
                callbacks.onSurfaceChanged(null, w, h);
            }
            callbacks.onDrawFrame(null);
            EGL14.eglSwapBuffers(display, surface);
            if (renderMode == 1) {
                // Continuous drawing is paced like a 60 Hz display.
                try {
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        callbacks.onSurfaceDestroyed(null);
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
    }
}
