/*
 * Previews the camera through the GL renderer and feeds frames to the recorder. The renderer makes
 * a SurfaceTexture and reports it through Host.onTextureCreated, which posts startPreview to the
 * main looper. startPreview binds the camera to that texture and registers this view for preview
 * callbacks. Each camera frame goes to the recorder when its color format is NV21, and to the
 * caller's preview callback if one is set. For any other color format, while recording,
 * Host.onFrameDraw passes each rendered frame and its GL context to the recorder. Host answers the
 * renderer's other queries mostly from the RecorderManager singleton.
 */
package com.rd.recorder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.graphics.Matrix;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;

import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The camera view: the camera draws into the GL renderer's texture on a GLSurfaceView. Frames go
 * to the recorder as camera data (NV21) or, with hardware encoding, as rendered textures.
 */
class GlCameraView extends CameraBaseView implements Camera.PreviewCallback {
    private final GLSurfaceView renderView;
    private final GL2Renderer renderer;
    /**
     * Set when the renderer has made its texture and cleared when the renderer is released;
     * startPreview does nothing while it is null.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * When true, the beautify filter id is appended to every effect chain sent to the renderer.
     */
    private boolean beautify;
    /**
     * The last single effect, or the first id of a mix; setBeautify reapplies it so the chain can
     * be rebuilt.
     */
    private int effectId;
    /**
     * Whether recorder.initTransmit has succeeded for the current GL context. It is reset on
     * renderer release, so a new context is set up for the next recording.
     */
    private boolean transmitReady;

