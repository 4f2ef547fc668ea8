// Engine stand-in for the native side of RdMediaPlayer (the engine's media player). It gives the
// player a native context, reads the file's own header on prepare (EngineMedia), reports prepared
// with the video size or an error when the file cannot be read, and plays its time range on an
// EngineClock, reporting completion at its end.

import com.rd.recorder.RdMediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = RdMediaPlayer.class, isInAndroidSdk = false)
public class ShadowRdMediaPlayer {
    @RealObject
    private RdMediaPlayer player;
    private Object weakPlayer;
    private String path;
    private EngineMedia media;
    private int rangeStart;
    private int rangeEnd;

    private final EngineClock clock = new EngineClock(new EngineClock.Listener() {
        @Override
        public void onEnd(boolean repeating) {
            if (!repeating) {
                post(2, 0, 0);
            }
        }
    });

    private void post(int what, int arg1, int arg2) {
        ReflectionHelpers.callStaticMethod(RdMediaPlayer.class, "postEventFromNative",
                ClassParameter.from(Object.class, weakPlayer), ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2),
                ClassParameter.from(Object.class, null));
    }

    @Implementation
    protected void native_setup(Object playerReference, boolean debugable) {
        weakPlayer = playerReference;
        ReflectionHelpers.setField(player, "m_nNativeContext", ShadowEnhanceVideoEditor.NEXT_CONTEXT.getAndIncrement());
    }

    @Implementation
    protected void native_setDataSource(String filename) {
        path = filename;
    }

    @Implementation
    protected void native_setTimeRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    /** Error 1 (unknown) with -1004 (I/O), as a media player reports a file it cannot read. */
    @Implementation
    protected void native_prepareAsync() {
        media = path != null ? EngineMedia.read(path) : null;
        if (media == null) {
            post(100, 1, -1004);
            return;
        }
        int end = rangeEnd > rangeStart ? Math.min(rangeEnd, media.durationMs) : media.durationMs;
        clock.setRange(Math.min(rangeStart, end), end);
        post(1, media.width, media.height);
    }

    @Implementation
    protected void native_setAutoRepeat(boolean enabled) {
        clock.autoRepeat = enabled;
    }

    @Implementation
    protected void native_start() {
        if (media != null) {
            clock.start();
        }
    }

    @Implementation
    protected void native_pause() {
        clock.pause();
    }

    @Implementation
    protected void native_stop() {
        clock.stop();
    }

    @Implementation
    protected void native_seekTo(int msec) {
        clock.seekTo(msec);
    }

    @Implementation
    protected boolean native_isPlaying() {
        return clock.isPlaying();
    }

    @Implementation
    protected int native_getCurrentPosition() {
        return clock.position();
    }

    @Implementation
    protected int native_getDuration() {
        return media != null ? media.durationMs : 0;
    }

    @Implementation
    protected void native_reset() {
        clock.stop();
        media = null;
        path = null;
    }

    @Implementation
    protected void native_release() {
        native_reset();
        ReflectionHelpers.setField(player, "m_nNativeContext", 0L);
    }
}
