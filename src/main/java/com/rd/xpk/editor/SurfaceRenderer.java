package com.rd.xpk.editor;

import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;

import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.utils.EditorLog;
import com.rd.xpk.editor.utils.NativeLibraryLoader;
import com.rd.xpk.view.GL2ViewBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer that drives the native rendering of the editor preview.
 *
 */
public final class SurfaceRenderer implements GL2ViewBase.RenderCallbacks {
	static {
		// The native library must be loaded before native_init runs, because every native method
		// in this class binds to it. Both run once, when the class is first initialised.
		NativeLibraryLoader.loadLibrary();
		native_init();
	}

	/**
	 * renderState moves through the constants below in numeric order. Several places lower it only
	 * when it is past a given state, so that order must be kept.
	 */
	private int renderState = RENDER_NONE;
	public static final int RENDER_NONE = 0;
	public static final int RENDER_INIT = 1;
	public static final int RENDER_INIT_RANGE = 2;
	public static final int RENDER_INIT_FILTER = 3;
	public static final int RENDER_RESET = 4;
	public static final int RENDING = 5;

	private boolean ready;
	private boolean needsReinit;
	private boolean needsReset;
	protected int m_nWidth = 0;
	protected int m_nHeight = 0;
	private float aspectRatio = 0;
	private final Rect viewport = new Rect();

	private int backgroundColor = 0xFF000000;
	private boolean clearFirst;
	private int clipMode = 1;
	private GL2ViewBase view;
	private long m_lNativeContext = 0;

	private ArrayList<ExSurfaceTexture> textures;

	/**
	 * Construct with available state.
	 * 
	 * @param view
	 *            Related view
	 */
	public SurfaceRenderer(GL2ViewBase view) {
		this.view = view;
		attachNative();
	}

	/**
	 * Attach native context.
	 */
	private void attachNative() {
		// The native side is given only a weak reference, so it never keeps this renderer alive.
		// Once the referent is collected, postEventFromNative drops its events.
		native_setup(new WeakReference<>(this));
	}

	/**
	 * Draw pending frame.
	 */
	private void drawFrame(GL10 gl) {
		// The background is cleared on every frame, including setup frames that draw nothing else.
		clearToBackground();
		// viewport also serves as the lock for renderState, needsReinit, needsReset, aspectRatio
		// and clipMode, which native events and setters change from other threads.
		synchronized (viewport) {
			switch (renderState) {
			case RENDER_INIT:
				// The state advances before the native call, so the next frame goes on to compute
				// the viewport.
				renderState = RENDER_INIT_RANGE;
				native_initRenderer(0, 0, 0);
				break;
			case RENDER_INIT_RANGE:
				// Wait until the surface size and the aspect ratio are known.
				if (m_nWidth == 0 || m_nHeight == 0 || !(aspectRatio > 0))
					break;
				switch (clipMode) {
				case 1:
					MediaObject.getClipSrcRect(m_nWidth, m_nHeight,
							aspectRatio, viewport);
					break;
				case 2:
					MediaObject.getClipDstRect(aspectRatio, m_nWidth,
							m_nHeight, viewport);
					break;
				default:
					viewport.set(0, 0, m_nWidth, m_nHeight);
					break;

				}
				GLES20.glViewport(viewport.left, viewport.top,
						viewport.width(), viewport.height());
				native_initRenderer(1, viewport.width(), viewport.height());
				// A filter reinit requested while setup was still in progress is applied here,
				// right after the range init, and is followed by a reset frame, as is a pending reset.
				if (needsReinit) {
					native_initRenderer(2, viewport.width(), viewport.height());
					needsReinit = false;
					renderState = RENDER_RESET;
				} else {
					renderState = needsReset ? RENDER_RESET : RENDING;
				}
				break;
			case RENDER_INIT_FILTER:
				native_initRenderer(2, viewport.width(), viewport.height());
				needsReinit = false;
				renderState = RENDER_RESET;
				break;
			case RENDER_RESET:
				native_reset();
				needsReset = false;
				renderState = RENDING;
				break;
			case RENDING:
				GLES20.glViewport(viewport.left, viewport.top,
						viewport.width(), viewport.height());
				// After the first real frame the view switches to render mode 0. Further frames
				// then come only from requestRender calls triggered by native event 1.
				view.setRenderMode(0);
				native_renderFrame();
				break;
			case RENDER_NONE:
			default:
				break;
			}
		}
	}

	/**
	 * Create a new external texture for the native side and keep it so that
	 * it can be released when the surface is destroyed.
	 * 
	 * @param texId
	 *            Texture id
	 * @return The created texture
	 */
	private ExSurfaceTexture createTexture(int texId) {
		ExSurfaceTexture texture = new ExSurfaceTexture(texId);
		// The list is created lazily, and releaseTextures sets it back to null.
		if (textures == null)
			textures = new ArrayList<>();
		textures.add(texture);
		return texture;
	}

	/**
	 * Release all created textures.
	 */
	private void releaseTextures() {
		if (textures != null) {
			for (ExSurfaceTexture texture : textures)
				texture.release();
			textures.clear();
			textures = null;
		}
	}

	private final native void native_finalize();

	private static final native void native_init();

	private final native void native_initRenderer(int state, int width,
                                                  int height);

	private native void native_release();

