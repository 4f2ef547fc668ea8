/*
 * Runs a camera preview: it opens an android.hardware.Camera, feeds its frames into a
 * SurfaceTexture owned by a GL2Renderer, and draws the result offscreen and, when a SurfaceView is
 * given, into that view as well. The work is split over two handlers that share handleMessage. A
 * render-thread handler does all the EGL surface and drawing work. A main-thread handler opens the
 * camera, delivers the prepared and error reports, and receives the frame-available and
 * image-available callbacks. The calls must come in order: initialize, then the render thread's
 * EGL setup, then onTextureCreated, which sets rendererReady; a startPreview made before that
 * point is held back. On KitKat and later, offscreen frames arrive in an ImageReader and are
 * copied into a byte array for the previewer callback, while raw camera buffers go to the preview
 * callback.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.egl.core.EglHelper;
import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.DeviceSupportUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.ICameraPreviewer;
import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.config.CameraConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * Hosts two GL2Renderer instances. renderer draws camera frames into the offscreen surface, and
 * windowRenderer, created only when a SurfaceView is given, redraws each of those frames into the
 * view's surface. Both use the one EglHelper that lives on the render thread.
 */
class CameraPreviewer implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback, Handler.Callback,
        GL2Renderer.RendererHost, ICameraPreviewer {
    /**
     * Application context, set in initialize and cleared in onDestroy; getFilterNames and
     * openAsset dereference it directly.
     */
    private Context context;
    private Camera camera;
    /**
     * Camera index passed to Camera.open and Camera.getCameraInfo; set in onTextureCreated and
     * advanced by switchCamera.
     */
    private int cameraId;
    /**
     * EGL surface over the SurfaceView; it exists only between the bind-surface and free-surface
     * messages.
     */
    private EGLSurface windowSurface;
    /**
     * Target of the offscreen renderer; on KitKat and later it wraps the ImageReader's input
     * surface, so each swap hands one image to the reader.
     */
    private EGLSurface offscreenSurface;
    private EglHelper eglHelper;
    private SurfaceView surfaceView;
    private HandlerThread handlerThread;
    /**
     * Render-thread handler; onDestroy sets it to null, after which sendPreviewMessage drops every
     * request.
     */
    private Handler handler;
    /**
     * Main-thread handler for camera messages and texture and image callbacks; it is also the
     * monitor returned by getLock.
     */
    private Handler mainHandler;
    /**
     * Filter ids as decimal strings; stays null until loadDefaultFilters or prepareFilter runs.
     */
    private ArrayList<String> colorEffects;
    private SurfaceTexture surfaceTexture;
    private ImageReader imageReader;
    private ICameraPreviewerCallback previewerCallback;
    private IRecorderPreivewCallBack previewCallback;
    private IRecorderTextureCallBack textureCallback;
    private GL2Renderer renderer;
    private GL2Renderer windowRenderer;
    private ICameraZoomHandler zoomHandler;
    private VideoConfig videoConfig;
    /**
     * True from onTextureCreated until onRendererReleased; it gates startPreview, stopPreview,
     * beautify and the color effects.
     */
    private boolean rendererReady;
    /**
     * Set by switchCamera to block overlapping switches; the first frame from the new camera,
     * closeCamera or a failed open clears it.
     */
    private boolean cameraSwitching;
    /**
     * Set only after Camera.startPreview has returned; closeCamera stops the preview only when it
     * is set.
     */
    private boolean cameraOpened;
	/**
	 * Records a startPreview made before the renderer was ready, so onTextureCreated can replay
	 * it.
	 */
	private boolean previewPending;

    /**
     * Requested torch state; it is kept while no camera is open and applied by setCameraParameters
     * on every open.
     */
    private boolean flashOn;
    /**
     * The one buffer queued to the camera; onPreviewFrame compares each frame's length against it.
     */
    private byte[] previewBuffer;

    /**
     * Forwards each surface lifecycle event as a message, so the EGL window surface is created,
     * resized and released on the render thread in the order the events arrive.
     */
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            handler.obtainMessage(MESSAGE_ID_BIND_SURFACE).sendToTarget();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            handler.obtainMessage(MESSAGE_ID_SET_SURFACE_SIZE, width, height).sendToTarget();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            handler.obtainMessage(MESSAGE_ID_FREE_SURFACE).sendToTarget();
        }
    };

    /**
     * The main-thread handler exists from construction, so camera messages and texture callbacks
     * have a target before initialize runs.
     */
    CameraPreviewer() {
        mainHandler = new Handler(Looper.getMainLooper(), this);
    }

    @Override
    public void initialize(final Context context, PreviewerConfig config,
                           ICameraPreviewerCallback callback, SurfaceView view) {
        // A second initialize on a live instance is refused: the callback gets onPrepared with
        // -301, and the existing thread and renderers stay as they are.
        if (handlerThread != null) {
            if (callback != null) {
                callback.onPrepared(this, -301, null);
            }
            return;
        }

        this.previewerCallback = callback;
        this.context = context.getApplicationContext();

        this.renderer = new GL2Renderer(this);

        this.handlerThread = new HandlerThread("PreviewerRendererThread");
        this.handlerThread.start();
        // This object is also the render handler's callback, so handleMessage runs on the render
        // thread for every message sent through handler.
        this.handler = new Handler(handlerThread.getLooper(), this);

        // configure runs before the initialize message is queued, because initEgl reads the output
        // size through getOsdController.
        configure(config);

        handler.obtainMessage(MESSAGE_ID_INITIALIZE).sendToTarget();

        if (view != null) {
            surfaceView = view;
            surfaceView.getHolder().addCallback(this.surfaceHolderCallback);
            windowRenderer = new GL2Renderer(this);
        }
    }

    /**
     * Builds videoConfig with a fixed 30 fps and a preview size picked from the output shape. For
     * example, an output of 720x1280 gets a 1280x720 preview when both CoreUtils checks hold and
     * 640x480 when only the first holds. A 480x480 output gets 640x480 with a 480x480 output size.
     * When hasJELLY_BEAN_MR2 is false, the output size is forced to the 640x480 preview size,
     * whatever was requested.
     */
    private void configure(PreviewerConfig config) {
        videoConfig = new VideoConfig();
        videoConfig.setVideoSize(config.outputWidth, config.outputHeight);
        videoConfig.setEnableFront(config.isEnableFront);

        // default frame rate / preview size for camera1
        CameraConfig vfs = new CameraConfig();
        vfs.setFrameRate(30);

        if (CoreUtils.hasJELLY_BEAN_MR2()) {
            if (config.outputWidth != config.outputHeight) {
                if (CoreUtils.hasKitKat()) {
                    vfs.setPreviewSize(1280, 720);
                } else {
                    vfs.setPreviewSize(640, 480);
                }
            } else {
                // 1:1 set preview size as 640x480
                vfs.setPreviewSize(640, 480);
            }

            vfs.setOutputSize(config.outputWidth, config.outputHeight);
        } else {
            vfs.setPreviewSize(640, 480);
            vfs.setOutputSize(vfs.getPreviewWidth(), vfs.getPreviewHeight());
        }

        videoConfig.setCameraConfig(vfs);
    }

    @Override
    public void startPreview() {
        // The camera is opened only after the renderer has made the SurfaceTexture. An earlier
        // call is remembered and replayed from onTextureCreated.
        if (rendererReady) {
            previewPending = false;

            // send open camera to create camera instance
            mainHandler.obtainMessage(MESSAGE_ID_CAMERA_OPEN).sendToTarget();
        } else {
            previewPending = true;
        }
    }

    @Override
    public void stopPreview() {
        // Does nothing until rendererReady is set; closeCamera releases the camera and clears
        // cameraSwitching.
        if (rendererReady) {
            closeCamera();
        }
    }

    @Override
    public void onDestroy() {
        if (cameraOpened) {
            stopPreview();
        }

        if (handler != null) {
            // The deinitialize message is queued before the thread is told to quit, and quitSafely
            // still handles messages that are already due, so the EGL release runs first. Removing
            // SHOW_WINDOW then discards any offscreen draws that are still queued.
            handler.obtainMessage(MESSAGE_ID_DEINITIALIZE).sendToTarget();

            handler.removeMessages(MESSAGE_ID_SHOW_WINDOW);

            handler = null;
        }

        if (handlerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }

            handlerThread = null;
        }

        if (surfaceView != null) {
            // After this point, surface events would post to handler, which is now null.
            surfaceView.getHolder().removeCallback(surfaceHolderCallback);
        }

        handler = null;
        previewerCallback = null;
        previewCallback = null;
        textureCallback = null;
        context = null;
    }

    @Override
    public boolean switchCamera() {
        // Only one switch runs at a time; a second call made while the flag is set returns false
        // at once.
        if (!cameraSwitching) {
            cameraSwitching = true;
        } else {
            return false;
        }

        // The callbacks are cleared and the texture is detached before release, so no frame
        // reaches the old camera and the SurfaceTexture is free for the next one.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);

            camera.stopPreview();

            try {
                camera.setPreviewTexture(null);
            } catch (IOException e) {
                e.printStackTrace();
            }

            camera.release();
            camera = null;
        }

        // Moves to the next camera index and wraps around. With two cameras, 0 becomes 1 and 1
        // becomes 0. A camera that fails to open sends no frame, so the flag is cleared here.
        cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        boolean opened = openCamera();
        if (!opened) cameraSwitching = false;
        return opened;
    }

    @Override
    public void cameraAutoFocus() {
        focusAt(0, 0);
    }

    /**
     * Runs only for an open back camera whose focus mode is FOCUS_MODE_AUTO, the mode
     * setCameraParameters prefers. The focus result is ignored, and any exception the camera
     * throws is swallowed.
     */
    protected void focusAt(float x, float y) {
        if (camera == null || getFrameSize().isFront()) {
            return;
        }

        try {
            Camera.Parameters param = camera.getParameters();
            String focusMode = param.getFocusMode();

            if (!focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                return;
            }

            camera.autoFocus( new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                }
            });
        } catch (Exception ex) {
        }
    }

    @Override
    public ICameraPreviewer enableBeautify(boolean enabled) {
        // Before the renderer is ready the flag is not stored at all. Once it is ready, the
        // renderer's output texture id is reapplied as a decimal string, so the id list is rebuilt
        // with or without the beautify filter.
        if (rendererReady) {
            videoConfig.setEnableBeautify(enabled);
            setColorEffect(renderer.getOutputTextureId() + "");
        }

        return this;
    }

    @Override
    public boolean isBeautifyEnabled() {
        // Reports false before the renderer is ready, whatever the stored flag says.
        return rendererReady && videoConfig.isEnableBeautify();
    }

    @Override
    public ICameraPreviewer setCameraZoomHandler(ICameraZoomHandler handler) {
        zoomHandler = handler;
        return this;
    }

    @Override
    public boolean isFacingFront() {
        return getFrameSize().isFront();
    }

    @Override
    public boolean getFlashMode() {
        return flashOn;
    }

    @Override
    public boolean setFlashMode(boolean on) {
        // The flag is kept even without a camera, so the next open applies it through
        // setCameraParameters.
        flashOn = on;

        if (camera != null) {
            try {
                Camera.Parameters param = camera.getParameters();
                List<String> flashMode = param.getSupportedFlashModes();

                // A camera without torch mode is left unchanged, and the method still returns
                // true.
                if (CameraHelper.isSupported(Camera.Parameters.FLASH_MODE_TORCH, flashMode)) {
                    param.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(param);
                }
            } catch (Exception e) {
                LogUtil.e("CameraPreviewer", "setFlashMode->" + e.getMessage() + "..");
                e.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public List<String> getSupportedColorEffects() {
        // Sorts a copy, so the stored order and duplicates in colorEffects stay as they are;
        // returns null when no filters have been loaded.
        if (this.colorEffects != null) {
            List<String> supportEffects = new ArrayList<>();
            supportEffects.addAll(this.colorEffects);
            Collections.sort(supportEffects, new SortHelper.NumericStringComparator(false));
            return supportEffects;
        } else {
            return null;
        }
    }

    @Override
    public ICameraPreviewer setColorEffect(String effect) {
        // A non-numeric effect parses as 0. For example, "3" with beautify on and no texture
        // callback gives {3, BASE_FILTER_ID_BEAUTIFY}; with a texture callback set it gives {3}.
        // Empty strings and calls made before the renderer is ready do nothing.
        if (rendererReady && !TextUtils.isEmpty(effect)) {
            int type = 0;
            try {
                type = Integer.parseInt(effect);
            } catch (Exception ex) {
            }

            int[] values = null;
            if (isBeautifyEnabled() && getTextureCallback() == null) {
                values = new int[]{type, RecorderCore.BASE_FILTER_ID_BEAUTIFY};
            } else {
                values = new int[]{type};
            }

            if (renderer != null) {
                renderer.setTextureIds(values);
            }
        }

        return this;
    }

    @Override
    public ICameraPreviewer setColorEffect(String name1, String name2, double percent1) {
        // Builds two id lists the same way as the single-effect form and passes percent1 to the
        // renderer unchanged. For example, "2" and "x" with beautify off give {2} and {2}, because
        // a non-numeric second name repeats the first type.
        if (rendererReady && !TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
            int type1 = 0;
            try {
                type1 = Integer.parseInt(name1);
            } catch (Exception ex) {
            }

            int[] values1 = null;
            if (isBeautifyEnabled() && getTextureCallback() == null) {
                values1 = new int[]{type1, RecorderCore.BASE_FILTER_ID_BEAUTIFY};
            } else {
                values1 = new int[]{type1};
            }

            // keeps the first effect's type when the second name is not a number
            int type2 = type1;
            try {
                type2 = Integer.parseInt(name2);
            } catch (Exception ex) {
            }

            int[] values2 = null;
            if (isBeautifyEnabled() && getTextureCallback() == null) {
                values2 = new int[]{type2, RecorderCore.BASE_FILTER_ID_BEAUTIFY};
            } else {
                values2 = new int[]{type2};
            }

            if (renderer != null) {
                renderer.setTextureIds(values1, values2, percent1);
            }
        }

        return this;
    }

    @Override
    public int getMinExposureCompensation() {
        // Each exposure getter returns 0 while no camera is open, the same value the camera API
        // reports for the range when compensation is unsupported.
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params != null) {
                return params.getMinExposureCompensation();
            }
        }
        return 0;
    }

    @Override
    public int getMaxExposureCompensation() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params != null) {
                return params.getMaxExposureCompensation();
            }
        }

        return 0;
    }

    @Override
    public boolean setExposureCompensation(int value) {
        // The value is stored only while a camera is open; setCameraParameters applies the stored
        // value again on every later open.
        if (camera != null) {
            videoConfig.setExposureCompensation(value);
            CameraHelper.setExposureCompensation(camera, value);
        }

        return false;
    }

    @Override
    public int getExposureCompensation() {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            if (params != null) {
                return params.getExposureCompensation();
            }
        }

        return 0;
    }

    @Override
    public ICameraPreviewer setPreviewCallBack(IRecorderPreivewCallBack listener) {
        this.previewCallback = listener;
        return this;
    }

    @Override
    public ICameraPreviewer setTextureCallBack(IRecorderTextureCallBack listener) {
        this.textureCallback = listener;
        return this;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_ID_INITIALIZE:
                initEgl();
                break;
            case MESSAGE_ID_DEINITIALIZE:
                releaseEgl();
                break;
            case MESSAGE_ID_SHOW_WINDOW:
                // Draws the main renderer into the offscreen surface. On KitKat and later the swap
                // sends the image to the ImageReader, whose listener then runs on the main thread.
                // The draw is skipped before initEgl succeeds and after releaseEgl.
                if (offscreenSurface != null) {
                    eglHelper.makeCurrent(offscreenSurface);

                    renderer.onDrawFrame(null);

                    eglHelper.swapBuffers(offscreenSurface);
                }
                break;

            case MESSAGE_ID_BIND_SURFACE:
                attachWindowSurface();
                break;

            case MESSAGE_ID_SET_SURFACE_SIZE:
                updateSurfaceSize(msg.arg1, msg.arg2);
                break;

            case MESSAGE_ID_DRAW_FRAME_DATA:
                drawFrameData((FrameData) msg.obj);
                break;

            case MESSAGE_ID_FREE_SURFACE:
                detachWindowSurface();
                break;

            case MESSAGE_ID_CAMERA_PREPARED:
                if (previewerCallback != null) {
                    previewerCallback.onPrepared(CameraPreviewer.this, msg.arg1, null);
                }
                break;
            // Reached only through mainHandler from startPreview, so the camera is opened on the
            // main thread.
            case MESSAGE_ID_CAMERA_OPEN: {
                openCamera();
            }
            break;
            case MESSAGE_ID_CAMERA_ERROR:
                if (previewerCallback != null) {
                    previewerCallback.onCamera(CameraPreviewer.this, msg.arg1, null);
                }
                break;

            default:
                LogUtil.w("CameraPreviewer", "unknown msg what:" + msg.what);
                break;
        }

        return false;
    }

    /**
     * Any earlier helper is released first. The ImageReader is sized from getOsdController and
     * holds one image at a time. Any exception is reported as prepared code -1 on the main thread;
     * success is reported separately, as code 1 from onTextureCreated.
     */
    private void initEgl() {
        try {
            if (eglHelper != null) {
                eglHelper.release();
            }

            eglHelper = new EglHelper();

            RecorderManager.OsdController ps = getOsdController();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                imageReader = ImageReader.newInstance(ps.width, ps.height,
                    DeviceSupportUtils.getImageReaderFormat(), 1);
                imageReader.setOnImageAvailableListener(createImageListener(), mainHandler);

                offscreenSurface = eglHelper.createWindowSurface(imageReader.getSurface());
            } else {
                offscreenSurface = eglHelper.createOffscreenSurface(ps.width, ps.height);
            }

            eglHelper.makeCurrent(offscreenSurface);

            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, ps.width, ps.height);
        } catch (Exception e) {
            mainHandler.obtainMessage(MESSAGE_ID_CAMERA_PREPARED, -1, 0).sendToTarget();
        }
    }

    /**
     * The offscreen surface is made current so the renderer frees its GL objects in that context.
     * The ImageReader is closed only on KitKat and later, the only versions where initEgl created
     * it.
     */
    private void releaseEgl() {

        if (offscreenSurface != null) {
            eglHelper.makeCurrent(offscreenSurface);
            renderer.onSurfaceDestroyed(null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                imageReader.close();
            }
        }

        if (eglHelper != null) {
            if (offscreenSurface != null) {
                eglHelper.releaseSurface(offscreenSurface);
                offscreenSurface = null;
            }
            eglHelper.release();
            eglHelper = null;
        }
    }

    /**
     * Needs the EglHelper from initEgl; the window surface shares its context, and the window
     * renderer is reinitialized so each new surface starts fresh.
     */
    private void attachWindowSurface() {
        windowSurface = eglHelper.createWindowSurface(surfaceView.getHolder().getSurface());
        eglHelper.makeCurrent(windowSurface);
        windowRenderer.reinitialize();
    }

    /**
     * Makes the window surface current before the viewport change, since the offscreen surface may
     * be current instead.
     */
    private void updateSurfaceSize(int width, int height) {
        eglHelper.makeCurrent(windowSurface);
        windowRenderer.onSurfaceChanged(null, width, height);
    }

    /**
     * A non-null frame comes from onFrameDraw and is rendered as given. A null frame comes from
     * sendPreviewMessage(false) and redraws without frame data. Without a window surface, the
     * frame is dropped.
     */
    private void drawFrameData(FrameData frame) {
        if (windowSurface != null && windowRenderer != null) {
            eglHelper.makeCurrent(windowSurface);

            if (frame != null) {
                windowRenderer.renderPreview(frame);
            } else {
                windowRenderer.onDrawFrame(null);
            }

            eglHelper.swapBuffers(windowSurface);
        }
    }

    /**
     * The renderer releases its resources while the surface is still current; only then is the
     * surface destroyed, so no GL call targets a freed surface.
     */
    private void detachWindowSurface() {

        if (windowSurface != null) {
            eglHelper.makeCurrent(windowSurface);
            windowRenderer.onSurfaceDestroyed(null);
            eglHelper.releaseSurface(windowSurface);
            windowSurface = null;
        }
    }

    @Override
    public void prepareRender() {

    }

    @Override
    public void finishRender() {

    }

    @Override
    public RdMediaPlayer[] getPlayers() {
        return null;
    }

    @Override
    public RectF getCameraTarget() {
        return null;
    }

    @Override
    public float getCameraTargetOffset() {

        return 0;
    }

    @Override
    public void onTextureCreated(GL2Renderer g, SurfaceTexture st, EGLContext context, int texid) {
        if (g == renderer) {
            this.surfaceTexture = st;

            // The listener setter that takes a handler exists from Lollipop on. Earlier versions
            // use the one-argument form, called from a post to the main thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.surfaceTexture.setOnFrameAvailableListener(this, mainHandler);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        surfaceTexture.setOnFrameAvailableListener(CameraPreviewer.this);
                    }
                });
            }

            rendererReady = true;

            // set default camera id
            if (videoConfig.isEnableFront() && Camera.getNumberOfCameras() > 1) {
                cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            }

            mainHandler.obtainMessage(MESSAGE_ID_CAMERA_PREPARED, 1, 0)
                    .sendToTarget();

			// rendererReady is already true here, so the replayed startPreview posts the
			// camera-open message.
			if (previewPending) {
                startPreview();
            }
        }
    }

    @Override
    public void onRendererReleased(GL2Renderer g) {
        if (g == renderer) {
            rendererReady = false; // not display to screen if not ready
        }
    }

    @Override
    public void setRendering(boolean rendering) {
    }

    @Override
    public String[] getFilterNames() throws IOException {
        return context.getResources().getAssets().list("filter");
    }

    @Override
    public void loadDefaultFilters() {
        // Appends "0" to "4" on every call, so calling it twice on the same list leaves
        // duplicates.
        if (colorEffects == null) {
            colorEffects = new ArrayList<>();
        }

        colorEffects.add("0");
        colorEffects.add("1");
        colorEffects.add("2");
        colorEffects.add("3");
        colorEffects.add("4");
    }

    @Override
    public List<String> prepareFilter(int index, boolean reset) {
        // For example, prepareFilter(7, true) on a filled list gives [0, 1, 2, 3, 4, 7]. Without
        // reset, the index is appended to whatever the list already holds.
        if (colorEffects == null) {
            colorEffects = new ArrayList<>();
            loadDefaultFilters();
        } else if (reset) {
            colorEffects.clear();
            loadDefaultFilters();
        }

        colorEffects.add(index + "");
        return colorEffects;
    }

    @Override
    public void onFrameDraw(GL2Renderer renderer, EGLContext context,
                     SurfaceTexture surface, FrameData frame) {
        // Forwards frames only from the offscreen renderer and only when a window renderer exists.
        // A texture id of 0 is replaced by the renderer's texture before the frame goes to the
        // render thread.
        if (renderer == this.renderer && windowRenderer != null) {
            if (frame.textureId == 0) {
                frame.textureId = renderer.getTextureId();
            }

            handler.obtainMessage(MESSAGE_ID_DRAW_FRAME_DATA, frame).sendToTarget();
        }
    }

    @Override
    public void setRendererState(GL2Renderer renderer, int flag) {
        // Flag 1 asks for a redraw: an offscreen draw for the main renderer, and a frame-less
        // window draw for the other.
        if (flag == 1) {
            sendPreviewMessage(renderer == this.renderer);
        }
    }

    @Override
    public CameraConfig getFrameSize() {
        return videoConfig.getCameraConfig();
    }

    @Override
    public int getRotation() {
        // Computed for the current cameraId on each call, so it follows a camera switch.
        return CameraHelper.getDisplayOrientation(context, cameraId);
    }


    @Override
    public RecorderManager.OsdController getOsdController() {
        // A rotation of 90 or 270 passes the output width and height in order; 0 or 180 swaps
        // them. For example, an output of 720x1280 gives (720, 1280) at rotation 90 and (1280,
        // 720) at rotation 0.
        CameraConfig frameSize = this.getFrameSize();

        if (getRotation() % 180 != 0) {
            return new RecorderManager.OsdController(frameSize.getOutputWidth(), frameSize.getOutputHeight());
        } else {
            return new RecorderManager.OsdController(frameSize.getOutputHeight(), frameSize.getOutputWidth());
        }
    }

    @Override
    public IRecorderTextureCallBack getTextureCallback() {
        return this.textureCallback;
    }

    @Override
    public boolean isStopped() {
        return false;
    }

    @Override
    public Object getLock() {
        // The main-thread handler serves as the shared lock object.
        return this.mainHandler;
    }

    @Override
    public ICameraPreviewer setBeautifyLevel(int level) {
        videoConfig.setBeauitifyLevel(level);
        return this;
    }

    @Override
    public int getRenderMode() {
        // Returns the stored beautify level.
        return videoConfig.getBeautifyLevel();
    }

    @Override
    public void onRenderStopped() {

    }

    @Override
    public void onSurfaceReady() {

    }

    @Override
    public Bitmap getOverlayBitmap() {
        return null;
    }

    @Override
    public Map<String, String> getFilterMap() {
        return null;
    }

    @Override
    public boolean isPreviewPaused() {

        return false;
    }

    @Override
    public float[] getPreviewMatrix() {
        return new float[0];
    }

    @Override
    public InputStream openAsset(String name) throws IOException {
        // Names that start with "filter" are read from the app's assets; any other name is opened
        // as a file path.
        if (name.startsWith("filter")) {
            return context.getResources().getAssets().open(name);
        } else {
            return new FileInputStream(name);
        }
    }

    /**
     * The steps must come in this order. The zoom handler gets the camera before any parameter is
     * written, and is initialized only after setCameraParameters has written the stored zoom.
     * Camera.open() without an id returns null on a device with no back camera, and that case
     * returns false without posting an error.
     */
    @SuppressWarnings("deprecation")
    private boolean openCamera() {
        try {
            if (CoreUtils.hasFroyo()) {
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }

            if (camera != null) {
                if (zoomHandler != null) {
                    zoomHandler.setMainCamera(camera);
                }

                // choosePreviewSize sets the front flag that isFacingFront reads in
                // setCameraParameters and that setFrontFacing reads below, so it must come first.
                choosePreviewSize();
                setCameraParameters();

                if (zoomHandler != null) {
                    zoomHandler.initializeZoom();
                }

                renderer.setFrontFacing(getFrameSize().isFront());
                if (windowRenderer != null) {
                    windowRenderer.setFrontFacing(getFrameSize().isFront());
                }

                camera.setDisplayOrientation(getRotation());

                try {
                    // The buffer assumes 1.5 bytes per pixel; for a 1280x720 preview that is 1280
                    // * 720 * 1.5 = 1,382,400 bytes.
                    float bytesPerPixel = 1.5f;
                    previewBuffer = new byte[(int) (getFrameSize().getPreviewWidth() * getFrameSize().getPreviewHeight() * bytesPerPixel)];
                    camera.addCallbackBuffer(previewBuffer);
                    camera.setPreviewCallbackWithBuffer(this);
                    camera.setPreviewTexture(surfaceTexture);
                } catch (IOException e) {
                    e.printStackTrace();
                    // without its texture the preview shows nothing: the open fails
                    throw e;
                }

                // The renderer is told the camera changed before the first frame of the new
                // preview can arrive.
                renderer.setCameraChanged(true);
                camera.startPreview();
                cameraOpened = true;

                cameraAutoFocus();

                return true;
            }
        } catch (Exception ex) {
            // Any failure while opening is reported to the main thread as camera error -2. A camera
            // opened here but not started is released: onDestroy closes only a started one.
            if (!cameraOpened) {
                closeCamera();
            }
            mainHandler.obtainMessage(MESSAGE_ID_CAMERA_ERROR, -2, 0).sendToTarget();
        }

        return false;
    }

    /**
     * Also ends any switch in progress, because a stopped camera sends no frame to clear the flag.
     */
    private void closeCamera() {
        // a stopped camera sends no frame to end a switch
        cameraSwitching = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);

            // stopPreview runs only for a camera that was started; release always runs.
            if (cameraOpened) {
                camera.stopPreview();
                cameraOpened = false;
            }

            camera.release();
            camera = null;
        }
    }

    @SuppressLint("NewApi")
    private boolean setCameraParameters() {
        if (camera == null) {
            LogUtil.i("CameraPreviewer", "The Camera is closed the time!");
            return false;
        }

        try {
            Camera.Parameters param = camera.getParameters();

            // The frame rate is given in thousandths of a frame per second, so 30 * 1000 means 30
            // fps.
            CameraHelper.setPreviewFps(param, 30 * 1000);

            // focus
            List<String> focusModes = param.getSupportedFocusModes();
            // Prefers auto focus, which focusAt needs, and falls back to continuous video focus;
            // if neither is supported, the camera's own mode stays.
            if (CameraHelper.isSupported(Camera.Parameters.FOCUS_MODE_AUTO, focusModes)) {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            } else if (CameraHelper.isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, focusModes)) {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            // white balance
            param.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

            // spot metering
            if (isFacingFront()) {
                // Device-specific keys: spot metering is set only when the camera lists it and
                // only for a front camera.
                String value = param.get("auto-exposure-values");
                if (value != null && value.contains("spot-metering")) {
                    param.set("auto-exposure", "spot-metering");
                }
            }

            if (param.isZoomSupported() && zoomHandler != null) {
                param.setZoom(zoomHandler.getZoomValue());
            }

            // flash, where supported: a camera without a flash (most front ones) rejects any mode
            String flashMode = flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            if (CameraHelper.isSupported(flashMode, param.getSupportedFlashModes())) {
                param.setFlashMode(flashMode);
            }

            // video stabilization, where supported
            String supportedStableValues = param.get("video-stabilization-supported");
            // The stabilization key is set only when the camera reports the literal string "true".
            if ("true".equals(supportedStableValues)) {
                param.set("video-stabilization", "true");
            }

            camera.setParameters(param);

            // Applied through its own parameter read, after the local parameters are written, so
            // their own compensation value does not override it.
            CameraHelper.setExposureCompensation(camera, videoConfig.getExposureCompensation());
        } catch (Exception ex) {
            CameraLog.writeLog("setCameraParameters->" + ex.getMessage() + "..");
            return false;
        }

        return true;
    }

    /**
     * On the normal path the configured preview size is adjusted against the supported list, and
     * the result is read back from idealSize. On the low-preview or low-beautify path a chosen
     * size is used, or 1280x720 when none is chosen. If anything throws, the same choice is
     * repeated with 1280x720 as the ideal size. The front flag is updated afterwards in every
     * case.
     */
    private void choosePreviewSize() {
        try {
            Camera.Parameters param = camera.getParameters();

            if (!videoConfig.isEnableLowPreview() && !videoConfig.isEnableLowBeautify()) {
                Camera.Size idealSize = camera.new Size(getFrameSize().getPreviewWidth(),
                        getFrameSize().getPreviewHeight());

                CameraHelper.adjustPreviewSize(idealSize, param.getSupportedPreviewSizes());

                getFrameSize().setPreviewSize(idealSize.width, idealSize.height);

                param.setPreviewSize(getFrameSize().getPreviewWidth(), getFrameSize().getPreviewHeight());
            } else {
                Camera.Size idealSize = CameraBaseView.chooseSize(camera,
                        param.getSupportedPreviewSizes());
                if (idealSize != null) {
                    param.setPreviewSize(idealSize.width, idealSize.height);

                    getFrameSize().setPreviewSize(idealSize.width, idealSize.height);
                } else {
                    // default preview size
                    int pw = 1280;
                    int ph = 720;
                    param.setPreviewSize(pw, ph);
                    getFrameSize().setPreviewSize(pw, ph);
                }
            }

            camera.setParameters(param);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtil.e("CameraPreviewer", "preparePreview->" + ex.getMessage() + "..");

			/* set default */
            int pw = 1280;
            int ph = 720;
            Camera.Size idealSize = null;
            Camera.Parameters param = null;
            idealSize = camera.new Size(pw, ph);

            param = camera.getParameters();

            if (!videoConfig.isEnableLowPreview() && !videoConfig.isEnableLowBeautify()) {
                CameraHelper.adjustPreviewSize(idealSize, param.getSupportedPreviewSizes());
                param.setPreviewSize(idealSize.width, idealSize.height);

                getFrameSize().setPreviewSize(idealSize.width, idealSize.height);
            } else {
                idealSize = CameraBaseView.chooseSize(camera, param.getSupportedPreviewSizes());
                if (idealSize != null) {
                    param.setPreviewSize(idealSize.width, idealSize.height);

                    getFrameSize().setPreviewSize(idealSize.width, idealSize.height);
                } else {
                    idealSize = camera.new Size(pw, ph);
                    CameraHelper.adjustPreviewSize(idealSize, param.getSupportedPreviewSizes());
                    param.setPreviewSize(idealSize.width, idealSize.height);

                    getFrameSize().setPreviewSize(idealSize.width, idealSize.height);
                }
            }

            camera.setParameters(param);
        }

        // Camera info is read only when hasFroyo holds; otherwise the camera is recorded as
        // back-facing.
        if (CoreUtils.hasFroyo()) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            getFrameSize().setFront(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            getFrameSize().setFront(false);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        if (this.camera != null) {
            if (previewCallback != null) {
                CameraConfig vfs = this.getFrameSize();

                // A null or wrongly sized frame is reported as (null, 0, 0) rather than dropped.
                if (data == null || data.length != this.previewBuffer.length) {
                    previewCallback.onPreviewFrame(null, 0, 0);
                } else {
                    previewCallback.onPreviewFrame(data, vfs.getPreviewWidth(), vfs.getPreviewHeight());
                }
            }

            // Only one buffer is queued, so the camera has nowhere to write the next frame until
            // this buffer is returned.
            this.camera.addCallbackBuffer(previewBuffer);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        // The first frame after a switch proves the new camera is running, so the renderer is told
        // the camera changed and the switch ends.
        if (cameraSwitching) {
            renderer.setCameraChanged(true);
            cameraSwitching = false;
        }

        sendPreviewMessage(true);
    }

    private void sendPreviewMessage(boolean offscreen) {
        // After onDestroy has cleared handler, draw requests are dropped.
        if (handler != null) {
            // A true flag asks the render thread to draw the offscreen output. A false flag
            // asks it to draw the window without frame data, which reaches the draw handler with a
            // null frame.
            int what = offscreen ? MESSAGE_ID_SHOW_WINDOW : MESSAGE_ID_DRAW_FRAME_DATA;
            handler.obtainMessage(what).sendToTarget();
        }
    }

    /**
     * Returns null below KitKat, where initEgl never creates an ImageReader.
     */
    private ImageReader.OnImageAvailableListener createImageListener() {
        ImageReader.OnImageAvailableListener listener = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            listener = new ImageReader.OnImageAvailableListener() {
                // Copy buffer, crop rectangle and format info, all reused across images to avoid
                // allocating them per frame.
                byte[] data;
                private Rect cropRect = null;
                PixelFormat pixelFormat = null;

                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = null;
                    try {
                        image = reader.acquireNextImage();

                        if (image != null) {
                            // extractImageData fills cropRect, so the crop size is read only after
                            // it returns.
                            byte[] data = extractImageData(image);

                            if (previewerCallback != null) {
                                previewerCallback.onPreviewFrame(CameraPreviewer.this, image.getFormat(), data,
                                        cropRect.width(), cropRect.height());
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // The reader was created with a single-image capacity, so every
                        // acquired image must be closed before another can be delivered, also
                        // when reading it or the callback fails.
                        if (image != null) {
                            image.close();
                        }
                    }
                }

                @TargetApi(Build.VERSION_CODES.KITKAT)
                private byte[] extractImageData(Image img) {
                    Assert.assertNotNull("Invalid image:", img);

                    final int format = img.getFormat();
                    final int width = img.getWidth();
                    final int height = img.getHeight();

                    // On Lollipop and later the image's own crop is used; before that the full
                    // image is used.
                    if (cropRect == null) {
                        cropRect = new Rect();
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        cropRect.set(img.getCropRect());
                    } else {
                        cropRect.set(0, 0, width, height);
                    }

                    int imageWidth = cropRect.width();
                    int imageHeight = cropRect.height();

                    Image.Plane[] planes = img.getPlanes();
                    Assert.assertTrue("Fail to get image planes", planes != null && planes.length > 0);

                    if (pixelFormat == null) {
                        pixelFormat = new PixelFormat();
                    }

                    int bitsPerPixel;

                    // Falls back to ImageFormat.getBitsPerPixel when PixelFormat cannot describe
                    // the format.
                    try {
                        PixelFormat.getPixelFormatInfo(format, pixelFormat);
                        bitsPerPixel = pixelFormat.bitsPerPixel;
                    } catch (Exception ex) {
                        bitsPerPixel = ImageFormat.getBitsPerPixel(format);
                    }

                    // Read image data
                    if (this.data == null) {
                        this.data = new byte[imageWidth * imageHeight * bitsPerPixel / 8];
                    }

                    LogUtil.v("CameraPreviewer", "get m_aImageData from " + planes.length + " planes");
                    int offset = 0;

                    for (int i = 0; i < planes.length; i++) {
                        // Plane 0 is copied at full size; every later plane is copied at half
                        // width and half height, as for 4:2:0 chroma.
                        int shift = (i == 0) ? 0 : 1;
                        ByteBuffer fbuffer = planes[i].getBuffer();

                        Assert.assertNotNull("Fail to get bytebuffer from plane", fbuffer);
                        int rowStride = planes[i].getRowStride();
                        int pixelStride = planes[i].getPixelStride();
                        int w = imageWidth >> shift;
                        int h = imageHeight >> shift;
                        // Starts at the crop's top-left corner, scaled down by the same shift for
                        // chroma planes.
                        fbuffer.position(((cropRect.top >> shift) * rowStride) + ((cropRect.left >> shift) * pixelStride));

                        for (int row = 0; row < h; row++) {
                            int bytesPerPixel = bitsPerPixel / 8;
                            int fbytesToCopy;

                            // When pixels are packed, a whole row is copied at once; for example,
                            // 640 pixels at 4 bytes each copies 2560 bytes.
                            if (pixelStride == bytesPerPixel) {
                                fbytesToCopy = w * bytesPerPixel;
                                fbuffer.get(this.data, offset, fbytesToCopy);
                                offset += fbytesToCopy;
                            } else {

                                // When pixels are interleaved, the row is read up to its last
                                // pixel and every pixelStride-th byte is kept. For example, a
                                // 320-pixel chroma row with a pixelStride of 2 and 1 byte per
                                // pixel reads 639 bytes and keeps 320.
                                fbytesToCopy = bytesPerPixel + (w - 1) * pixelStride;
                                byte[] rowData = new byte[planes[0].getRowStride()];

                                fbuffer.get(rowData, 0, fbytesToCopy);
                                for (int col = 0; col < w; col++) {
                                    this.data[offset++] = rowData[col * pixelStride];
                                }
                            }

                            // Advance buffer to next row
                            if (row < h - 1) {
                                fbuffer.position((fbuffer.position() + rowStride) - fbytesToCopy);
                            }
                        }
                    }

                    return this.data;
                }
            };
        }

        return listener;
    }

    /**
     * Ids sent through the render-thread handler.
     */
    private static final int MESSAGE_ID_INITIALIZE = 0;
    private static final int MESSAGE_ID_DEINITIALIZE = 1;
    private static final int MESSAGE_ID_SHOW_WINDOW = 2;
    private static final int MESSAGE_ID_BIND_SURFACE = 3;
    private static final int MESSAGE_ID_SET_SURFACE_SIZE = 4;
    private static final int MESSAGE_ID_DRAW_FRAME_DATA = 5;
    private static final int MESSAGE_ID_FREE_SURFACE = 6;

    /**
     * Ids sent through the main-thread handler.
     */
    private static final int MESSAGE_ID_CAMERA_PREPARED = 0x101;
    private static final int MESSAGE_ID_CAMERA_OPEN = 0x102;
    private static final int MESSAGE_ID_CAMERA_ERROR = 0x103;

}
