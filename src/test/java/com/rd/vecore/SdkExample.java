package com.rd.vecore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import com.rd.vecore.listener.ExportListener;
import com.rd.vecore.models.MVInfo;
import com.rd.vecore.models.MediaObject;
import com.rd.vecore.models.Scene;
import com.rd.vecore.models.TransitionType;
import com.rd.vecore.models.VideoConfig;
import com.rd.vecore.models.caption.CaptionObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The video SDK's short example, run by name: mvn -q test -Dtest=SdkExample. It initialises the
 * SDK, registers an MV from a zip it makes, composes an image scene and a video scene with a
 * transition, a caption and music, plays it in a VirtualVideoView, takes a snapshot and exports,
 * printing what each step reports. The engine is the stand-in of stubs/engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getFilesDir();

        // 1. Initialise with the key and secret given by the SDK's maker (placeholders here).
        RdVECore.initialize(context, new File(dir, "rdve").getPath(), "YOUR_APP_KEY",
                "YOUR_APP_SECRET", false);
        print("initialize: initialized=" + RdVECore.isInitialized() + ", cpu supported="
                + RdVECore.isSupportCPUArch() + ", version " + RdVECore.getVersion());

        // 2. Register an MV theme from a zip.
        MVInfo mv = RdVECore.registerMV(makeThemeZip(dir).getPath());
        print("registerMV: id=" + mv.getId() + ", name=" + mv.getName() + ", head="
                + mv.getHeadDuration() + " s, tail=" + mv.getLastDuration() + " s");

        // 3. Compose, play in a view on screen, and snapshot.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VirtualVideoView view = new VirtualVideoView(activity, null);
        // The view goes into the window before build, because its surface comes with the window.
        activity.setContentView(view);
        view.setOnPlaybackListener(new VirtualVideoView.VideoViewListener() {
            @Override
            public void onPlayerPrepared() {
                print("play: prepared");
            }

            @Override
            public boolean onPlayerError(int what, int extraInfo) {
                print("play: error " + what);
                return false;
            }

            @Override
            public void onPlayerCompletion() {
                print("play: completed");
            }

            @Override
            public void onGetCurrentPosition(float seconds) {
            }
        });
        VirtualVideo video = view.getVirtualVideo();
        compose(video, dir, mv.getId());
        // 3 s + 5 s - 1 s of overlap = 7 s.
        print("compose: duration=" + video.getDuration() + " s (3 s image + 5 s video - 1 s overlap)");
        CaptionObject caption = new CaptionObject();
        caption.setText("你好，视频");
        caption.setTimelineRange(1f, 4f);
        video.addCaption(caption);

        // The f keeps this a float, 1.777…; 16 / 9 alone would be integer division, giving 1.
        view.setPreviewAspectRatio(16 / 9f);
        view.build();
        view.start();
        // One second of main-looper time, so the position printed should be about 1 s.
        idle(1000);
        print("play: playing=" + view.isPlaying() + ", view duration=" + view.getDuration()
                + " s, position=" + view.getCurrentPosition() + " s");
        // The caption is edited on the view, and leaves edit mode when a seek passes its end.
        caption.setVirtualVideo(video, view);
        caption.editCaptionMode();
        view.seekTo(2f);
        // Read before the next seek, which moves past the caption's 4 s end and changes the
        // answer.
        boolean shownAt2 = caption.isEditing();
        view.seekTo(5f);
        print("caption 1-4 s: on screen at 2 s=" + shownAt2 + ", at 5 s=" + caption.isEditing());
        // Leaving edit mode with save renders the caption into the video (paused).
        view.pause();
        caption.editCaptionMode();
        caption.quitEditCaptionMode(true);
        print("caption: " + caption.getList().size() + " layers in the video");
        view.start();
        // Three more seconds after the restart.
        idle(3000);
        print("play: playing=" + view.isPlaying() + ", position=" + view.getCurrentPosition() + " s");

        // The snapshot and the export use a fresh video. VirtualVideoTest shows that export throws
        // IllegalArgumentException for a video built for a view.
        VirtualVideo out = new VirtualVideo();
        compose(out, dir, mv.getId());
        out.addCaption(caption);
        // 320x180 keeps the 16:9 ratio set on the view.
        Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        print("snapshot at 1 s: " + out.getSnapshot(context, 1f, frame));

        // 4. Export.
        final File target = new File(dir, "out.mp4");
        VideoConfig config = new VideoConfig();
        // Cleared so the loop below prints only this export's RdAuth lines.
        ShadowLog.clear();
        out.export(context, target.getPath(), config, new ExportListener() {
            @Override
            public void onExportStart() {
                print("export: started");
            }

            @Override
            public boolean onExporting(int progress, int max) {
                print("export: " + progress + "/" + max);
                return true;
            }

            @Override
            public void onExportEnd(int result) {
                print("export: ended with " + result);
            }
        });
        // Gives the export ten seconds of looper time to report its progress and its end.
        idle(10000);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RdAuth")) {
            print("export: licence check says \"" + item.msg + "\"");
        }
        print("export: output " + config.getVideoWidth() + "x" + config.getVideoHeight()
                + ", file written=" + target.exists());
        // Off screen, the view's surface goes.
        ((ViewGroup) view.getParent()).removeView(view);
        // Runs only after the view is taken out of its parent.
        view.cleanUp();
    }

    /**
     * An image scene (3 s), then a video scene (5 s) joined by a 1 s overlap, with music and the
     * MV. The files are empty, so the example gives their durations.
     */
    static void compose(VirtualVideo video, File dir, int mvId) throws Exception {
        Scene image = VirtualVideo.createScene();
        MediaObject picture = image.addMedia(makeImage(new File(dir, "photo.png")).getPath());
        // The intrinsic duration is set before the range, and the range covers all 3 s.
        picture.setIntrinsicDuration(3f).setTimeRange(0, 3f);
        // The overlap is set on the first scene and joins it to the next one; this is the 1 s
        // taken off the total.
        image.setTransition(TransitionType.TRANSITION_OVERLAP, null);
        Scene clip = VirtualVideo.createScene();
        MediaObject movie = clip.addMedia(makeFile(new File(dir, "clip.mp4")).getPath());
        movie.setIntrinsicDuration(5f).setTimeRange(0, 5f);
        video.addScene(image).addScene(clip);
        video.addMusic(makeFile(new File(dir, "music.mp3")).getPath(), 0, 8f, 60);
        // Callers pass either a registered MV id or RdVECore.DEFAULT_MV_ID.
        video.setMV(mvId);
    }

    /**
     * A zip with one theme folder: its config.json (1 s head, 1 s tail) and a title image.
     */
    static File makeThemeZip(File dir) throws IOException {
        File zip = new File(dir, "mv_demo.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            // Both entries sit under one folder in the zip.
            out.putNextEntry(new ZipEntry("demo/config.json"));
            // begintime and endtime of 1 are what registerMV reports as the 1 s head and 1 s tail.
            out.write(("{\"name\": \"演示\", \"begintime\": 1, \"endtime\": 1, \"duration\": 8,"
                    + " \"titles\": [{\"path\": \"title.png\", \"begintime\": 0, \"duration\": 1,"
                    + " \"rect\": [0.1, 0.1, 0.9, 0.3]}]}").getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("demo/title.png"));
            // The PNG is written straight into the open zip entry; closing the zip stream in
            // finally also ends that entry.
            makeBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return zip;
    }

    private static Bitmap makeBitmap() {
        // 64x36 and blue are relied on elsewhere: for the watermark's 1216,684 corner and for the
        // snapshot's pixel colour.
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return bitmap;
    }

    static File makeImage(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            makeBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    // The engine stand-in decodes nothing, so a video or audio file only has to exist.
    private static File makeFile(File file) throws IOException {
        // Creates the file, or empties it if it is already there.
        new FileOutputStream(file).close();
        return file;
    }

    // Runs the main looper, where the engine reports, for the given time.
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void print(String line) {
        System.out.println("[SdkExample] " + line);
    }
}