    GlCameraView(Context context) {
        super(context);
        renderView = new GLSurfaceView(context);
        renderer = new GL2Renderer(new Host());
        renderView.setRenderer(renderer);
        addView(renderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    GLSurfaceView getRenderView() {
        return renderView;
    }

    GL2Renderer getRenderer() {
        return renderer;
    }

    /**
     * Shows the effect id, followed by the beautify filter when that is on.
     */
    void setEffect(int id) {
        effectId = id;
        renderer.setTextureIds(effectIds(id));
    }

    /**
     * Mixes two effects, factor being the share of the first.
     */
    void setEffect(int id1, int id2, double factor) {
        effectId = id1;
        renderer.setTextureIds(effectIds(id1), effectIds(id2), factor);
    }

    private int[] effectIds(int id) {
        // For example, effect 3 with beautify on gives {3, BASE_FILTER_ID_BEAUTIFY}, and with
        // beautify off gives {3}.
        return beautify ? new int[]{id, RecorderCore.BASE_FILTER_ID_BEAUTIFY} : new int[]{id};
    }

    /**
     * Reads the next drawn frame back on the GL thread and writes it as a JPEG to the output
     * path, scaled to the requested size. One capture at a time.
     */
    void capture() {
        // The busy flag on config rejects a second capture while one is queued or running. It is
        // cleared in the finally block, or below when queueing fails.
        if (config.isBusy()) {
            return;
        }
        config.setBusy(true);
        // Runs on the render view's GL thread, where the renderer's framebuffer can be read.
        boolean queued = renderView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    int w = renderer.surfaceWidth, h = renderer.surfaceHeight;
                    // Four bytes per RGBA pixel; for example, a 720x1280 surface needs 3,686,400
                    // bytes.
                    ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
                    GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
                    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    bmp.copyPixelsFromBuffer(buf);
                    // GL rows run bottom up
                    Matrix flip = new Matrix();
                    flip.setScale(1, -1);
                    // A zero or negative configured size keeps the surface size. For example, a
                    // 1080x1920 surface with a 540x960 config is scaled by 0.5 on both axes.
                    int outW = config.videoWidth > 0 ? config.videoWidth : w;
                    int outH = config.videoHeight > 0 ? config.videoHeight : h;
                    flip.postScale((float) outW / w, (float) outH / h);
                    // One createBitmap call applies the flip and the scale, with filtering.
                    Bitmap out = Bitmap.createBitmap(bmp, 0, 0, w, h, flip, true);
                    FileOutputStream fos = new FileOutputStream(config.outputPath);
                    out.compress(Bitmap.CompressFormat.JPEG, config.quality, fos);
                    fos.close();
                } catch (Exception e) {
                    CameraLog.writeThrowable(e);
                } finally {
                    // Runs on failure too, so one failed capture does not block later ones.
                    config.setBusy(false);
                }
            }
        });
        // If the render view did not take the event, the runnable will not run, so the flag has to
        // be cleared here.
        if (!queued) {
            config.setBusy(false);
        }
    }

    @Override
    protected void setBeautify(boolean enableBeautify) {
        beautify = enableBeautify;
        // Reapplies the current effect so that the beautify id is added or dropped.
        setEffect(effectId);
    }

    @Override
    protected void setCustomData(ICustomData customDataManager) {
        customData = customDataManager;
        // The renderer gets the same source, so it can draw the custom overlay.
        renderer.setCustomData(customDataManager);
    }

    @Override
    public List<String> getSupportedResolutions() {
        if (camera == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        // Each entry is formatted as width x height with no spaces, for example "1280x720".
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            list.add(size.width + "x" + size.height);
        }
        return list;
    }

    @Override
    protected boolean checkPermission() {
        Context c = getContext();
        // True only when the app holds both the audio recording permission and the camera
        // permission.
        return c.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && c.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts the camera on the renderer's texture; until the renderer has made it, the start
     * waits for onTextureCreated.
     */
    @Override
    protected void startPreview() throws IOException {
        // Returns with no effect until both the camera and the renderer's texture exist, and
        // ignores calls once the preview is running.
        if (camera == null || surfaceTexture == null || previewStarted) {
            return;
        }
        camera.setPreviewTexture(surfaceTexture);
        // From here on, each preview frame reaches onPreviewFrame.
        camera.setPreviewCallback(this);
        // The renderer learns the facing and the camera change before the first frame of this
        // preview.
        renderer.setFrontFacing(isFrontCamera());
        renderer.setCameraChanged(true);
        camera.startPreview();
        previewStarted = true;
        // Marks the view active and may start a recording that is waiting.
        onPreviewReady();
    }

    @Override
    protected void onPreviewReady() {
        recordActive = true;
        recorder.setPreviewing(true);
        // starts a recording asked for before the preview was up
        startRequestedRecording();
    }

    @Override
    protected void onPreviewStopped() {
        recordActive = false;
        recorder.setPreviewing(false);
        // The camera is released when the preview stops.
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Camera bytes go to the recorder only in NV21 mode; other color formats take the
        // rendered-texture path in onFrameDraw.
        if (recorder.getColorFormat() == ImageFormat.NV21) {
            recorder.onCameraPreview(data);
        }
        IRecorderPreivewCallBack cb = RecorderManager.getInstance().getPreviewCallBack();
        if (cb != null) {
            VideoConfig vc = getVideoConfig();
            // The caller gets the raw frame with the video config's size, whatever the recorder's
            // color format.
            cb.onPreviewFrame(data, vc.getWidth(), vc.getHeight());
        }
    }

    @Override
    protected void onFaceDetectionReady() {
    }

    @Override
    protected void onFaceDetectionStopped() {
    }

    @Override
    protected void onCameraReady() {
    }

    @Override
    protected void onRecordStart() {
    }

    @Override
    protected void onRecordFinished() {
    }

    @Override
    protected RecorderManager.CameraCallback getCameraCallback() {
        return null;
    }

    @Override
    protected boolean hasRenderView() {
        return renderView != null;
    }

    /**
     * What the renderer asks of the view. A class of its own: View.getRotation clashes with the
     * host's getRotation.
     */
    private class Host implements GL2Renderer.RendererHost {
        @Override
        public boolean isBeautifyEnabled() {
            return RecorderManager.getInstance().getConfig().isEnableBeautify();
        }

        @Override
        public String[] getFilterNames() throws IOException {
            return getContext().getAssets().list("filter");
        }

        @Override
        public Map<String, String> getFilterMap() {
            return RecorderManager.getInstance().getFilterMap();
        }

        @Override
        public IRecorderTextureCallBack getTextureCallback() {
            return RecorderManager.getInstance().getTextureCallBack();
        }

        @Override
        public RdMediaPlayer[] getPlayers() {
            return RecorderManager.getInstance().getMediaPlayers();
        }

        @Override
        public Object getLock() {
            // The Host instance itself is the renderer's lock object.
            return this;
        }

        @Override
        public void setRendererState(GL2Renderer r, int state) {
            // 1: the renderer needs another draw to configure itself
            if (state == 1) {
                // Any other state needs nothing from the view.
                renderView.requestRender();
            }
        }

        @Override
        public void setRendering(boolean rendering) {
        }

        @Override
        public void prepareRender() {
        }

        @Override
        public void finishRender() {
        }

        @Override
        public void onRenderStopped() {
        }

        @Override
        public int getRenderMode() {
            // The configured beautify level is passed to the renderer as its render mode.
            return RecorderManager.getInstance().getBeautifyLevel();
        }

        @Override
        public RectF getCameraTarget() {
            return RecorderManager.getInstance().getCameraTarget();
        }

        @Override
        public float getCameraTargetOffset() {
            return RecorderManager.getInstance().getCameraTargetOffset();
        }

        @Override
        public float[] getPreviewMatrix() {
            return new float[0];
        }

        @Override
        public void onRendererReleased(GL2Renderer r) {
            // Once the renderer is released its texture is gone. Clearing the field keeps
            // startPreview from binding to it, and clearing transmitReady makes the next recording
            // call initTransmit again.
            surfaceTexture = null;
            transmitReady = false;
        }

        @Override
        public void onTextureCreated(GL2Renderer r, SurfaceTexture st, EGLContext eglContext, int textureId) {
            surfaceTexture = st;
            // Each new camera frame asks the render view for a draw.
            st.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    renderView.requestRender();
                }
            });
            // startPreview works on the camera and the view, so it is posted to the main looper
            // whatever thread calls this.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        startPreview();
                    } catch (Exception e) {
                        // A failed start reaches the caller as an onCamera event with code -2.
                        RecorderManager.getInstance().reportError(getContext(), 0,
                                new RecorderStateException(-2, e.getMessage()));
                    }
                }
            });
        }

        @Override
        public int getRotation() {
            return getCameraRotation();
        }

        @Override
        public void onFrameDraw(GL2Renderer r, EGLContext eglContext, SurfaceTexture st, FrameData frameData) {
            // the texture path: used when the recorder takes no camera data
            if (recorder.getColorFormat() != ImageFormat.NV21 && recorder.isRecording()) {
                if (!transmitReady) {
                    // initTransmit is tried again on each drawn frame until it returns true for
                    // this context.
                    transmitReady = recorder.initTransmit(eglContext);
                }
                // Frames are stamped with wall-clock milliseconds.
                recorder.queueFrame(System.currentTimeMillis(), frameData);
            }
        }

        @Override
        public boolean isStopped() {
            return camera == null;
        }

        @Override
        public boolean isPreviewPaused() {
            return false;
        }

        @Override
        public VideoConfig getFrameSize() {
            return getVideoConfig();
        }

        @Override
        public InputStream openAsset(String path) throws IOException {
            // Paths under "filter" are opened from the app's assets; any other path, such as a
            // registered filter file, is opened from the file system.
            if (path.startsWith("filter")) {
                return getContext().getAssets().open(path);
            }
            return new FileInputStream(path);
        }

        @Override
        public void loadDefaultFilters() {
        }

        @Override
        public List<String> prepareFilter(int id, boolean isFirstFilter) {
            // The id is added to the manager's offered list, and the sorted list is returned.
            return RecorderManager.getInstance().addColorEffect(id);
        }

        @Override
        public Bitmap getOverlayBitmap() {
            return faceBitmap;
        }

        @Override
        public RecorderManager.OsdController getOsdController() {
            VideoConfig vc = getVideoConfig();
            // With the camera turned 90 or 270 degrees, width and height swap. For example, a
            // 1280x720 config at 90 degrees gives a 720x1280 OsdController.
            if (getCameraRotation() % 180 != 0) {
                return new RecorderManager.OsdController(vc.getHeight(), vc.getWidth());
            }
            return new RecorderManager.OsdController(vc.getWidth(), vc.getHeight());
        }

        @Override
        public void onSurfaceReady() {
        }
    }
}
