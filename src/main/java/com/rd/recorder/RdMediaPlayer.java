/*
 * Wraps a native video playback engine behind a MediaPlayer-style API. Each control method checks
 * m_nNativeContext: if it is nonzero the call goes to a native method, otherwise it goes to the
 * Android mediaPlayer when that is set, and otherwise it does nothing. setDataSource must come
 * first, because it creates the EventHandler and sets up the native side. Native events come in
 * through postEventFromNative and are sent to the EventHandler, which updates the video size and
 * prepared state and calls the listeners on the handler's looper thread. A self-reposting progress
 * runnable reports the position from start until pause, stop, reset, release, completion or error.
 */
package com.rd.recorder;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * It is basic video player
 * 
 */
public class RdMediaPlayer {
	/**
	 * Info codes that arrive in arg1 of an info event (what 200); only VIDEO_TRACK_LAGGING is
	 * checked here, and only to keep those events out of the log.
	 */
	public static final int MEDIA_INFO_UNKNOWN = 1;
	public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
	public static final int MEDIA_INFO_BUFFERING_START = 701;
	public static final int MEDIA_INFO_BUFFERING_END = 702;

	public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
	public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
	public static final int MEDIA_INFO_METADATA_UPDATE = 802;

	public interface OnCompletionListener {
		void onCompletion(RdMediaPlayer mp);
	}

	public interface OnPreparedListener {
		void onPrepared(RdMediaPlayer mp);
	}

