// Engine stand-in for the recorder's encoder (the native side of com.rd.recorder.Recorder). It
// keeps the video size and audio format it is set and its start parameters, starts a local
// recording on the file named in them, accepts every frame and audio buffer while recording,
// leaves a paused span out of the recorded time, keeps the players bound to it (the engine mixes
// in their sound; this stand-in mixes nothing), and on stop finishes the recording as a
// header-only MP4 file (EngineMedia): the recorded time, the video size, and the audio format
// when audio came in. There is no streaming server, so a live start fails.

import android.os.SystemClock;

import com.rd.recorder.RdMediaPlayer;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(className = "com.rd.recorder.Recorder", isInAndroidSdk = false)
public class ShadowRecorder {
    // error codes as the encoder packs them: -(line << 16 | error number)
    private static final int OPEN_FAILED = -(1 << 16 | 2);
    private static final int ENCODE_FAILED = -(1 << 16 | 8);

    private int width;
    private int height;
    private int channels;
    private int sampleRate;
    private String path;
    private long startedAt;
    /** 0 while not paused. */
    private long pausedAt;
    private int frames;
    private boolean audio;
    private RdMediaPlayer[] bound;
    /** The last start's parameters, as given. */
    private String params;

    @Implementation
    protected int applyFeature(int feature, int[] params) {
        if ((feature == 3 || feature == 11) && params != null) {
            width = params[0];
            height = params[1];
        } else if (feature == 2 && params != null) {
            channels = params[0];
            sampleRate = params[1];
        }
        return 0;
    }

    /** A local recording's parameters are "source|url|live url|0|file|speed". */
    @Implementation
    protected int startStreamTransmission(String params, int formatType, long capacity, RdMediaPlayer[] players, int readerFormat) {
        this.params = params;
        String[] parts = params.split("\\|");
        if (parts.length < 6) {
            return OPEN_FAILED;
        }
        try {
            new FileOutputStream(parts[4]).close();
        } catch (IOException e) {
            return OPEN_FAILED;
        }
        path = parts[4];
        startedAt = SystemClock.uptimeMillis();
        pausedAt = 0;
        frames = 0;
        audio = false;
        return 0;
    }

    @Implementation
    protected void onBind(RdMediaPlayer[] players) {
        bound = players;
    }

    @Implementation
    protected int videoEncodeAndTransmit() {
        return frame();
    }

    @Implementation
    protected int videoTextureEncodeAndTransmit(long currentMillis, boolean isFaceFront, int[] textureIds, int[] auxBuffer,
                                                double intensity, float[] transformMatrix, int beautifyLevel, int sharedTextureId, int renderFlag,
                                                @ClassName("com.rd.recorder.GL2Renderer") Object renderer, boolean isFilter) {
        return frame();
    }

    private int frame() {
        if (path == null) {
            return ENCODE_FAILED;
        }
        frames++;
        return 1;
    }

    @Implementation
    protected int audioEncodeAndTransmit(short[] pcm, int length) {
        audio |= path != null && length > 0;
        return 0;
    }

    @Implementation
    protected int nativeAudioBytesEncodeAndTransmit(int size, byte[] buffer, float speed, int offset, int length) {
        audio |= path != null && size > 0;
        return 0;
    }

    private int elapsed() {
        long now = pausedAt > 0 ? pausedAt : SystemClock.uptimeMillis();
        return path != null ? (int) (now - startedAt) : 0;
    }

    @Implementation
    protected int pauseStreamTransmission(RdMediaPlayer[] players) {
        pausedAt = SystemClock.uptimeMillis();
        return 0;
    }

    /** The paused span moves the start on, so it is not counted. */
    @Implementation
    protected int continueStreamTransmission(RdMediaPlayer[] players) {
        startedAt += SystemClock.uptimeMillis() - pausedAt;
        pausedAt = 0;
        return 0;
    }

    @Implementation
    protected int getRecordUploadedTime() {
        return elapsed();
    }

    @Implementation
    protected int getRecordFps() {
        return elapsed() > 0 ? frames * 1000 / elapsed() : 0;
    }

    /** 1 is a normal end. */
    @Implementation
    protected int stopStreamTransmission(RdMediaPlayer[] players) {
        if (path == null) {
            return OPEN_FAILED;
        }
        try {
            EngineMedia.write(path, elapsed(), width, height, audio ? channels : 0, sampleRate);
            return 1;
        } catch (IOException e) {
            return OPEN_FAILED;
        } finally {
            path = null;
        }
    }
}