	private final native void native_renderFrame();

	private final native void native_reset();

	private final native void native_setup(Object weakThis);

	private final native void native_viewDestroyed();

	/**
	 * Request a new frame.
	 */
	private void requestRender() {
		view.requestRender();
	}

	/**
	 * Use full color write mask and clear to color.
	 * 
	 * @param color
	 *            Color integer
	 */
	private void clearScreen(int color) {
		// Make sure color write is really enabled
		GLES20.glColorMask(true, true, true, true);

		GLES20.glClearColor(Color.red(color) / 255f,
				Color.green(color) / 255f, Color.blue(color) / 255f,
				Color.alpha(color) / 255f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
				| GLES20.GL_DEPTH_BUFFER_BIT);
	}

	/**
	 * Callback invoked by native rendering components to handle render change
	 * events.
	 * 
	 * @param rendererWeakref
	 *            Weak reference to the renderer
	 * @param nWhat
	 * @param nExt
	 * @param nFlag
	 * @param o
	 */
	@SuppressWarnings({"unused", "unchecked"})
	private static Object postEventFromNative(Object rendererWeakref,
			int nWhat, int nExt, int nFlag, Object o) {

		WeakReference<SurfaceRenderer> weakRef = (WeakReference<SurfaceRenderer>) rendererWeakref;
		SurfaceRenderer renderer = weakRef.get();

		if (renderer == null)
			return null;

		// Allow native context creation to return a new texture instance
		if (2 == nWhat)
			return renderer.createTexture(nExt);

		// Event 2 is handled before this check, so a texture can still be created while no native
		// context is recorded.
		if (0 == renderer.m_lNativeContext) {
			EditorLog.w("Renderer",
					"Surface renderer went away with unhandled events");
			return null;
		}

		switch (nWhat) {
		case 4:
			synchronized (renderer.viewport) {
				// Only states past RESET are rolled back. For earlier states the request is
				// remembered in needsReset, and the range init then passes through RESET.
				renderer.needsReset = true;
				if (RENDER_RESET < renderer.renderState) {
					renderer.renderState = RENDER_RESET;
				}
				renderer.view.setRenderMode(1);
			}
			break;

		case 3:
			synchronized (renderer.viewport) {
				// If setup has not yet reached the filter stage, the request is remembered in
				// needsReinit and applied when RENDER_INIT_RANGE completes.
				if (RENDER_INIT_FILTER < renderer.renderState) {
					renderer.renderState = RENDER_INIT_FILTER;
					renderer.view.setRenderMode(1);
				} else {
					renderer.needsReinit = true;
				}
			}
			break;

		case 1:
			// Render requests are ignored until setup has finished.
			if (renderer.renderState == RENDING) {
				renderer.requestRender();
			}
			break;

		default:
			EditorLog.e("Renderer", "Unknown message type " + nWhat);
			break;
		}
		return null;
	}

	/**
	 * Clear viewport.
	 */
	private void clearToBackground() {
		clearScreen(backgroundColor);
	}

	/**
	 * Set the aspect ratio of the frames to be rendered.
	 * 
	 * @param aspectRatio
	 *            Frame aspect ratio to be rendered
	 */
	void setAspectRatio(float aspectRatio) {
		synchronized (viewport) {
			if (this.aspectRatio != aspectRatio) {
				this.aspectRatio = aspectRatio;
				// Force an update with configuration change when next rendering
				forceRelayout();
				view.setRenderMode(1);
			}
		}
	}

	boolean isClearFirst() {
		return clearFirst;
	}

	/** Whether the engine clears its frame cache first. */
	void setClearFirst(boolean clearFirst) {
		this.clearFirst = clearFirst;
	}

	void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	void setReady(boolean ready) {
		this.ready = ready;

	}

	boolean isReady() {
		return ready;
	}

	/**
	 * Finalize native class.
	 * 
	 * @See java.lang.Object.finalize
	 */
	@Override
	protected void finalize() throws Throwable {
		try {

			if (0 != m_lNativeContext) {
				this.native_finalize();
			}
			this.view = null;
		} finally {
			super.finalize();
		}
	}

	/**
	 * Lowers a state past the range init back to it, so the next frame lays out again; a filter
	 * reinit still waiting is kept in needsReinit. Callers hold the viewport lock.
	 */
	private void forceRelayout() {
		if (renderState > RENDER_INIT_RANGE) {
			if (renderState == RENDER_INIT_FILTER)
				needsReinit = true;
			renderState = RENDER_INIT_RANGE;
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		drawFrame(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		m_nWidth = width;
		m_nHeight = height;
		// Screen size or resolution changed, force layout on next update
		synchronized (viewport) {
			forceRelayout();
		}
		view.setRenderMode(1);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		renderState = RENDER_INIT;
		view.setRenderMode(1);
	}

	@Override
	public void onSurfaceDestroyed(GL10 gl) {
		// Textures are released before the native side is told that the GL context is gone.
		releaseTextures();
		// Notify the native side that the GL context is lost.
		native_viewDestroyed();
	}

	public void release() {
		native_release();
		view = null;
	}

	void setClipMode(int clipMode) {
		synchronized (viewport) {
			if (this.clipMode != clipMode) {
				this.clipMode = clipMode;
				forceRelayout();

				view.setRenderMode(1);
			}
		}
	}
}
