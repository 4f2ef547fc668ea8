// Engine stand-in for the native side of EnhanceVideoEditor (the video engine's editor; the
// engine itself is not rebuilt). It gives the editor a native context, composes the timeline from
// the data sources it is handed, plays it on an EngineClock, "saves" it in the time it lasts into
// a header-only file (EngineMedia), and reads media info from the file's own header (an image's
// size from the image). Snapshots draw an image source into the bitmap; a video frame, which the
// stand-in cannot decode, leaves the bitmap as it was given. Images are read with the JDK's
// ImageIO, as Robolectric's default (legacy) BitmapFactory answers 100x100 for any file. Events
// go back through the editor's own postEventFromNative, as the engine's do.

import android.graphics.Bitmap;

import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AudioObject;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.Transition;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.transition.TransitionBlinkBlack;
import com.rd.xpk.editor.transition.TransitionBlinkWhite;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

@Implements(value = EnhanceVideoEditor.class, isInAndroidSdk = false)
public class ShadowEnhanceVideoEditor {
    static final AtomicLong NEXT_CONTEXT = new AtomicLong(1);

    @RealObject
    private EnhanceVideoEditor editor;
    private Object weakEditor;
    private final List<MediaObject> sources = new ArrayList<>();
    private boolean prepared;
    private int[] saveVideo;
    private int[] saveAudio;
    private String savePath;

    private final EngineClock playback = new EngineClock(new EngineClock.Listener() {
        @Override
        public void onEnd(boolean repeating) {
            if (repeating) {
                post(200, EnhanceVideoEditor.MEDIA_INFO_RESTART_WHILE_AUTO_REPEAT, 0);
            } else {
                post(2, 0, 0);
            }
        }
    });

    private final EngineClock saving = new EngineClock(new EngineClock.Listener() {
        @Override
        public void onEnd(boolean repeating) {
            int result = EnhanceVideoEditor.RESULT_SUCCESS;
            try {
                EngineMedia.write(savePath, saving.duration(), saveVideo[5], saveVideo[6],
                        hasAudio() && saveAudio != null ? saveAudio[2] : 0, saveAudio != null ? saveAudio[1] : 0);
            } catch (IOException e) {
                result = EnhanceVideoEditor.RESULT_CORE_ERROR_UNKNOWN;
            }
            savePath = null;
            post(200, 102, result);
        }
    });

