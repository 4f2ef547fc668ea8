/*
 * Robolectric tests of the recorder driven through RecorderCore's static API, with a back camera
 * at id 0 and a front camera at id 1 registered before each test. preview calls onPrepare with the
 * layout, takes the GlCameraView added as its first child, and sends its GL surface the created
 * and changed callbacks a window would, then waits until the camera is previewing. The shared
 * callback turns each report into an "event:result" string in events under the test instance's
 * lock, and waitUntil polls those strings while draining the main looper. tearDown destroys the
 * surface, calls RecorderCore.onDestory and clears the camera list so no state crosses tests.
 */
package com.rd.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import org.robolectric.RuntimeEnvironment;

import com.rd.recorder.api.ICameraPreviewer;
import com.rd.recorder.api.IRecorderCallBack;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.VideoEncodeConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * The recorder as an app drives it through RecorderCore, on Robolectric's shadow cameras. The
 * encoder is the engine stand-in (stubs/engine): a finished recording is a header-only file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecorderCoreTest {
    /**
     * Written through add and read through seen, both under the test instance's monitor, so
     * reports from any thread and reads do not race.
     */
    private final List<String> events = new ArrayList<>();
    private RelativeLayout layout;
    private SurfaceHolder holder;
    /**
     * The shadow's fake holder keeps the callbacks the view registered, which the test invokes by
     * hand in preview and tearDown.
     */
    private ShadowSurfaceView.FakeSurfaceHolder surface;

    private final IRecorderCallBack callBack = new IRecorderCallBack() {
        @Override
        public void onPrepared(int result, String info) {
            add("prepared", result);
        }

        @Override
        public void onCamera(int result, String info) {
            add("camera", result);
        }

        @Override
        public void onRecordBegin(int result, String info) {
            add("begin", result);
        }

        @Override
        public void onRecordEnd(int result, String info) {
            add("end", result);
        }

        @Override
        public void onRecordFailed(int result, String info) {
            add("failed", result);
        }

        @Override
        public void onGetRecordStatus(int position, int fps, int delayed) {
            // Only the position is recorded; fps and delay are ignored.
            add("status", position);
        }
    };

    private synchronized void add(String event, int result) {
        events.add(event + ":" + result);
    }

    @Before
    public void setUp() {
        // Both cameras report orientation 90; tests tell them apart by the last opened id.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // A real activity gives the layout a window and context to host the camera view.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new RelativeLayout(activity);
        activity.setContentView(layout);
    }

    @After
    public void tearDown() {
        // holder and surface are set only by preview; tests that never preview skip this, and the
        // surface is reported destroyed before RecorderCore.onDestory, the order a closing window
        // gives.
        if (holder != null) {
            // Iterates a copy so a callback that unregisters itself does not break the loop.
            for (SurfaceHolder.Callback cb : new ArrayList<>(surface.getCallbacks())) {
                cb.surfaceDestroyed(holder);
            }
        }
        RecorderCore.onDestory();
        ShadowCamera.clearCameraInfo();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    private GlCameraView view() {
        return (GlCameraView) layout.getChildAt(0);
    }

    private void waitUntil(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of a looper idle plus 10 ms sleep; the final assertTrue turns a
        // timeout into a failure.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private Callable<Boolean> seen(final String event) {
        return new Callable<Boolean>() {
            @Override
            public synchronized Boolean call() {
                // This inner block takes the test instance's lock, the same one add holds, not the
                // anonymous Callable's own.
                synchronized (RecorderCoreTest.this) {
                    return events.contains(event);
                }
            }
        };
    }

    /**
     * Opens the camera in the layout and brings up the GL surface, as the window would.
     */
    private void preview() throws Exception {
        RecorderCore.onPrepare(layout, callBack);
        holder = view().getRenderView().getHolder();
        surface = ((ShadowSurfaceView) Shadow.extract(view().getRenderView())).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(surface.getCallbacks())) {
            cb.surfaceCreated(holder);
            // Sized 720 by 1280 as a portrait window would report; the recording's own size is
            // asserted separately.
            cb.surfaceChanged(holder, 0, 720, 1280);
        }
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the camera field being set and the shadow camera previewing are required
                // before any test continues.
                return view().camera != null && shadowOf(view().camera).isPreviewing();
            }
        });
    }

    /**
     * Only tests that call this get camera and microphone permission;
     * recordingWithoutPermissionFails depends on skipping it.
     */
    private void grant() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Opens the camera with permission and starts a take into a.mp4, until it has begun.
     */
    private String startTake(String music, double factor) throws Exception {
        grant();
        preview();
        String out = RuntimeEnvironment.getApplication().getCacheDir() + "/a.mp4";
        // Takes a music path and a speed factor; the call must return true, and waitUntil then
        // requires the begin:1 report.
        assertTrue(RecorderCore.startRecord(out, music, factor));
        waitUntil(seen("begin:1"));
        return out;
    }

    @Test
    public void initializeRefusesAnEmptyKey() {
        Application app = RuntimeEnvironment.getApplication();
        // An empty key and a null secret are each refused, while a full set is accepted.
        assertFalse(RecorderCore.initialize(app, "", "secret", app.getCacheDir().getPath()));
        assertFalse(RecorderCore.initialize(app, "key", null, app.getCacheDir().getPath()));
        assertTrue(RecorderCore.initialize(app, "key", "secret", app.getCacheDir().getPath()));
    }

    @Test
    public void previewOpensTheFrontCameraAndReportsPrepared() throws Exception {
        preview();
        waitUntil(seen("prepared:1"));
        // The front camera, id 1, is the one opened by default.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(RecorderCore.isFaceFront());
    }

    @Test
    public void recordingBeginsPausesContinuesAndEnds() throws Exception {
        String out = startTake("", 1);
        assertTrue(RecorderCore.isRecording());
        // progress: nothing is recorded yet at the first poll
        waitUntil(seen("status:0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil(seen("status:2000"));

        RecorderCore.onPauseRecord();
        assertTrue(RecorderCore.isPausing());
        // Worked time: 2000 ms recorded before the pause, 300 ms paused, 300 ms after continuing,
        // so the file length asserted below is 2300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RecorderCore.onContinueRecord();
        assertFalse(RecorderCore.isPausing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        RecorderCore.stopRecord();
        // 4: the encoder finished the recording normally
        waitUntil(seen("end:4"));
        assertFalse(RecorderCore.isRecording());
        assertFalse(events.toString(), events.toString().contains("failed"));
        VideoEncodeConfig recorded = new VideoEncodeConfig();
        // the paused span is left out
        assertEquals(2300, EnhanceVideoEditor.getMediaInfo(out, recorded, null));
        // The file is 640 by 480, independent of the 720 by 1280 surface.
        assertEquals(640, recorded.getVideoWidth());
        assertEquals(480, recorded.getVideoHeight());
    }

    @Test
    public void aStopThatReleasesReportsNoEnd() throws Exception {
        startTake("", 1);
        // as after a failed microphone, whose error is reported instead
        assertTrue(view().recorder.requestStop(true));
        // awaitStop blocks until the stop requested with release has completed, so isRecording can
        // be checked right after.
        view().recorder.awaitStop();
        assertFalse(RecorderCore.isRecording());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.toString(), events.toString().contains("end"));
    }

    @Test
    public void recordingWithoutPermissionFails() throws Exception {
        preview();
        // Camera and microphone permissions were not granted, and failure -5 is the report
        // expected.
        RecorderCore.startRecord(RuntimeEnvironment.getApplication().getCacheDir() + "/a.mp4");
        waitUntil(seen("failed:-5"));
        assertFalse(RecorderCore.isRecording());
    }

    @Test
    public void leavingTheScreenSavesTheTakeFirst() throws Exception {
        String out = startTake("", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Releasing the view while recording still ends the take normally, and the file holds the
        // one second recorded.
        RecorderCore.recycleCameraView();
        waitUntil(seen("end:4"));
        assertEquals(1000, EnhanceVideoEditor.getMediaInfo(out, new VideoEncodeConfig(), null));
    }

    @Test
    public void backgroundMusicPlaysBoundToItsTakeOnly() throws Exception {
        // The same test clip serves as background music.
        String music = new File(getClass().getResource("/engine/clip.mp4").toURI()).getPath();
        String out = startTake(music, 0.5);
        RdMediaPlayer[] players = RecorderManager.getInstance().getMediaPlayers();
        assertEquals(1, players.length);
        assertTrue(players[0].isPlaying());
        // bound to the recorder (the engine stand-in keeps them)
        Object engine = Shadow.extract(view().recorder);
        assertArrayEquals(players, (Object[]) ReflectionHelpers.getField(engine, "bound"));
        // The factor 0.5 passed to startTake is kept as a mix factor of 50.
        assertEquals(50, RecorderManager.getInstance().getMixFactor());

        RecorderCore.stopRecord();
        waitUntil(seen("end:4"));
        assertFalse(players[0].isPlaying());
        // After the take ends its player is stopped and the manager holds no players.
        assertNull(RecorderManager.getInstance().getMediaPlayers());
        // the next take has no music: nothing is mixed
        RecorderCore.startRecord(out);
        assertFalse(RecorderManager.getInstance().isEnableMixAudio());
    }

    @Test
    public void aStartThatFailsIsReported() throws Exception {
        grant();
        preview();
        RecorderCore.startRecord("");
        // -8: the file could not be opened
        waitUntil(seen("failed:-8"));
        // The failed start leaves the recorder no longer preparing.
        assertFalse(RecorderCore.isPreparing());
    }

    @Test
    public void aMicrophoneWhoseFirstReadFailsIsReleased() throws Exception {
        final AudioRecord[] mic = new AudioRecord[1];
        // Every AudioRecord made in this test gets a source whose reads return ERROR; the record
        // is kept so its state can be checked after the failure.
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                mic[0] = record;
                return new ShadowAudioRecord.AudioRecordSource() {
                    @Override
                    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                        return AudioRecord.ERROR;
                    }
                };
            }
        });
        grant();
        preview();
        RecorderCore.startRecord(RuntimeEnvironment.getApplication().getCacheDir() + "/a.mp4");
        waitUntil(seen("failed:-3"));
        // The microphone is back to uninitialized once failure -3 has been reported.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, mic[0].getState());
    }

    @Test
    public void aTakeStartsWithTheEnginesNumberFormInAnyLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // German formatting uses a comma as the decimal separator; the finally block restores the
        // default locale even when startTake throws.
        Locale.setDefault(Locale.GERMANY);
        try {
            startTake("", 1);
        } finally {
            Locale.setDefault(locale);
        }
        // The joined parameter string is read from the shadowed recorder's "params" field.
        String params = ReflectionHelpers.getField(Shadow.extract(view().recorder), "params");
        // source|url|live url|0|file|speed
        assertEquals("1.000000", params.split("\\|")[5]);
    }

    @Test
    public void switchCameraOpensTheOtherCameraWithTheFlashKept() throws Exception {
        // the back camera has a torch (the shadow cameras list none)
        Camera back = Camera.open(0);
        back.getParameters().set("flash-mode-values", "off,torch");
        // Camera 0 is released before preview so the recorder can open it itself.
        back.release();
        preview();
        assertTrue(RecorderCore.setFlashMode(true));
        // switchCamera's result is asserted false, while the back camera becomes the last opened
        // and the torch flash is kept across the switch.
        assertFalse(RecorderCore.switchCamera());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(RecorderCore.isFaceFront());
        assertTrue(RecorderCore.getFlashMode());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, view().camera.getParameters().getFlashMode());
    }

    @Test
    public void standalonePreviewerPreparesAndOpensTheCamera() throws Exception {
        final List<Integer> prepared = new ArrayList<>();
        // A previewer that needs no layout; onPrepared and onCamera both append to the same list,
        // so "[1]" means exactly one report with result 1.
        ICameraPreviewer previewer = RecorderCore.createCameraPreviewer();
        previewer.initialize(RuntimeEnvironment.getApplication(), new PreviewerConfig(),
                new ICameraPreviewerCallback() {
                    @Override
                    public void onPrepared(ICameraPreviewer p, int result, String info) {
                        prepared.add(result);
                    }

                    @Override
                    public void onCamera(ICameraPreviewer p, int result, String info) {
                        prepared.add(result);
                    }

                    @Override
                    public void onPreviewFrame(ICameraPreviewer p, int format, byte[] data, int w, int h) {
                    }
                }, null);
        previewer.startPreview();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for a report and for the front camera, id 1, to be the last opened.
                return !prepared.isEmpty() && ShadowCamera.getLastOpenedCameraId() == 1;
            }
        });
        assertEquals("[1]", prepared.toString());
        assertTrue(previewer.isFacingFront());
        previewer.onDestroy();
        // the render thread ends before the cameras go
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if ("PreviewerRendererThread".equals(t.getName())) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Test
    public void noCameraGivesTheCameraError() throws Exception {
        // With no cameras registered, onPrepare must report camera:-2 and never prepared:1.
        ShadowCamera.clearCameraInfo();
        RecorderCore.onPrepare(layout, callBack);
        waitUntil(seen("camera:-2"));
        assertFalse(events.contains("prepared:1"));
    }

    @Test
    public void aCopiedConfigKeepsItsBeautifyLevel() {
        RecorderConfig config = new RecorderConfig();
        // setBeauitifyLevel returns the config, allowing the chained call; copy must carry the
        // level 5 over.
        config.copy(new RecorderConfig().setBeauitifyLevel(5));
        assertEquals(5, config.getBeautifyLevel());
    }
}
