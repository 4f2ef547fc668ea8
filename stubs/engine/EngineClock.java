// Engine stand-in: the play clock of the engine's players (the editor's and RdMediaPlayer's).
// The position runs with the device clock (Robolectric's) from the last start or seek, within the
// range [from, to]; at its end the clock starts again when auto-repeat is set, else it stops, and
// either way it tells its owner on the main looper.

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

class EngineClock {
    interface Listener {
        void onEnd(boolean repeating);
    }

    boolean autoRepeat;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private int from;
    private int to;
    private int base;
    private long startedAt;
    private boolean playing;
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            if (autoRepeat) {
                seekTo(from);
            } else {
                base = to;
                playing = false;
            }
            listener.onEnd(playing);
        }
    };

    EngineClock(Listener listener) {
        this.listener = listener;
    }

    void setRange(int from, int to) {
        this.from = from;
        this.to = Math.max(from, to);
        seekTo(base);
    }

    int duration() {
        return to;
    }

    int position() {
        return playing ? (int) Math.min(to, base + SystemClock.uptimeMillis() - startedAt) : base;
    }

    boolean isPlaying() {
        return playing;
    }

    /** Starts from the start again once the end was reached. */
    void start() {
        if (!playing) {
            playing = true;
            seekTo(base >= to ? from : base);
        }
    }

    void pause() {
        base = position();
        playing = false;
        handler.removeCallbacks(end);
    }

    void stop() {
        pause();
        base = from;
    }

    void seekTo(int ms) {
        base = Math.max(from, Math.min(to, ms));
        startedAt = SystemClock.uptimeMillis();
        handler.removeCallbacks(end);
        if (playing) {
            handler.postDelayed(end, to - base);
        }
    }
}
