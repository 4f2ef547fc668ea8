/*
 * Runs VirtualVideo, VirtualVideoView, ExportUtils, VideoConfig and MusicPlayer against the
 * composition that SdkExample.compose builds with the default MV: a 3 s image, a 5 s clip with a 1
 * s overlap, and music. Every export goes through the one listener, which records result codes in
 * ends. Some tests use reflection to read the mediaObjects list of the video's exportEditor, to
 * see what the export passed on. Callbacks that are posted asynchronously are driven by idling the
 * main looper.
 */
package com.rd.vecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;

import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.AnimationObject;
import com.rd.vecore.models.Scene;
import com.rd.vecore.models.VideoConfig;
import com.rd.vecore.models.Watermark;
import com.rd.vecore.models.caption.CaptionObject;
import com.rd.vecore.utils.ExportUtils;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.MediaObjectGroup;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.VisualMediaObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A video composed as SdkExample composes it: a 3 s image scene, then a 5 s video scene, with
 * music.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualVideoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File dir = context.getFilesDir();
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time; onExportEnd
     * appends each result code.
     */
    private final List<Integer> ends = new ArrayList<Integer>();
    private final ExportListener listener = new ExportListener() {
        @Override
        public void onExportStart() {
        }

        @Override
        public boolean onExporting(int progress, int max) {
            return true;
        }

        @Override
        public void onExportEnd(int result) {
            ends.add(result);
        }
    };

    private VirtualVideo compose() throws Exception {
        VirtualVideo video = new VirtualVideo();
        // Uses DEFAULT_MV_ID, so no theme has to be registered.
        SdkExample.compose(video, dir, RdVECore.DEFAULT_MV_ID);
        return video;
    }

    @Test
    public void playedVideoKeepsItsTransitionAndCaptionTiming() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VirtualVideoView view = new VirtualVideoView(activity, null);
        activity.setContentView(view);
        VirtualVideo video = view.getVirtualVideo();
        SdkExample.compose(video, dir, RdVECore.DEFAULT_MV_ID);
        CaptionObject caption = new CaptionObject();
        caption.setText("字幕");
        caption.setTimelineRange(1f, 4f);
        video.addCaption(caption);
        view.build();
        // Runs every task that is due now, so the build has finished before the duration is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The 1 s overlap between the scenes reaches the engine: 3 + 5 - 1 s.
        assertEquals(7f, view.getDuration(), 0.001);
        caption.setVirtualVideo(video, view);
        caption.editCaptionMode();

        // The caption is set to 1 to 4 s. At 4 s it is still being edited, so the end counts as
        // inside the range.
        view.seekTo(4f);
        assertTrue(caption.isEditing());
        // At 4.5 s the seek has passed the caption's end, so edit mode closes and the word layout
        // has no child views left.
        view.seekTo(4.5f);
        assertFalse(caption.isEditing());
        assertEquals(0, view.getWordLayout().getChildCount());
    }

    @Test
    public void exportReachesTheLicenceCheck() throws Exception {
        ShadowLog.clear();
        File out = new File(dir, "out.mp4");
        // This video was never built into a view, so it is allowed to export.
        compose().export(context, out.getPath(), new VideoConfig(), listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The looper has run for 10 s, and exactly one RdAuth log line has been written in that
        // time.
        assertEquals(1, ShadowLog.getLogsForTag("RdAuth").size());
        // The licence check refuses at the first progress: the export ends in -2002, no file.
        assertEquals(Arrays.asList(VirtualVideo.RESULT_APPVERIFY_ERROR), ends);
        assertFalse(out.exists());

        // The same composition, once built into a view for playback, is refused for export with
        // IllegalArgumentException.
        VirtualVideo played = compose();
        played.build(new VirtualVideoView(context, null));
        try {
            played.export(context, out.getPath(), new VideoConfig(), listener);
            fail("a video built for playback is not exported");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void watermarkTakesItsImagesSize() throws Exception {
        VirtualVideo video = compose();
        Watermark watermark = new Watermark(SdkExample.makeImage(new File(dir, "mark.png")).getPath());
        watermark.setShowRect(new RectF(1, 1, 0, 0)); // bottom right, at the image's own size
        VideoConfig config = new VideoConfig();
        // 1280x720 lies inside the 176..3840 range, so the size is kept as given.
        config.setVideoSize(1280, 720);
        video.setWatermark(watermark).export(context, new File(dir, "out.mp4").getPath(), config, listener);
        // The watermark is the last source in the export editor's list, and its end rectangle is
        // the 64x36 image placed in the corner: 1280-64=1216 and 720-36=684.
        List<MediaObject> sources = ReflectionHelpers.getField(
                ReflectionHelpers.getField(video, "exportEditor"), "mediaObjects");
        // The 64x36 image, flush with the right and bottom of 1280x720.
        assertEquals(new RectF(1216, 684, 1280, 720),
                ((SubtitleEffectsObject) sources.get(sources.size() - 1)).getShowRectangleEnd());
    }

    @Test
    public void videoKeyframesAnimateOneSegmentEach() throws Exception {
        Scene scene = VirtualVideo.createScene();
        List<AnimationObject> keyframes = new ArrayList<AnimationObject>();
        // Two keyframes give two segments. The second segment runs from the first keyframe to the
        // second, 1000 to 2000 ms, and ends at the second keyframe's 90° rotation.
        keyframes.add(new AnimationObject().setAtTime(1f));
        keyframes.add(new AnimationObject().setAtTime(2f).setRotate(90));
        scene.addMedia(clip()).setAnimationList(keyframes);
        VirtualVideo video = new VirtualVideo().addScene(scene);
        video.export(context, new File(dir, "out.mp4").getPath(), new VideoConfig(), listener);
        // The scene's segments reach the engine as one group.
        List<VisualMediaObject> segments = null;
        // Keeps the last MediaObjectGroup it finds; if there is none, segments stays null and the
        // size check throws, which fails the test.
        for (Object source : (List<?>) ReflectionHelpers.getField(
                ReflectionHelpers.getField(video, "exportEditor"), "mediaObjects")) {
            if (source instanceof MediaObjectGroup) {
                segments = ((MediaObjectGroup) source).getMediaObjects();
            }
        }
        assertEquals(2, segments.size());
        // Timeline times on the segments are in milliseconds.
        assertEquals(1000, segments.get(1).getTimelineFrom());
        assertEquals(2000, segments.get(1).getTimelineTo());
        assertEquals(90, segments.get(1).getShowAngleEnd());
    }

    @Test
    public void fastReverseOfAnImageReportsMinusFour() throws Exception {
        com.rd.vecore.models.MediaObject photo = new com.rd.vecore.models.MediaObject(
                SdkExample.makeImage(new File(dir, "photo.png")).getPath());
        // The -4 is already in ends with no looper idling, so this refusal is reported
        // synchronously, from inside the call.
        ExportUtils.fastReverseSave(context, photo, new File(dir, "out.mp4").getPath(), listener);
        assertEquals(Arrays.asList(-4), ends);
    }

    @Test
    public void compressionStartedWhenOneCompletesRunsToItsEnd() throws Exception {
        final List<String> done = new ArrayList<String>();
        final ExportUtils.CompressConfig config = new ExportUtils.CompressConfig(4, false, false, 0, 0, 0, null);
        // Each job gets its own copy of the clip as input, and the second copy exists before the
        // first job starts.
        final String second = copy(clip(), "b.mp4");
        ExportUtils.compressVideo(context, copy(clip(), "a.mp4"), new File(dir, "a_out.mp4").getPath(), config,
                new ExportUtils.CompressVideoListener() {
                    @Override
                    public void onCompressStart() {
                    }

                    @Override
                    public void onProgress(int current, int total) {
                    }

                    @Override
                    public void onCompressComplete(String path) {
                        done.add(path);
                        // The second job starts from inside the first job's completion callback.
                        // The size guard stops the chain at two, and the test expects that second
                        // job to finish rather than be dropped.
                        if (done.size() == 1) {
                            ExportUtils.compressVideo(context, second, new File(dir, "b_out.mp4").getPath(),
                                    config, this);
                        }
                    }

                    @Override
                    public void onCompressError(int code) {
                        // Errors go into the same list, so they show up in the assertion's
                        // mismatch.
                        done.add("error " + code);
                    }
                });
        // Ten seconds of looper time are enough for both jobs, which run one after the other.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Arrays.asList(new File(dir, "a_out.mp4").getPath(), new File(dir, "b_out.mp4").getPath()),
                done);
    }

    private String clip() throws Exception {
        return new File(getClass().getResource("/engine/clip.mp4").toURI()).getPath();
    }

    private String copy(String from, String name) throws Exception {
        File to = new File(dir, name);
        // REPLACE_EXISTING overwrites a file of the same name instead of failing the copy.
        Files.copy(new File(from).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to.getPath();
    }

    @Test
    public void snapshotIsRefusedOutsideItsSourceAndDrawsAnImage() throws Exception {
        Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        // A file that does not exist, a video with no scenes, and a time of 99 s, past the 7 s
        // timeline, are each refused.
        assertFalse(VirtualVideo.getSnapShot(new File(dir, "missing.png").getPath(), 0f, frame));
        assertFalse(new VirtualVideo().getSnapshot(context, 0f, frame));
        VirtualVideo video = compose();
        assertFalse(video.getSnapshot(context, 99f, frame));
        // The image scene (0-3 s) is drawn, blue; so is the image file itself.
        assertTrue(video.getSnapshot(context, 1f, frame));
        assertEquals(Color.BLUE, frame.getPixel(16, 9));
        // Erasing to red first proves that the blue pixel after the next call was drawn by
        // getSnapShot.
        frame.eraseColor(Color.RED);
        assertTrue(VirtualVideo.getSnapShot(new File(dir, "photo.png").getPath(), 0f, frame));
        assertEquals(Color.BLUE, frame.getPixel(16, 9));
    }

    @Test
    public void videoConfigTakesTheClipsInfoAndKeepsItsSizeInRange() throws Exception {
        VideoConfig config = new VideoConfig();
        String clip = clip();
        // The clip's own header: 64x36, about 2 s.
        float seconds = VirtualVideo.getMediaInfo(clip, config);
        assertTrue(seconds >= 2f && seconds < 2.1f);
        assertEquals(64, config.getVideoWidth());
        assertEquals(36, config.getVideoHeight());
        // An output size is clamped to 176..3840, and its ratio then follows the size.
        config.setVideoSize(4000, 100);
        assertEquals(3840, config.getVideoWidth());
        assertEquals(176, config.getVideoHeight());
        assertEquals(3840 / 176f, config.getAspectRatio(), 0.001);
    }

    @Test
    public void musicPlayerResetDropsItsAudio() throws Exception {
        MusicPlayer player = new MusicPlayer(context);
        File music = new File(dir, "music.mp3");
        // createNewFile makes an empty file at the path that is given to the player.
        music.createNewFile();
        player.setDataSource(music.getPath());
        // With a data source set, setting the volume returns true.
        assertTrue(player.setVolume(0.5f));
        player.reset();
        // After reset the audio is gone: setVolume and setTimeRange both return false, and release
        // is still called at the end.
        assertFalse(player.setVolume(0.5f));
        assertFalse(player.setTimeRange(0, 1));
        player.release();
    }
}
