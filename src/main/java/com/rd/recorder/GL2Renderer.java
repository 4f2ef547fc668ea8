/*
 * Drives the camera preview on a GL surface and hands each drawn frame to a host. When the surface
 * is created, native `initilize` returns a texture name. That name is wrapped in a
 * `SurfaceTexture`, the filters are loaded, and the texture and current EGL context go to the
 * `RendererHost`. `drawFrame` runs a three-step state machine: 1 samples whether a texture
 * callback exists, 2 waits for valid frame and surface sizes and configures the native pipeline,
 * and 3 latches each camera image, renders it natively and reports `frameData`. `updateFrameSize`
 * drops state 3 back to 2 under `lock` so the next draw reconfigures. Custom bitmaps are fetched
 * and pushed to native code on the main thread through `handler`.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GL2Renderer implements GLSurfaceView.SurfaceRenderer {

    private static String TAG = "GL2Renderer";
    /**
     * 摄像头framebuffer纹理
     */
    private int textureId;
    /**
     * Element 0 is read back as the output texture; with beautify enabled the array starts as {0,
     * BASE_FILTER_ID_BEAUTIFY}, otherwise as a single zero.
     */
    private int[] textureIds;
    /**
     * 预览窗口
     */
    int surfaceWidth, surfaceHeight;
    /**
     * 所渲染的帧的宽度
     */
    private int frameWidth;
    /**
     * 所渲染的帧的高度
     */
    private int frameHeight;
    /**
     * State of the draw loop: 1 means newly initialized, 2 means waiting for sizes to configure, 3
     * means configured and drawing frames.
     */
    private int renderState;
    private boolean frontFacing;
    private SurfaceTexture surfaceTexture;
    /**
     * One array is reused every frame and `frameData` holds this same reference, so the host sees
     * it overwritten on the next draw.
     */
    private final float[] transformMatrix = new float[16];
    public boolean paused = false;
    private int m_nNativeHandle;
    private boolean ready = true;
    /**
     * Serializes frame-size updates against the configuration step in state 2, so the
     * configuration never sees a width from one update and a height from another.
     */
    private final Object lock = new Object();
    /**
     * Recomputed in `onSurfaceCreated`; when false, frames are drawn but `onFrameDraw` is never
     * called.
     */
    private boolean eglSupported = true;
    private int[] auxBuffer = null;
    private double intensity = 1f;
    private ICustomData customData;
    /**
     * Last bitmap sent to native code, kept so it can be recycled once a different bitmap replaces
     * it.
     */
    private Bitmap lastBitmap = null;
    /**
     * A single instance is filled and passed to the host on each frame rather than a fresh object.
     */
    private FrameData frameData = new FrameData();

    public void setTextureIds(int[] textureIds) {
        this.textureIds = textureIds;
    }

    public void setTextureIds(int[] textureIds, int[] auxBuffer, double intensity) {
        this.textureIds = textureIds;
        this.auxBuffer = auxBuffer;
        this.intensity = intensity;
    }

    /**
     * Returns 0 when no texture array is set.
     */
    public int getOutputTextureId() {
        if (textureIds != null) {
            return textureIds[0];
        }
        return 0;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setFrontFacing(boolean frontFacing) {
        this.frontFacing = frontFacing;
        // Forwards the facing to native code together with the host's current rotation.
        setFacingFrontCamera(frontFacing, host.getRotation());
    }

    public GL2Renderer(RendererHost host) {
        this.host = host;
        if (host.isBeautifyEnabled()) {
            textureIds = new int[]{
                    0,
                    RecorderCore.BASE_FILTER_ID_BEAUTIFY,
            };
        } else {
            textureIds = new int[1];
        }
        // Devices that fail the key-frame check skip one frame after each pause when a texture
        // callback is active (see `frameSkipCount` in `drawFrame`).
        skipFirstFrame = !DeviceSupportUtils.checkSupportAllKeyFrame();
    }

    private boolean hasTextureCallback;
    private boolean skipFirstFrame = true;
    private int frameSkipCount = 0;
    private RendererHost host;

    public void resetFrameSize() {
        // -1 fails the positive-size test in state 2, so no configuration happens until
        // `updateFrameSize` runs again.
        frameWidth = frameHeight = -1;
    }

    private void setRendererState(GL2Renderer renderer, int state) {
        host.setRendererState(renderer, state);
    }

    public void setCustomData(ICustomData customData) {
        this.customData = customData;
    }

    private final int MSG_SET_BITMAP = 56, MSG_CLEAR_BITMAP = 57;
    /**
     * Bound to the main looper. It updates the native custom bitmap while holding the renderer's
     * monitor, then drops any still-queued `customBitmapTask`.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_BITMAP:
                    synchronized (GL2Renderer.this) {
                        initilizeCustomFrameBmp((Bitmap) msg.obj);
                        if (!hasCustomBitmap) {
                            hasCustomBitmap = true;
                        }
                    }
                    break;
                case MSG_CLEAR_BITMAP:
                    synchronized (GL2Renderer.this) {
                        if (hasCustomBitmap) {
                            hasCustomBitmap = false;
                        }
                        initilizeCustomFrameBmp(null);
                    }
                    break;
            }
            handler.removeCallbacks(customBitmapTask);
        }
    };
    /**
     * Posted from the draw loop on every frame that has no texture callback. It turns
     * `customData`'s current bitmap into a set or clear message, so a missing or recycled bitmap
     * clears the native one.
     */
    private Runnable customBitmapTask = new Runnable() {
        @Override
        public void run() {
            if (customData != null) {
                Bitmap bmp = customData.getBmp();
                if (bmp != null && !(bmp.isRecycled())) {
                    // The previous bitmap is recycled only when a different bitmap replaces it.
                    // The same instance returned twice is kept alive. A set message for it that
                    // is still queued is dropped first, so native code never gets it recycled.
                    if (lastBitmap != null && lastBitmap != bmp && !lastBitmap.isRecycled()) {
                        handler.removeMessages(MSG_SET_BITMAP);
                        lastBitmap.recycle();
                    }
                    handler.obtainMessage(MSG_SET_BITMAP, bmp).sendToTarget();
                    lastBitmap = bmp;
                } else {
                    handler.obtainMessage(MSG_CLEAR_BITMAP).sendToTarget();
                }
            } else {
                handler.obtainMessage(MSG_CLEAR_BITMAP).sendToTarget();
            }
        }
    };

    public boolean hasCustomBitmap = false;

    @Override
    @SuppressLint("NewApi")
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // `EGL14` calls used below need API 17, so the same check gates `onTextureCreated` and
        // `onFrameDraw`.
        eglSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
        if (host.getTextureCallback() != null) {
            doNothing();
        }
        textureId = initilize();
        // The `SurfaceTexture` is built over the native texture, so camera frames land in that
        // texture after `updateTexImage`.
        surfaceTexture = new SurfaceTexture(textureId);
        // Setting state 1 makes the first draw sample the texture callback before any
        // configuration.
        renderState = 1;
        // Filters are loaded before the host is told the texture exists.
        loadFilters();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // 把 Surfcetexture、EGLContext和TextureId返回给外部使用，以便外部进行渲染。
            host.onTextureCreated(this, surfaceTexture, EGL14.eglGetCurrentContext(), textureId);
        }
        setRendererState(this, 1);
        host.onSurfaceReady();
    }

    /**
     * Gets a new texture name from native code and restarts the state machine at 1; the existing
     * `SurfaceTexture` is kept as is.
     */
    public void reinitialize() {
        textureId = initilize();
        renderState = 1;
        setRendererState(this, 1);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        host.setRendering(false);
        host.prepareRender();
        // Pausing makes the first state-3 frame clear the screen and report `onRenderStopped`
        // instead of drawing stale content.
        this.setPaused(true);
        updateFrameSize();
        host.finishRender();
        // These two flags defer player setup and the camera target to the next `drawFrame`, where
        // the GL context is current.
        playerInitPending = true;
        cameraTargetDirty = true;
    }

    private void loadPlayer() {
        if (host.getPlayers() != null) {
            initPlayer(host.getPlayers());
        }
    }

    public void markCameraTargetDirty() {
        cameraTargetDirty = true;
    }

    public void requestPlayerInit() {
        playerInitPending = true;
    }

    private boolean cameraTargetDirty = false;
    private boolean playerInitPending = false;


    /**
     * Reads the host frame size and swaps it for 90/270 rotations. For example, 1280x720 at
     * rotation 90 gives `frameWidth` 720 and `frameHeight` 1280. Forcing `renderState` down to 2
     * makes the next draw reconfigure the native pipeline.
     */
    public void updateFrameSize() {
        synchronized (lock) {
            VideoConfig vc = host.getFrameSize();

            final int rotation = host.getRotation();
            if (renderState > 2) {
                renderState = 2;
            }
            // 旋转90/270度时宽高互换
            if ((rotation % 180) != 0) {
                frameWidth = vc.getHeight();
                frameHeight = vc.getWidth();
            } else {
                frameWidth = vc.getWidth();
                frameHeight = vc.getHeight();
            }
            if (renderState >= 2) {
                renderState = 2;
            }
            setRendererState(this, 1);
        }
    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        // The host is notified first; then the frame listener is cleared and the `SurfaceTexture`
        // released before the native resources.
        host.onRendererReleased(this);
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }

        release();
    }

    /**
     * A new camera, or the camera's size changed: the frame size is read again.
     */
    public void setCameraChanged(boolean changed) {
        // Only a true value triggers a reread; false does nothing.
        if (changed) {
            updateFrameSize();
        }
    }

    public void setPaused(boolean paused) {
        // Resetting the counter lets the one-frame skip in `drawFrame` apply again after every
        // pause.
        frameSkipCount = 0;
        this.paused = paused;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        drawFrame();
    }


    @SuppressLint("NewApi")
    private void drawFrame() {
        // The camera target is pushed only when marked dirty; a null rectangle disables it. The
        // offset is sent on every frame.
        if (cameraTargetDirty) {
            cameraTargetDirty = false;
            RectF target = host.getCameraTarget();
            if (target != null) {
                setCameraTarget(true, target.left, target.top, target.right, target.bottom);
            } else {
                setCameraTarget(false, 0, 0, 0, 0);
            }
        }
        setCameraTargetOffset(host.getCameraTargetOffset());
        if (playerInitPending) {
            playerInitPending = false;
            loadPlayer();
        }
        switch (renderState) {
            case 1:
                // State 1 lasts exactly one frame and draws nothing.
                renderState = 2;
                hasTextureCallback = host.getTextureCallback() != null;
                break;
            case 2:
                // If any size is not yet positive, the state stays at 2 and the check repeats on
                // the next frame.
                if (frameWidth > 0 && frameHeight > 0 && surfaceWidth > 0 && surfaceHeight > 0) {
                    synchronized (lock) {
                        final int rotation = host.getRotation();

                        VideoConfig vc = new VideoConfig();
                        vc.setSurfaceSize(surfaceWidth, surfaceHeight);
                        vc.setFrameSize(frameWidth, frameHeight);
                        vc.setFrontFacing(frontFacing);

                        RecorderManager.OsdController ctl = host.getOsdController();
                        // The output size passed in is the OSD controller's, not the surface size.
                        initilizeConfiguration(vc.getConfig(), rotation, ctl.width, ctl.height);

                        GLES20.glClearColor(0, 0, 0, 1);
                        renderState = 3;
                        host.setRendering(false);
                        // With a texture callback the first state-3 frame takes the paused branch
                        // below, clearing instead of drawing.
                        if (host.getTextureCallback() != null) {
                            setPaused(true);
                        }
                    }
                }
                break;
            case 3:
                // The state is reported as 0 to the host on every state-3 frame.
                setRendererState(this, 0);
                if (surfaceTexture != null) {
                    // `updateTexImage` runs under the host's lock so the latch is serialized with
                    // whatever else the host guards with it.
                    synchronized (host.getLock()) {
                        surfaceTexture.updateTexImage();
                    }
                } else {
                    // Without a `SurfaceTexture` the frame is skipped and nothing is reported.
                    break;
                }
                if (!host.isStopped()) {
                    // A paused frame only clears, removes the face overlay and notifies the host.
                    // It then unpauses, so a `setPaused(true)` costs exactly one frame.
                    if (paused || host.isPreviewPaused()) {
                        GLES20.glClearColor(0, 0, 0, 1);
                        GLES20.glFlush();
                        GLES20.glFinish();
                        renderFrameFace(null);
                        host.onRenderStopped();
                        setPaused(false);
                        break;
                    }

                    // The matrix for the just-latched image is copied into the shared array before
                    // the native render reads it.
                    surfaceTexture.getTransformMatrix(transformMatrix);
                    frameData.transformMatrix = transformMatrix;
                    frameData.textureIds = textureIds;
                    frameData.auxBuffer = auxBuffer;
                    frameData.intensity = intensity;
                    int renderFlag = 0;
                    int shared = 0;
                    // hasTextureCallback is sampled only on the transition from state 1 to 2. A texture
                    // callback set later has no effect until the renderer passes through state 1
                    // again.
                    if (hasTextureCallback) {
                        // 外部回调返回了新纹理时，用它作为共享纹理渲染
                        int drawnTextureId = host.getTextureCallback().onDrawFrame(this.textureId, transformMatrix, 1);
                        if (drawnTextureId != this.textureId) {
                            shared = drawnTextureId;
                            renderFlag = 0;
                        } else {
                            renderFlag = 0;
                            shared = 0;
                        }
                        renderPreivewData(textureIds, frameData.auxBuffer, frameData.intensity,
                                frameData.transformMatrix, host.getRenderMode(), shared, renderFlag, host.getPreviewMatrix());
                    } else {
                        // The custom bitmap is refreshed asynchronously on the main thread, so
                        // native code may use the previous bitmap for this frame.
                        handler.post(customBitmapTask);
                        renderFrameFace(host.getOverlayBitmap());
                        renderPreivewData(textureIds, frameData.auxBuffer, frameData.intensity, frameData.transformMatrix, host.getRenderMode(), shared, renderFlag, host.getPreviewMatrix());
                        // These values are set after renderPreivewData has already used shared = 0
                        // and renderFlag = 0. The changed flags only reach the host through frameData.
                        shared = 0;
                        renderFlag = 1;
                    }
                    frameData.sharedTextureId = shared;
                    frameData.renderFlag = renderFlag;
                    frameData.renderer = this;
                    // With a callback, `skipFirstFrame` true and `frameSkipCount` 0, the first
                    // frame only raises the count to 1 and is not sent; the next frame is sent.
                    // Without a callback every frame is sent.
                    if (eglSupported) {
                        if (!hasTextureCallback) {
                            host.onFrameDraw(this, EGL14.eglGetCurrentContext(), surfaceTexture, frameData);
                        } else if (skipFirstFrame == true && frameSkipCount < 1) {
                            frameSkipCount++;

                        } else {
                            host.onFrameDraw(this, EGL14.eglGetCurrentContext(), surfaceTexture, frameData);
                        }
                    }
                } else {
                    // While the host is stopped the renderer is marked paused, so the first frame
                    // after it resumes goes through the clearing branch.
                    setPaused(true);
                    GLES20.glClearColor(0, 0, 0, 1);
                    GLES20.glFlush();
                    GLES20.glFinish();
                }
                break;
        }
    }

    private boolean running = true;

    /**
     * Redraws a saved frame with its textures and flags, but with the host's current render mode
     * and preview matrix rather than those at capture time.
     */
    void renderPreview(FrameData frameData) {
        if (frameData != null)
            renderPreivewData(frameData.textureIds, frameData.auxBuffer,
                    frameData.intensity, frameData.transformMatrix,
                    host.getRenderMode(), frameData.sharedTextureId,
                    frameData.renderFlag, host.getPreviewMatrix());
    }

    /**
     * Asset names are expected to start with a number and a dash. For example, "12-name" gives id
     * 12 and path "filter/12-name". A name whose first part is not a number is skipped. Only the
     * first name that parses is passed to `prepareFilter` as the first filter. An `IOException`
     * skips the whole method.
     */
    private void loadFilters() {
        try {
            String[] list = host.getFilterNames();
            if (list != null && list.length > 0) {
                boolean isFirstFilter = true;
                for (String str : list) {
                    try {
                        // 文件名以 "编号-" 开头
                        String[] ns = str.split("-");
                        if (ns.length > 0) {
                            int id = Integer.parseInt(ns[0]);
                            host.prepareFilter(id, isFirstFilter);

                            loadFilter(id, "filter/" + str);
                            isFirstFilter = false;
                        }
                    } catch (Exception e) {

                    }
                }
            } else {
                host.loadDefaultFilters();
            }
            // Entries from the host map are loaded after the assets, keyed by their parsed integer
            // key.
            Map<String, String> map = host.getFilterMap();
            if (map != null) {
                for (String key : map.keySet()) {
                    loadFilter(Integer.parseInt(key), map.get(key));
                }
            }
        } catch (IOException e) {

        }
    }

    /**
     * Reads the stream in a single `read` sized by `available()`. Returns true only when an
     * exception was thrown; a negative native result is logged and still returns false.
     */
    private boolean loadFilter(int index, String path) {
        try {
            InputStream is = host.openAsset(path);
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();
            if (initilizeFilter(index, buf) < 0) {
                LogUtil.e(TAG, "Initilize camera filter failed!");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Load camera filter failed: " + path + ", " + e);
            return true;
        }
        return false;
    }

    private void doNothing() {

    }

    /**
     * Returns the texture name used for the `SurfaceTexture` and as the first argument of the
     * texture callback.
     */
    private native int initilize();

    private native void release();

    private native int initilizeConfiguration(int[] config, int rotation, int outputWidth, int outputHeight);

    /**
     * `sharedTextureId` is 0 unless the texture callback returned a texture other than the camera
     * texture.
     */
    private native int renderPreivewData(
            int[] textureIds,
            int[] auxBuffer,
            double intensity,
            float[] transformMatrix,
            int renderMode,
            int sharedTextureId,
            int renderFlag,
            float[] previewMatrix
    );

    private native int setCameraTarget(boolean valid, float left, float top, float right, float bottom);

    private native void setCameraTargetOffset(float offset);

    public native void initilizeCustomFrameBmp(Bitmap bmp);

    private native int initilizeFilter(int i, byte[] data);

    public native void renderFrameFace(Bitmap bmp);

    public native void renderOSD(Bitmap bmp, int x, int y);

    private native void setFacingFrontCamera(boolean facingFront, int rotation);

    private native int initPlayer(RdMediaPlayer[] players);

    /**
     * Supplies configuration, assets and players to the renderer and receives its state changes,
     * texture creation, drawn frames and release. `getLock` guards `updateTexImage`.
     */
    interface RendererHost {
        boolean isBeautifyEnabled();

        String[] getFilterNames() throws IOException;

        Map<String, String> getFilterMap();

        IRecorderTextureCallBack getTextureCallback();

        RdMediaPlayer[] getPlayers();

        Object getLock();

        void setRendererState(GL2Renderer renderer, int state);

        void setRendering(boolean rendering);

        void prepareRender();

        void finishRender();

        void onRenderStopped();

        int getRenderMode();

        RectF getCameraTarget();

        float getCameraTargetOffset();

        float[] getPreviewMatrix();

        void onRendererReleased(GL2Renderer renderer);

        void onTextureCreated(GL2Renderer renderer, SurfaceTexture surfaceTexture, EGLContext eglContext, int textureId);

        int getRotation();

        void onFrameDraw(GL2Renderer renderer, EGLContext eglContext, SurfaceTexture surfaceTexture, FrameData frameData);

        boolean isStopped();

        boolean isPreviewPaused();

        VideoConfig getFrameSize();

        InputStream openAsset(String path) throws IOException;

        void loadDefaultFilters();

        List<String> prepareFilter(int id, boolean isFirstFilter);

        Bitmap getOverlayBitmap();

        RecorderManager.OsdController getOsdController();

        void onSurfaceReady();
    }
}
