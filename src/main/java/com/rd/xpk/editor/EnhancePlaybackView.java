/*
 * A GL-backed view that collects media and audio sources, builds an EnhanceVideoEditor once its
 * surface exists, and drives playback while reporting progress and events to a PlaybackListener.
 * Calls made before preparation (start, pause, seekTo) record intent in startOnPrepared, paused
 * and pendingSeekPosition and try prepareEditor; onPrepared later replays them in a fixed order.
 * prepareEditor needs a ready surface, a source list, no editor mid-creation and no reset in
 * progress; surfaceDestroyed tears the editor down again. Custom filter paths live in static
 * tables shared by every instance and are handed to each new editor. Audio focus is requested only
 * when enabled, and focus changes pause and resume playback.
 */
package com.rd.xpk.editor;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.utils.EditorUtils;
import com.rd.xpk.editor.utils.NativeLibraryLoader;
import com.rd.xpk.view.GL2ViewBase;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class EnhancePlaybackView extends GL2ViewBase implements EditorControl {
    /**
     * Callbacks for playback events; onGetCurrentPosition fires about every 40 ms while playing,
     * and once more with the duration on completion unless an error was seen.
     */
    public interface PlaybackListener {

        void onGetCurrentPosition(EnhancePlaybackView view, int currentPosition);

        void onPlayerCompletion(EnhancePlaybackView view);

        boolean onPlayerError(EnhancePlaybackView view, int what, int extra);

        void onPlayerPrepared(EnhancePlaybackView view);
    }

    /**
     * Sent to the info listener, with a null editor, each time prepareEditor is about to build a
     * new editor.
     */
    public static final int INFO_WHAT_PLAYBACK_PREPARING = 2;

    /**
     * Static, so shared by all views: index to path here, and path hashCode to index below, so
     * registering the same path again returns the same index.
     */
    private static SparseArray<String> customFilterPaths = new SparseArray<>();
    private static SparseArray<Integer> customFilterIndexes = new SparseArray<>();

    private SurfaceRenderer renderer;
    private EnhanceVideoEditor editor;
    private EnhanceVideoEditor.MediaObjectList sources;
    private EnhanceVideoEditor.OnInfoListener infoListener;

    private boolean autoRepeat;
    private boolean calcSquare;
    private boolean paused;
    private boolean prepared;
    /**
     * True while resetEditor runs; prepareEditor refuses to build an editor during that time.
     */
    private boolean resetting;
    /**
     * True from prepareAsyncInternal until onPrepared or an error, so a second prepare is not
     * started meanwhile.
     */
    private boolean editorCreated;

    private int audioNsLevel;

    private boolean surfaceReady;
    private boolean startOnPrepared;
    private boolean audioFocusRequested;
    private boolean pausedByFocusLoss;


    /**
     * A negative value means no seek is pending; seekTo stores a position here before preparation.
     */
    private int pendingSeekPosition = -1;
    protected int m_nVideoWidth;
    protected int m_nVideoHeight;
    private float fixedAspectRatio = 0f;
    private int maximumWH = 640;

    private int swDecoderSize = 230400;

    /**
     * First registered custom filter gets 111, the next 112, and so on.
     */
    private final int baseFilterIndex = 111;
    protected boolean m_bGotError;
    protected PlaybackListener m_listener;

    private EnhanceVideoEditor.OnPreparedListener preparedListener = new EnhanceVideoEditor.OnPreparedListener() {
        @Override
        public void onPrepared(EnhanceVideoEditor videoEditor) {
            EnhancePlaybackView.this.onPrepared(videoEditor);
        }
    };

    private EnhanceVideoEditor.OnVideoSizeChangedListener videoSizeListener = new EnhanceVideoEditor.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(EnhanceVideoEditor videoEditor, int width, int height) {
            m_nVideoWidth = width;
            m_nVideoHeight = height;
            if (renderer != null) {
                // Width over height in float division, e.g. 1280x720 gives about 1.78.
                renderer.setAspectRatio((float) m_nVideoWidth / m_nVideoHeight);
            }
        }
    };

    private EnhanceVideoEditor.OnCompletionListener completionListener = new EnhanceVideoEditor.OnCompletionListener() {
        @Override
        public void onCompletion(EnhanceVideoEditor videoEditor) {
            EnhancePlaybackView.this.onCompletion(videoEditor);
        }
    };

    private EnhanceVideoEditor.OnErrorListener errorListener = new EnhanceVideoEditor.OnErrorListener() {
        @Override
        public boolean onError(EnhanceVideoEditor videoEditor, int what, int extra) {
            // Clearing editorCreated lets prepareEditor build a new editor later; the listener's
            // result goes back to the editor, and false when no listener is set.
            editorCreated = false;
            m_bGotError = true;
            removeCallbacks(progressRunnable);
            if (m_listener != null) {
                return m_listener.onPlayerError(EnhancePlaybackView.this, what, extra);
            } else {
                return false;
            }
        }
    };

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Without a listener the runnable does not repost, so polling stops; it also stops on
            // the first tick after playback is no longer playing.
            if (m_listener != null) {
                m_listener.onGetCurrentPosition(EnhancePlaybackView.this, getCurrentPosition());
                if (isPlaying()) {
                    postDelayed(this, 40);
                }
            }
        }
    };

    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Transient loss pauses and marks the pause as focus-caused; permanent loss pauses and
            // abandons focus without marking, so a later gain does not restart playback.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (!isPlaying()) {
                        return;
                    }
                    pause();
                    pausedByFocusLoss = true;
                    return;
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Starts only if playback was paused by a focus loss, not by the user.
                    if (pausedByFocusLoss) {
                        pausedByFocusLoss = false;
                        start();
                    }
                    return;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (isPlaying()) {
                        pause();
                    }
                    abandonAudioFocus();
                    return;
                default:
                    return;
            }
        }
    };

    private void abandonAudioFocus() {
        // Checks the setting flag, not whether a request was granted.
        if (audioFocusRequested) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    private ArrayList<AudioObject> audioObjects = new ArrayList<>();
    private AudioManager audioManager;

    public EnhancePlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        calcSquare = true;
        // Uses the class-based lookup on Marshmallow and later, the name-based one before.
        audioManager = (AudioManager) (EditorUtils.hasMarshmallow() ? context.getSystemService(AudioManager.class)
                : context.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Passed to prepareAsyncInternal: 30 on KitKat and later, otherwise 20.
     */
    static int getDecodeThreadCount() {
        if (EditorUtils.hasKITKAT()) {
            return 30;
        } else {
            return 20;
        }
    }

    private void setVolumeStream(int streamType) {
        // Volume keys are routed only when the view sits in an Activity.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setVolumeControlStream(streamType);
        }
    }

    /**
     * Without a prepared editor, records startOnPrepared and tries to prepare, and onPrepared
     * calls start later; with resume false it also takes focus, keeps the screen on and restarts
     * 40 ms progress polling.
     */
    private void startPlayback(boolean resume) {
        try {
            if (!prepared || editor == null) {
                startOnPrepared = true;
                prepareEditor();
                return;
            }
            if (!resume) {
                requestAudioFocus();
                setKeepScreenOn(true);
                removeCallbacks(progressRunnable);
                postDelayed(progressRunnable, 40);
                setVolumeStream(AudioManager.STREAM_MUSIC);
            }
            if (!isPlaying()) {
                editor.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized with onPrepared; resetAll also drops pending start, pause and seek intents, and
     * isFinalizing also drops the listeners and the progress runnable.
     */
    private void resetEditor(boolean isFinalizing, boolean resetAll) {
        synchronized (this) {
            resetting = true;
            m_bGotError = false;
            if (resetAll) {
                paused = false;
                startOnPrepared = false;
                pendingSeekPosition = -1;
            }
            if (editor != null) {
                if (editor.isPlaying()) {
                    editor.stop();
                }
                editor.reset();
                editor.release();
                editor = null;
                removeCallbacks(progressRunnable);
                prepared = false;
                editorCreated = false;
            }
            if (isFinalizing) {
                progressRunnable = null;
                m_listener = null;
                infoListener = null;
            }
            // A partial reset, as done inside prepareEditor, keeps the noise level set before
            // preparation.
            if (resetAll || isFinalizing) audioNsLevel = 0;
            setKeepScreenOn(false);
            resetting = false;
            abandonAudioFocus();
        }
        System.gc();
    }

    /**
     * When focus requests are disabled, AudioManager is not called and false is returned;
     * startPlayback ignores the result.
     */
    private boolean requestAudioFocus() {
        return audioFocusRequested
                && audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private boolean prepareEditor() {
        // Returns true only when an asynchronous prepare was started; otherwise nothing changes
        // and false is returned.
        if (surfaceReady && !editorCreated && !resetting && sources != null) {
            if (sources.size() <= 0) {
                editorCreated = false;
                m_bGotError = true;
                removeCallbacks(progressRunnable);
                // An empty source list is reported as an error with code -275, and the listener's
                // answer is returned.
                return m_listener != null ? m_listener.onPlayerError(this, -275, 0) : false;
            }
            if (infoListener != null) {
                infoListener.onInfo(null, INFO_WHAT_PLAYBACK_PREPARING, 0, null);
            }
            // Tears down any earlier editor but keeps pending intents, which onPrepared still
            // needs.
            resetEditor(false, false);
            editor = new EnhanceVideoEditor(getContext());
            editor.setOnPreparedListener(preparedListener);
            editor.setOnVideoSizeChangedListener(videoSizeListener);
            editor.setOnCompletionListener(completionListener);
            editor.setOnErrorListener(errorListener);
            editor.setOnInfoListener(infoListener);
            // Every filter registered so far, by any instance, is registered on the new editor;
            // filters registered later reach only editors built after that.
            for (int i = 0; i < customFilterPaths.size(); i++) {
                editor.registerCustomFilter(customFilterPaths.valueAt(i));
            }
            // Media sources are sorted in place and added first; audio objects from addAudioSource
            // follow.
            EnhanceVideoEditor.sortDataSources(sources);
            for (int i = 0; i < sources.size(); i++) {
                editor.addDataSource((MediaObject) sources.get(i));
            }
            for (AudioObject object : audioObjects) {
                editor.addDataSource(object);
            }
            editor.setDisplay(renderer);
            editor.setMaximumWH(maximumWH);
            editor.setAudioNsLevel(audioNsLevel);
            editor.prepareAsyncInternal(autoRepeat, fixedAspectRatio, getDecodeThreadCount(), swDecoderSize, false, isCalcSquare());
            editorCreated = true;
            // prepared becomes true only in onPrepared.
            prepared = false;
            return true;
        }
        return false;
    }

    private void releaseEditor(boolean isFinalizing) {
        resetEditor(isFinalizing, true);
    }

    /**
     * With clear set, removes every AudioObject from both the source list and the stored audio
     * list; the stored audio is reused when an editor is rebuilt, but the result is false whenever
     * no editor exists yet.
     */
    public boolean addAudioSource(AudioObject audioObject, boolean clear) {
        if (clear) {
            if (sources != null) {
                ArrayList<MediaObject> remove = new ArrayList<>();
                for (Iterator iterator = sources.iterator(); iterator.hasNext();) {
                    MediaObject mediaObject = (MediaObject) iterator.next();
                    if (mediaObject instanceof AudioObject) {
                        remove.add(mediaObject);
                    }
                }
                for (MediaObject audio : remove) {
                    sources.removeMediaObject(audio);
                }
            }
            audioObjects.clear();
        }
        if (audioObject != null) {
            audioObjects.add(audioObject);
        }
        return editor != null ? editor.addAudioSource(audioObject, clear) : false;
    }

    public boolean addDataSource(MediaObject source) {
        // Sources cannot be added once prepared; use updatePreparedSource instead.
        if (prepared || source == null) {
            return false;
        }
        if (sources == null) {
            sources = new EnhanceVideoEditor.MediaObjectList();
        }
        return sources.addItem(source);
    }

    /**
     * Stops, drops sources and the editor, releases the renderer, then does a final release that
     * also clears the listeners.
     */
    public void cleanUp() {
        stop();
        reset();
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
        releaseEditor(true);
    }

    public int getAudioNsLevel() {
        // Before preparation this reports the stored level, which setAudioNsLevel checks against 0
        // to 3.
        return (!prepared || editor == null) ? audioNsLevel : editor.getAudioNsLevel();
    }

    public boolean getAutoRepeat() {
        return autoRepeat;
    }

    public int getCurrentPosition() {
        // Reports 0 until onPrepared has run.
        return (!prepared || editor == null) ? 0 : editor.getCurrentPostion();
    }

    public int getDuration() {
        return editor != null ? editor.getDuration() : 0;
    }

    public int getMaximumWH() {
        return maximumWH;
    }

    public int getSWDecoderSize() {
        return swDecoderSize;
    }

    public boolean getSnapshot(int positionInMs, Bitmap bitmap) {
        return editor != null ? editor.getSnapshot(positionInMs, bitmap) : false;
    }


    public EnhanceVideoEditor getVideoEditor() {
        return editor;
    }

    public int getVideoHeight() {
        return m_nVideoHeight;
    }

    public int getVideoWidth() {
        return m_nVideoWidth;
    }

    protected void initRenderer(boolean translucent, int depth, int stencil) {
        // Rendering needs the native library, so this throws when it is not loaded yet.
        if (!NativeLibraryLoader.isLibraryLoaded()) {
            throw new RuntimeException("Xpk SDK not initialized!");
        }
        setEGLContextClientVersion(3);
        setEGLConfigChooser(translucent, depth, stencil);
        renderer = new SurfaceRenderer(this);
        setRenderer(renderer);
    }

    /**
     * Render mode handed to the engine at prepare: frames are drawn when requested.
     */
    static int getRenderMode() {
        return 0;
    }

    public boolean isCalcSquare() {
        return calcSquare;
    }

    public boolean isClearFirst() {
        return renderer != null ? renderer.isClearFirst() : false;
    }

    public boolean isPlaying() {
        return editor != null ? editor.isPlaying() : false;
    }

    public boolean isRequestAudioFocus() {
        return audioFocusRequested;
    }

    /**
     * Reports the duration as the final position unless an error was seen, then completion; stops
     * polling and returns volume keys to the default stream.
     */
    protected void onCompletion(EnhanceVideoEditor editor) {
        if (m_listener != null) {
            if (!m_bGotError) {
                m_listener.onGetCurrentPosition(this, getDuration());
            }
            m_listener.onPlayerCompletion(this);
        }
        removeCallbacks(progressRunnable);
        setVolumeStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    public void onPause() {
    }

    /**
     * Order matters: a pending seek wins, otherwise it seeks to 0 unless a start or pause was
     * requested; then start, then pause. E.g. start() then seekTo(3000) before preparation: seeks
     * to 3000, then starts.
     */
    protected void onPrepared(EnhanceVideoEditor editor) {
        synchronized (this) {
            prepared = true;
            editorCreated = false;
            if (pendingSeekPosition >= 0) {
                seekTo(pendingSeekPosition);
                pendingSeekPosition = -1;
            } else if (!(paused || startOnPrepared)) {
                seekTo(0);
            }
            if (startOnPrepared) {
                startOnPrepared = false;
                start();
            }
            if (paused) {
                pause();
            }
            if (m_listener != null) {
                m_listener.onPlayerPrepared(this);
            }
        }
    }

    @Override
    public void onResume() {
    }

    public void pause() {
        // Before preparation the pause is recorded and applied in onPrepared; afterwards the flag
        // is cleared, since the pause has been done.
        if (!prepared) {
            prepareEditor();
            paused = true;
        } else if (prepared && editor != null) {
            editor.pause();
            removeCallbacks(progressRunnable);
            paused = false;
            setKeepScreenOn(false);
        }
    }

    public boolean refresh() {
        return (!prepared || editor == null) ? false : editor.refresh();
    }

    /**
     * Returns the filter index, the cached one for a path seen before, or -1 for an empty path, a
     * missing or unreadable file, or a stream with nothing available; other throwables are
     * rethrown after closing the stream.
     */
    public int registerCustomFilter(String jsonPath) {
        InputStream inputStream = null;
        try {
            if (TextUtils.isEmpty(jsonPath)) {
                return -1;
            }
            if (customFilterIndexes.get(jsonPath.hashCode()) != null) {
                return customFilterIndexes.get(jsonPath.hashCode()).intValue();
            }
            if (jsonPath.startsWith("asset://")) {
                String assetName = jsonPath.replace(jsonPath.startsWith("asset:///") ? "asset:///" : "asset://", "");
                AssetManager assetManager = getContext().getAssets();
                inputStream = assetManager.open(assetName);
            } else {
                inputStream = new FileInputStream(jsonPath);
            }
            if (inputStream.available() > 0) {
                // Index is 111 plus the number registered so far, e.g. the third distinct path
                // gets 113.
                int filterIndex = this.baseFilterIndex + customFilterPaths.size();
                customFilterPaths.put(filterIndex, jsonPath);
                customFilterIndexes.put(jsonPath.hashCode(), filterIndex);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                return filterIndex;
            }
            if (inputStream == null) {
                return -1;
            }
            try {
                inputStream.close();
                return -1;
            } catch (IOException ignored) {
                return -1;
            }
        } catch (FileNotFoundException e) {
            if (inputStream == null) {
                return -1;
            }
            try {
                inputStream.close();
                return -1;
            } catch (IOException ignored) {
                return -1;
            }
        } catch (IOException e) {
            if (inputStream == null) {
                return -1;
            }
            try {
                inputStream.close();
                return -1;
            } catch (IOException ignored) {
                return -1;
            }
        } catch (Throwable t) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            throw t;
        }
    }

    /**
     * Releases and drops all sources and audio, then fully resets the editor while keeping the
     * listeners.
     */
    public void reset() {
        if (sources != null) {
            sources.release();
            sources.clear();
            sources = null;
        }
        audioObjects.clear();
        removeCallbacks(progressRunnable);
        releaseEditor(false);
    }

    public void seekTo(int position) {
        // Before preparation the position is stored and applied in onPrepared.
        if (!prepared) {
            prepareEditor();
            pendingSeekPosition = position;
        } else if (prepared && editor != null) {
            editor.seekTo(position);
        }
    }

    public boolean setAudioNsLevel(int level) {
        // A live editor gets the level unchecked; otherwise only 0 to 3 is stored for the next
        // prepare, e.g. 4 returns false.
        if (prepared && editor != null) {
            return editor.setAudioNsLevel(level);
        }
        if (level < 0 || level > 3) {
            return false;
        }
        audioNsLevel = level;
        return true;
    }

    public void setAutoRepeat(boolean autoRepeat) {
        // Stored for the next prepare and also applied to a live editor.
        this.autoRepeat = autoRepeat;
        if (prepared && editor != null) {
            editor.setAutoRepeat(autoRepeat);
        }
    }

    @Override
    public void setBackground(Drawable drawable) {

    }

    public void setBackgroundColor(int color) {
        if (renderer != null) {
            renderer.setBackgroundColor(color);
        }
    }

    public void setCalcSquare(boolean calcSquare) {
        this.calcSquare = calcSquare;
    }

    public void setClearFirst(boolean clearFirst) {
        if (renderer != null) {
            renderer.setClearFirst(clearFirst);
        }
    }

    public boolean setFilterType(int filterType) {
        return editor != null ? editor.setFilterType(filterType) : false;
    }

    /**
     * Takes effect at the next prepareEditor, as do setMaximumWH, setSWDecoderSize and
     * setCalcSquare.
     */
    public void setFixedAspectRatio(float aspectRatio) {
        this.fixedAspectRatio = aspectRatio;
    }

    public void setLayoutMode(int mode) {
        if (renderer != null) {
            renderer.setClipMode(mode);
        }
    }

    public void setMaximumWH(int maximumWH) {
        this.maximumWH = maximumWH;
    }

    public void setOnInfoListener(EnhanceVideoEditor.OnInfoListener listener) {
        this.infoListener = listener;
    }

    public void setOnPlaybackListener(PlaybackListener listener) {
        this.m_listener = listener;
    }

    public void setRequestAudioFocus(boolean request) {
        audioFocusRequested = request;
    }

    public void setSWDecoderSize(int swDecoderSize) {
        this.swDecoderSize = swDecoderSize;
    }

    public void start() {
        startPlayback(false);
    }

    public void stop() {
        if (prepared && editor != null) {
            editor.stop();
        }
        removeCallbacks(progressRunnable);
        setKeepScreenOn(false);
        setVolumeStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        super.surfaceCreated(surfaceHolder);
        surfaceReady = true;
        prepareEditor();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        super.surfaceDestroyed(surfaceHolder);
        surfaceReady = false;
        releaseEditor(false);
    }

    /**
     * Only while prepared; the local list is kept in step so a rebuilt editor uses the new source.
     */
    public boolean updatePreparedSource(MediaObject oldSource, MediaObject newSource, boolean deleteFile) {
        if (!prepared || editor == null) {
            return false;
        }
        if (oldSource != null) {
            sources.removeMediaObject(oldSource);
        }
        if (newSource != null) {
            sources.addItem(newSource);
        }
        return editor.updateDataSource(oldSource, newSource, deleteFile);
    }
}
