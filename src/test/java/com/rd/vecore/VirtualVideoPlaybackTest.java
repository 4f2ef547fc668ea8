/*
 * Plays a one-scene video, made from the clip.mp4 test resource, in a VirtualVideoView inside a
 * Robolectric activity. It advances the main looper clock to drive preparation, position and
 * completion. The listener appends each callback to events, so the test can compare the whole
 * ordered sequence: a callback that is missing, repeated or extra makes it fail.
 */
package com.rd.vecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.rd.vecore.models.Scene;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playback of a composed video in its view, on the engine stand-in (stubs/engine).
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualVideoPlaybackTest {
    /**
     * Written only by the listener callbacks, in the order they arrive.
     */
    private final List<String> events = new ArrayList<>();
    private VirtualVideo video;

    @Before
    public void setUp() throws Exception {
        video = new VirtualVideo();
        // The resource URL is turned into a file-system path through toURI, because the Scene is
        // given a path string.
        video.addScene(new Scene(new File(getClass().getResource("/engine/clip.mp4").toURI()).getPath()));
    }

    /**
     * Moves the main looper clock forward by ms and runs the tasks that fall due in that time;
     * idle(0) runs only the tasks due now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playbackPreparesAndPlaysToTheEnd() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VirtualVideoView view = new VirtualVideoView(activity, null);
        view.setOnPlaybackListener(new VirtualVideoView.VideoViewListener() {
            @Override
            public void onPlayerPrepared() {
                events.add("prepared");
            }

            @Override
            public boolean onPlayerError(int what, int extraInfo) {
                events.add("error " + what);
                return false;
            }

            @Override
            public void onPlayerCompletion() {
                events.add("completed");
            }

            @Override
            public void onGetCurrentPosition(float seconds) {
            }
        });
        // Playback is built and started before the view is attached to a window.
        video.build(view);
        view.start();
        // the surface comes with the window
        activity.setContentView(view);
        // Runs the tasks posted when the view was attached, after which preparation has been
        // reported exactly once and playback is running.
        idle(0);
        assertEquals(Arrays.asList("prepared"), events);
        assertTrue(view.isPlaying());
        float duration = view.getDuration();
        // The view's duration equals the composed video's, to within 1 ms.
        assertEquals(video.getDuration(), duration, 0.001f);

        idle(1000);
        // After 1000 ms of looper time the position is 1 s, so the position follows the looper
        // clock.
        assertEquals(1f, view.getCurrentPosition(), 0.001f);
        // A full duration more of looper time goes past the end, so completion must fire just once
        // and the position must stop at the duration.
        idle((long) (duration * 1000));
        assertEquals(Arrays.asList("prepared", "completed"), events);
        assertFalse(view.isPlaying());
        assertEquals(duration, view.getCurrentPosition(), 0.001f);
        ((ViewGroup) view.getParent()).removeView(view);
        // Called after the view has been removed from its parent.
        view.cleanUp();
    }
}