	private interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(RdMediaPlayer mp, int width, int height);
	}

	private interface OnBufferingUpdateListener {
		void onBufferingUpdate(RdMediaPlayer mp, int percent);
	}

	public interface OnInfoListener {
		boolean onInfo(RdMediaPlayer mp, int what, int extra);
	}

	public interface OnErrorListener {
		boolean onError(RdMediaPlayer mp, int what, int extra);
	}

	public interface OnProgressListener {
		void onProgress(int progress);
	}

	private boolean muted = false;
	/**
	 * Stored only; it reaches the engine inside setDataSourceInternal, so it must be set before
	 * setDataSource to take effect.
	 */
	private boolean dropFrameEnabled;
	private EventHandler eventHandler;
	/**
	 * Reports the position, then clears every pending copy of itself and posts one copy 300 ms
	 * later. If start runs twice, two copies are pending; the first one to run removes the other,
	 * so one chain remains.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (progressListener != null) {
				progressListener.onProgress(getCurrentPosition());
			}
			if (eventHandler != null) {
				eventHandler.removeCallbacks(progressRunnable);
				eventHandler.postDelayed(progressRunnable, 300);
			}
		}
	};
	/**
	 * Reset to 1x1 rather than 0 by resetVideoSize; replaced by arg1/arg2 of prepared (1) and
	 * size-change (5) events.
	 */
	private int videoWidth = 1;
	private int videoHeight = 1;
	/**
	 * Nonzero selects the native path in every dispatching method and lets EventHandler process
	 * events; zero makes events get dropped.
	 */
	private long m_nNativeContext; // accessed by native methods
	private MediaPlayer mediaPlayer;// fallback player used when there is no native context
	private SurfaceHolder surfaceHolder;

	private Surface surface;

	private OnCompletionListener completionListener;
	private OnPreparedListener preparedListener;
	private OnVideoSizeChangedListener videoSizeChangedListener;
	private OnInfoListener infoListener;
	private OnProgressListener progressListener;
	private OnErrorListener errorListener;
	/**
	 * True from the prepared event until reset, release or an error event; gates both
	 * setMixVideoTarget overloads and setMixVideoTargetOff.
	 */
	private boolean prepared = false;

	/**
	 * Only runs the static native init; no engine context exists until setDataSource calls
	 * initNative.
	 */
	public RdMediaPlayer() {
		native_init();
	}

	public final void setEnableDropFrame(boolean enabled) {
		dropFrameEnabled = enabled;
	}

	public final void setDataSource(String filename) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		setDataSourceInternal(filename, false);
	}

	/**
	 * Calls native directly with no context check, unlike the dispatching methods.
	 */
	public final void setAutoRepeat(boolean enable) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		native_setAutoRepeat(enable);
	}

	public final void setTimeRange(int start, int end) throws IOException,
			IllegalArgumentException, SecurityException, IllegalStateException {
		native_setTimeRange(start, end);
	}

	/**
	 * Every call builds a new EventHandler and repeats native setup. The drop-frame flag and path
	 * are passed on only if setup left a nonzero context; otherwise the call does nothing and
	 * throws nothing.
	 */
	private void setDataSourceInternal(String path, boolean removeCached)
			throws IOException, IllegalArgumentException, SecurityException,
			IllegalStateException {
		path = path.trim();
		initNative();
		if (m_nNativeContext != 0) {
			native_enableDropFrame(dropFrameEnabled);
			native_setDataSource(path);
		}
	}

	/**
	 * Binds the handler to the caller's looper if it has one, else to the main looper, so listener
	 * callbacks run on that thread. The weak reference lets native code post back without holding
	 * the player strongly.
	 */
	private void initNative() {
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			eventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			eventHandler = new EventHandler(this, looper);
		} else {
			eventHandler = null;
		}
		native_setup(new WeakReference<RdMediaPlayer>(this),
				RecorderManager.getInstance().isDebugable());
	}

	public final void setSurface(Surface sf) {
		surface=sf;
		
		if (m_nNativeContext != 0) {
			native_setVideoSurface(sf);
		} else if (mediaPlayer != null) {
			mediaPlayer.setSurface(sf);
		}
	}

	/**
	 * A null holder clears the native surface; otherwise the holder's Surface is used.
	 */
	public final void setDisplay(SurfaceHolder sh) {
		this.surfaceHolder = sh;
		if (m_nNativeContext != 0) {
			if (surfaceHolder == null)
				native_setVideoSurface(null);
			else
				native_setVideoSurface(surfaceHolder.getSurface());
		} else if (mediaPlayer != null) {
			mediaPlayer.setDisplay(surfaceHolder);
		}
	}

	public final void seekTo(int msec) throws IllegalStateException {
		traceCall("seekTo:" + msec);
		if (m_nNativeContext != 0) {
			native_seekTo(msec);
		} else if (mediaPlayer != null) {
			mediaPlayer.seekTo(msec);
		}
	}

	/**
	 * Goes to native without checking the context, so there is no mediaPlayer path.
	 */
	public final void setMute(boolean mute) {
		muted = mute;
		native_mute(muted);
	}

	public final void prepareAsync() throws IllegalStateException {
		if (m_nNativeContext != 0) {
			native_prepareAsync();
		} else if (mediaPlayer != null) {
			mediaPlayer.prepareAsync();
		}
	}

	/**
	 * Unlike release, keeps the listeners and handler, so the player can be given a new source and
	 * prepared again.
	 */
	public final void reset() {
		traceCall("reset");
		prepared = false;
		if (eventHandler != null) {
			eventHandler.removeCallbacks(progressRunnable);
		}
		if (m_nNativeContext != 0) {
			native_reset();
		} else if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
		resetVideoSize();
	}
     
	private final void resetVideoSize() {
		videoWidth = 1;
		videoHeight = 1;
	}

	/**
	 * Unregisters from RecorderManager and drops all listeners before releasing the engine, so
	 * events that arrive later find no listener to call. Then it stops progress, drops the
	 * surfaces and requests garbage collection.
	 */
	public void release() {
		traceCall("release");
		resetVideoSize();
		RecorderManager.getInstance().unregisterPlayer(this);
		prepared = false;
		completionListener = null;
		errorListener = null;
		infoListener = null;
		preparedListener = null;
		videoSizeChangedListener = null;
		progressListener = null;
		if (m_nNativeContext != 0) {
			native_release();
		} else if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		if (eventHandler != null) {
			eventHandler.removeCallbacks(progressRunnable);
		}
		surface=null;
		surfaceHolder = null;
		System.gc();
	}

	public final boolean isPlaying() {
		if (m_nNativeContext != 0) {
			return native_isPlaying();
		} else if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		}
		return false;
	}

	/**
	 * The first progress report comes 100 ms after start; later reports repeat every 300 ms.
	 */
	public final void start() throws IllegalStateException {
		traceCall("start");
		if (m_nNativeContext != 0) {
			native_start();
			if (eventHandler != null) {
				eventHandler.postDelayed(progressRunnable, 100);
			}
		} else if (mediaPlayer != null) {
			mediaPlayer.start();
			if (eventHandler != null) {
				eventHandler.postDelayed(progressRunnable, 100);
			}
		}
	}

	public final void pause() throws IllegalStateException {
		traceCall("pause");
		if (m_nNativeContext != 0) {
			native_pause();
			if (eventHandler != null) {
				eventHandler.removeCallbacks(progressRunnable);
			}
		} else if (mediaPlayer != null) {
			mediaPlayer.pause();
			if (eventHandler != null) {
				eventHandler.removeCallbacks(progressRunnable);
			}
		}
	}

	public final void stop() throws IllegalStateException {
		traceCall("stop");
		if (m_nNativeContext != 0) {
			native_stop();
			if (eventHandler != null) {
				eventHandler.removeCallbacks(progressRunnable);
			}
		} else if (mediaPlayer != null) {
			mediaPlayer.stop();
			if (eventHandler != null) {
				eventHandler.removeCallbacks(progressRunnable);
			}
		}
	}

	/**
	 * Returns -1 when no engine exists; getDuration returns 0 in that case.
	 */
	public final int getCurrentPosition() {
		if (m_nNativeContext != 0) {
			return native_getCurrentPosition();
		} else if (mediaPlayer != null) {
			return mediaPlayer.getCurrentPosition();
		}
		return -1;
	}

	public final int getDuration() {
		if (m_nNativeContext != 0) {
			return native_getDuration();
		} else if (mediaPlayer != null) {
			return mediaPlayer.getDuration();
		}
		return 0;
	}

	/**
	 * Native only; ignored when there is no native context.
	 */
	public final void setRateRange(long start, long end, float speed) {
		if (m_nNativeContext != 0) {
			native_setRateRange(start, end, speed);
		}
	}

	public final void setPreparedListener(OnPreparedListener listener) {
		this.preparedListener = listener;
	}

	public final void setCompletionListener(OnCompletionListener listener) {
		this.completionListener = listener;
	}

	public final void setErrorListener(OnErrorListener listener) {
		this.errorListener = listener;
	}

	public final void setProgressListener(OnProgressListener listener) {
		this.progressListener = listener;
	}

	public final void setInfoListener(OnInfoListener listener) {
		this.infoListener = listener;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	/*
	 * Called from native code when an event happens. The event is passed on
	 * to the EventHandler; the weak reference keeps the native side safe if
	 * the player has already been collected.
	 */
	@SuppressWarnings("rawtypes")
	private static void postEventFromNative(Object mediaplayer_ref, int what,
			int arg1, int arg2, Object obj) {
		// Unwraps the weak reference set up in initNative. If the player was collected or has no
		// handler, the event is dropped; otherwise what, arg1, arg2 and obj move unchanged into a
		// Message.
		RdMediaPlayer mp = (RdMediaPlayer) ((WeakReference) mediaplayer_ref)
				.get();
		if (mp == null) {
			return;
		}
		if (mp.eventHandler != null) {
			Message m = mp.eventHandler.obtainMessage(what, arg1, arg2, obj);
			mp.eventHandler.sendMessage(m);
		}
	}

	/**
	 * An inner class, so it reads and writes the outer player's fields and listeners directly;
	 * player refers to the same instance.
	 */
	@SuppressLint("HandlerLeak")
	private class EventHandler extends Handler {
		private RdMediaPlayer player;

		public EventHandler(RdMediaPlayer player, Looper looper) {
			super(looper);
			this.player = player;
		}

		@Override
		public void handleMessage(Message msg) {
			// Events that arrive while the context is zero are logged and discarded.
			if (player.m_nNativeContext == 0) {
				Log.w("RdMediaPlayer",
						"mediaplayer went away with unhandled events");
				return;
			}
			switch (msg.what) {
			case 5: // 视频尺寸发生变化
				videoWidth = msg.arg1;
				videoHeight = msg.arg2;
				if (videoSizeChangedListener != null) {
					videoSizeChangedListener.onVideoSizeChanged(player,videoWidth, videoHeight);
				}
				break;
			case 0:
				break;
			// Each prepared event, in any instance, takes the next value of the shared counter.
			// The first player prepared gets index 1 and the next gets 2, and a player prepared
			// twice uses up two values. Registration with RecorderManager happens only when a
			// prepared listener is set.
			case 1: // prepared
				videoWidth = msg.arg1;
				videoHeight = msg.arg2;
				prepared = true;
				setAudioMixIndex(nextAudioMixIndex);
				nextAudioMixIndex++;
				if (preparedListener != null) {
					preparedListener.onPrepared(player);
					RecorderManager.getInstance().registerPlayer(RdMediaPlayer.this);
				}
				break;
			// Completion stops progress reporting; removeCallbacks here acts on this handler
			// itself.
			case 2: // playback complete
				if (completionListener != null) {
					completionListener.onCompletion(player);
				}
				if (eventHandler != null) {
					removeCallbacks(progressRunnable);
				}
				break;
			// Clearing prepared makes later mix-target calls log and return until another prepared
			// event arrives.
			case 100: // error
				Log.e("RdMediaPlayer", m_nNativeContext + "->Error ("
						+ msg.arg1 + "," + msg.arg2 + ")");
				prepared = false;
				if (errorListener != null) {
					errorListener.onError(player, msg.arg1, msg.arg2);
				}
				if (eventHandler != null) {
					removeCallbacks(progressRunnable);
				}
				break;
			// Logs every info event except track lagging, then passes it on whatever the listener
			// returns.
			case 200: // info
				if (msg.arg1 != MEDIA_INFO_VIDEO_TRACK_LAGGING)
					Log.i("RdMediaPlayer","Info (" + msg.arg1 + "," + msg.arg2 + ")");
				if (infoListener != null) {
					infoListener.onInfo(player, msg.arg1, msg.arg2);
				}
				// No real default action so far.
				break;
			default:
				Log.e("RdMediaPlayer", "Unknown message type " + msg.what);
			}
		}
	}

	/**
	 * Releases native resources only if a context still exists when the object is collected.
	 */
	@Override
	protected void finalize() {
		if (m_nNativeContext != 0) {
			native_finalize();
		}
	}

	public final void setMixVideoTarget(RectF rect) {
		setMixVideoTarget(rect, false);
	}

	/**
	 * A rect with positive width and height enables mixing: RectF(10,20,110,70) sends left 10, top
	 * 20, width 100, height 50 and registers the player. A null or empty rect disables mixing and
	 * unregisters it. If the player is not prepared, the call only logs.
	 */
	public final void setMixVideoTarget(RectF rect, boolean swapWH) {
		if (prepared) {
			if (rect != null && rect.width() > 0 && rect.height() > 0) {
				native_setVideoMixTarget(true, rect.left, rect.top, rect.width(), rect.height(), swapWH);
				RecorderManager.getInstance().registerPlayer(RdMediaPlayer.this);
			} else {
				native_setVideoMixTarget(false, 0, 0, 0, 0, false);
				RecorderManager.getInstance().unregisterPlayer(RdMediaPlayer.this);
			}
		} else {
			Log.e("RdMediaPlayer", "unprepared, state is " + prepared);
		}
	}

	/**
	 * Passes the offset only while prepared; otherwise it logs.
	 */
	public final void setMixVideoTargetOff(float offset) {
		if (prepared) {
			native_setVideoMixTargetOff(offset);
		} else {
			Log.e("RdMediaPlayer","setMixVideoTargetOff, state is " + prepared);
		}
	}

	/**
	 * Debug logging follows RecorderManager's debug flag.
	 */
	private void traceCall(String c) {
		if (RecorderManager.getInstance().isDebugable()) {
			Log.d("RdMediaPlayer", c);
		}
	}

	/**
	 * Static and shared by all instances; it is incremented on the handler thread without
	 * synchronization.
	 */
	private static int nextAudioMixIndex = 1;

	/**
	 * Public and goes straight to native with no prepared or context check; the prepared event
	 * calls it automatically.
	 */
	public void setAudioMixIndex(int index) {
		native_setAudioMixIndex(index);
	}

	/**
	 * Native bridge methods implemented in the engine library; the instance methods act on the
	 * context held in m_nNativeContext.
	 */
	private static final native void native_init();

	private final native void native_setup(Object mediaplayer_this,
			boolean debugable);

	private final native void native_finalize();

	private native void native_setDataSource(String filename);

	private native void native_seekTo(int msec);

	private native void native_mute(boolean enabled);

	private native void native_prepareAsync();

	private native void native_reset();

	private native void native_release();

	private native boolean native_isPlaying();

	private native void native_start();

	private native void native_pause();

	private native void native_stop();

	private native int native_getCurrentPosition();

	private native int native_getDuration();

	private native void native_setVideoSurface(Surface view);

	private native void native_setRateRange(long mStartTimeUs, long mEndTimeUs, float mTargetFrameRate);

	private static synchronized native boolean native_getSnapshot(long nativeContext, Bitmap bitmap, boolean smooth);

	private native void native_enableDropFrame(boolean enabled);

	private native void native_setAutoRepeat(boolean enabled);

	private native void native_setTimeRange(int start, int end);

	private native void native_setVideoMixTarget(boolean enable, float left, float top, float width, float height, boolean swapWH);

	private native void native_setVideoMixTargetOff(float offset);

	private native void native_setAudioMixIndex(int index);
}