    /** Hands an event to the editor the way the engine does. */
    private void post(int what, int arg1, int arg2) {
        ReflectionHelpers.callStaticMethod(EnhanceVideoEditor.class, "postEventFromNative",
                ClassParameter.from(Object.class, weakEditor), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, null));
    }

    /**
     * The length of the composed timeline. Items with a timeline sit where it says; videos and
     * images without one play one after another, and a transition between two of them overlaps
     * them by its length, unless it blinks (the rule VirtualVideo.getDuration follows). Audio
     * counts only when there is nothing to show.
     */
    private int timelineEnd() {
        int linear = 0;
        int timed = 0;
        int audio = 0;
        for (MediaObject item : sources) {
            int from = item.getTimelineFrom();
            int to = item.getTimelineTo();
            if (from < 0 || to < 0) {
                continue; // placed from the end, so it does not lengthen the timeline
            }
            if (item instanceof AudioObject) {
                audio = Math.max(audio, to > from ? to : item.getDuration());
            } else if (to > from) {
                timed = Math.max(timed, to);
            } else if (item instanceof Transition) {
                linear -= overlap(item);
            } else if (item instanceof ImageObject && !(item instanceof SubtitleEffectsObject)) {
                linear += item.getDuration();
            }
        }
        int visual = Math.max(linear, timed);
        return visual > 0 ? visual : audio;
    }

    /** How long a transition overlaps its two items: its length, unless it blinks. */
    private static int overlap(MediaObject transition) {
        return transition instanceof TransitionBlinkBlack || transition instanceof TransitionBlinkWhite
                ? 0 : transition.getDuration();
    }

    /**
     * The image or video on the main track at position, as timelineEnd lays them out: each
     * starts where the one before ends, less the overlap of a transition into it (a
     * transition's pair holds the two ids, the second in its low half).
     */
    private MediaObject shownAt(int position) {
        MediaObject shown = null;
        int start = 0;
        for (MediaObject item : sources) {
            if (item instanceof ImageObject && !(item instanceof SubtitleEffectsObject)
                    && item.getTimelineTo() >= 0 && item.getTimelineTo() <= item.getTimelineFrom()) {
                for (MediaObject transition : sources) {
                    if (transition instanceof Transition && item.getId() == (int) ReflectionHelpers
                            .callInstanceMethod(transition, "native_getInteger", ClassParameter.from(int.class, 24))) {
                        start -= overlap(transition);
                    }
                }
                if (position >= start && position < start + item.getDuration()) {
                    shown = item;
                }
                start += item.getDuration();
            }
        }
        return shown;
    }

    /** The image file at path; null when it is none or cannot be read. */
    private static BufferedImage readImage(String path) {
        try {
            return path != null ? ImageIO.read(new File(path)) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Draws the image file at path over the whole bitmap; false when it is no image. */
    private static boolean drawImage(String path, Bitmap bitmap) {
        BufferedImage image = readImage(path);
        if (image == null) {
            return false;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = image.getRGB(i % w * image.getWidth() / w, i / w * image.getHeight() / h);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return true;
    }

    /** A frame of a file: failure unless it is an image, or a video that lasts to position. */
    @Implementation
    protected static int native_getSnapshot(String path, Bitmap bitmap, int position, boolean exMode) {
        if (position < 0) {
            return -1;
        }
        EngineMedia media = EngineMedia.read(path);
        return drawImage(path, bitmap) || media != null && position <= media.durationMs ? 0 : -1;
    }

    /** Action 1 takes the frame at position of a non-empty timeline; the others (start, reset) succeed. */
    @Implementation
    protected int native_getSnapshot(int action, int position, Bitmap bitmap) {
        if (action != 1) {
            return 0;
        }
        int end = timelineEnd();
        if (end <= 0 || position < 0 || position > end) {
            return -1;
        }
        MediaObject shown = shownAt(position);
        if (shown != null) {
            drawImage(shown.getMediaFilePath(), bitmap);
        }
        return 0;
    }

    private boolean hasAudio() {
        for (MediaObject item : sources) {
            if (item instanceof AudioObject || item instanceof VideoObject && ((VideoObject) item).isHasAudio()) {
                return true;
            }
        }
        return false;
    }

    /** An image has its size and no duration. */
    @Implementation
    protected static int native_getMediaInfo(String path, int[] video, int[] audio, String[] extras) {
        EngineMedia media = EngineMedia.read(path);
        if (media == null) {
            BufferedImage image = readImage(path);
            if (image == null) {
                return -1;
            }
            if (video != null) {
                video[5] = image.getWidth();
                video[6] = image.getHeight();
            }
            return 0;
        }
        if (video != null && media.width > 0) {
            video[5] = media.width;
            video[6] = media.height;
            video[11] = media.durationMs;
        }
        if (audio != null && media.hasAudio()) {
            audio[1] = media.sampleRate;
            audio[2] = media.channels;
            audio[5] = media.bitrate();
        }
        return media.durationMs;
    }

    @Implementation
    protected void native_setup(Object editorReference, Object assets) {
        weakEditor = editorReference;
        ReflectionHelpers.setField(editor, "m_lNativeContext", NEXT_CONTEXT.getAndIncrement());
    }

    @Implementation
    protected void native_reset() {
        playback.stop();
        sources.clear();
        prepared = false;
    }

    @Implementation
    protected void native_release() {
        native_reset();
        saving.stop();
        ReflectionHelpers.setField(editor, "m_lNativeContext", 0L);
    }

    @Implementation
    protected int native_addDataSource(MediaObject item) {
        sources.add(item);
        return 0;
    }

    @Implementation
    protected int native_addAudioSource(MediaObject audio, boolean clear) {
        if (clear) {
            for (Iterator<MediaObject> it = sources.iterator(); it.hasNext(); ) {
                if (it.next() instanceof AudioObject) {
                    it.remove();
                }
            }
        }
        return audio == null || sources.add(audio) ? 0 : -1;
    }

    @Implementation
    protected int native_updateDataSource(MediaObject oldItem, MediaObject newItem, boolean flag) {
        sources.remove(oldItem);
        return newItem == null || sources.add(newItem) ? 0 : -1;
    }

    @Implementation
    protected int native_prepare(int width, int height, int renderMode, int flags) {
        playback.setRange(0, timelineEnd());
        prepared = true;
        return 0;
    }

    /** Reports the composed size, then prepared. */
    @Implementation
    protected void native_prepareAsync(int width, int height, int decodeThreads, int swDecoderSize, boolean autoRepeat) {
        native_prepare(width, height, 0, 0);
        playback.autoRepeat = autoRepeat;
        post(5, width, height);
        post(1, 0, 0);
    }

    @Implementation
    protected int native_setAutoRepeat(boolean autoRepeat) {
        playback.autoRepeat = autoRepeat;
        return 0;
    }

    @Implementation
    protected void native_start() {
        if (prepared) {
            playback.start();
        }
    }

    @Implementation
    protected void native_pause() {
        playback.pause();
    }

    @Implementation
    protected void native_stop() {
        playback.stop();
    }

    @Implementation
    protected void native_seekTo(int position) {
        playback.seekTo(position);
    }

    @Implementation
    protected boolean native_isPlaying() {
        return playback.isPlaying();
    }

    @Implementation
    protected int native_getCurrentPosition() {
        return playback.position();
    }

    @Implementation
    protected int native_getDuration() {
        return playback.duration();
    }

    /** Takes the output size and audio format; positive when there is something to save at a size. */
    @Implementation
    protected int native_setSaveParam(int[] video, int[] audio, double outputRatio, int saveMode) {
        if (video == null || video[5] <= 0 || video[6] <= 0 || timelineEnd() <= 0) {
            return EnhanceVideoEditor.RESULT_INVALID_PARAM;
        }
        saveVideo = video.clone();
        saveAudio = audio != null ? audio.clone() : null;
        return 1;
    }

    /** Saves in the time the timeline lasts: start now, progress on request, the end at its end. */
    @Implementation
    protected int native_save(String path, String secondaryPath, double availableMegabytes) {
        if (saveVideo == null || path == null) {
            return EnhanceVideoEditor.RESULT_INVALID_PARAM;
        }
        savePath = path;
        saving.setRange(0, timelineEnd());
        saving.stop();
        saving.start();
        post(200, 101, 0);
        return EnhanceVideoEditor.RESULT_SUCCESS;
    }

    @Implementation
    protected int native_getSavingProgress() {
        return saving.duration() > 0 ? saving.position() * 1000 / saving.duration() : 0;
    }

    @Implementation
    protected int native_cancelSave() {
        if (savePath == null) {
            return -1;
        }
        saving.pause();
        savePath = null;
        post(200, 102, EnhanceVideoEditor.RESULT_SAVE_CANCEL);
        return 0;
    }
}
