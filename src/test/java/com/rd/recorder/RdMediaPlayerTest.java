/*
 * Robolectric test of RdMediaPlayer playing the test clip /engine/clip.mp4. Preparation is
 * asynchronous: the prepared listener records the video size and starts playback, and the
 * completion listener records the position at the end. The test then advances the main looper
 * clock by half the duration and by a full duration to check the position and the single
 * completion.
 */
package com.rd.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The engine's media player on its stand-in: a clip prepares with its own size and plays to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class RdMediaPlayerTest {
    @Test
    public void clipPreparesPlaysAndCompletes() throws Exception {
        final List<String> events = new ArrayList<>();
        RdMediaPlayer player = new RdMediaPlayer();
        player.setPreparedListener(new RdMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(RdMediaPlayer mp) {
                events.add("prepared " + mp.getVideoWidth() + "x" + mp.getVideoHeight());
                // Playback starts from inside the prepared callback, so idling once is enough for
                // isPlaying to hold.
                mp.start();
            }
        });
        player.setCompletionListener(new RdMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(RdMediaPlayer mp) {
                events.add("completed at " + mp.getCurrentPosition());
            }
        });
        player.setDataSource(new File(getClass().getResource("/engine/clip.mp4").toURI()).getPath());
        player.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        int duration = player.getDuration();
        // At least 2000 ms, so the half-way check falls well inside the clip.
        assertTrue(duration >= 2000);

        // Position follows the looper clock exactly: with a 2000 ms clip, idling 1000 ms gives a
        // position of 1000; integer division keeps the two sides equal for odd durations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration / 2));
        assertEquals(duration / 2, player.getCurrentPosition());
        // A further full duration passes the end, so completion fires once with the position equal
        // to the duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration));
        assertEquals(Arrays.asList("prepared 64x36", "completed at " + duration), events);
        assertFalse(player.isPlaying());
        player.release();
    }
}
