/*
 * Robolectric tests of the editor layer beneath the SDK models. They cover timeline, trim and
 * speed rules, clip and show rectangles under the layout modes, and the output size chosen for a
 * set of sources. They also cover parcel copies, the playback view's noise level and audio focus,
 * the SurfaceRenderer's state steps and the file MD5 helper. Tests that build a playback view or
 * renderer call EnhanceVideoEditor.createDataSources first. A created surface is destroyed in a
 * finally block, so a failed assertion still tears it down.
 */
package com.rd.xpk.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Parcel;

import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.MediaObjectGroup;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.modal.VideoObject;
import com.rd.xpk.editor.modal.VisualMediaObject;
import com.rd.xpk.editor.utils.EditorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XpkRulesTest {

    /**
     * A 5000 ms still of the given pixel size with a static animation type.
     */
    private static ImageObject still(int w, int h) {
        ImageObject image = new ImageObject("/sdcard/a.jpg", 5000, w, h);
        image.setAnimationType(MediaObject.AnimationType.MO_ANIMATION_TYPE_STATIC);
        return image;
    }

    /**
     * Writes a media object to a parcel, rewinds it, rebuilds a copy with the given CREATOR and
     * recycles the parcel.
     */
    private static <T> T reparcel(MediaObject mo, android.os.Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        mo.writeToParcel(p, 0);
        p.setDataPosition(0);
        T copy = creator.createFromParcel(p);
        p.recycle();
        return copy;
    }

    @Test
    public void timelineAndTrimRanges() {
        ImageObject image = still(800, 600);
        // A timeline end before its start is stored as given and leaves the 5000 ms length alone.
        image.setTimelineRange(1000, -2000);
        assertEquals(1000, image.getTimelineFrom());
        assertEquals(-2000, image.getTimelineTo());
        assertEquals(5000, image.getDuration());
        // A trim of 1000 to 3000 lasts 2000 ms. A start of 4000 with end 0 lasts 1000 ms, up to
        // the 5000 ms end. An end of 9000 is held to the 5000 ms length.
        image.setTimeRange(1000, 3000);
        assertEquals(2000, image.getDuration());
        image.setTimeRange(4000, 0);
        assertEquals(1000, image.getDuration());
        image.setTimeRange(0, 9000);
        assertEquals(5000, image.getDuration());

        VideoObject video = new VideoObject("/sdcard/v.mp4", 10000, 1280, 720, true);
        video.setSpeed(2f);
        // At speed 2 the 4000 ms trim plays in 2000 ms.
        video.setTimeRange(2000, 6000);
        assertEquals(2000, video.getDuration());

        VideoObject other = new VideoObject("/sdcard/w.mp4", 4000, 1280, 720, false);
        video.setTimelineRange(0, 3000);
        other.setTimelineRange(2000, 6000);
        List<VisualMediaObject> scene = Arrays.<VisualMediaObject>asList(video, other);
        // The group lasts 6000 ms, the later of the two timeline ends, 3000 and 6000.
        assertEquals(6000, new MediaObjectGroup(scene).getDuration());

        // Here the intrinsic length equals the span, 3500 − 1000.
        assertEquals(2500, new AnimationEffects(MediaObject.AnimationType.MO_ANIMATION_TYPE_MOVE, 1000, 3500)
                .getIntrinsicDuration());
    }

    @Test
    public void clipAndShowRectangles() {
        Rect r = new Rect();
        // A 1:1 crop of 1920x1080 is 1080 wide and centred: (1920 − 1080) / 2 = 420, so it runs
        // from 420 to 1500.
        MediaObject.getClipSrcRect(1920, 1080, 1f, r);
        assertEquals(new Rect(420, 0, 1500, 1080), r);
        // A 16:9 frame over a 1000x1000 box is 1000 · 16 / 9 ≈ 1778 wide, so it starts at (1000 −
        // 1778) / 2 = −389 and ends at 1389.
        MediaObject.getClipDstRect(16 / 9f, 1000, 1000, r);
        assertEquals(new Rect(-389, 0, 1389, 1000), r);
        // Packing into a long and back keeps the negative left edge; 0 unpacks to an empty rect.
        assertEquals(r, MediaObject.longToRect(MediaObject.rectToLong(r)));
        assertTrue(MediaObject.longToRect(0).isEmpty());

        // A 4:3 image on a 640x360 output: stretch, fit, fill.
        ImageObject image = still(800, 600);
        // Mode 0 sets no show rectangle. Mode 1 fits 800x600 to 360 high and 480 wide, from 80 to
        // 560. Mode 2 fills 640 wide and 480 high, from −60 to 420.
        image.setLayoutMode(0);
        image.applyOutputRectangle(640, 360, null);
        assertNull(image.getShowRectangleEnd());
        image.setLayoutMode(1);
        image.applyOutputRectangle(640, 360, null);
        assertEquals(new RectF(80, 0, 560, 360), image.getShowRectangleEnd());
        image.setLayoutMode(2);
        image.applyOutputRectangle(640, 360, null);
        assertEquals(new RectF(0, -60, 640, 420), image.getShowRectangleEnd());

        // A rotation to portrait turns fill into fit.
        image.setAngle(90);
        // Turned 90°, the clip's aspect becomes 600 / 800 = 0.75, and the fill mode set above
        // reads back as fit.
        assertEquals(0.75f, image.getClipAspectRatio(), 1e-6);
        assertEquals(1, image.getLayoutMode());
        assertEquals(640 / 480f, image.getDisAspectRatio(2f), 1e-6);
        ImageObject square = still(800, 600);
        square.setClipRectangle(new Rect(0, 0, 400, 400), null);
        // A square 400x400 clip gives aspect 1.
        assertEquals(1f, square.getDisAspectRatio(2f), 1e-6);

        // A caption keeps its own rectangle and fits the image inside it.
        SubtitleEffectsObject caption = new SubtitleEffectsObject("/sdcard/c.png", 400, 200);
        // Caption rect is given in pixels of a 640x360 output. Mode 0 keeps it; mode 1 fits the
        // 2:1 caption in the 200x200 box as 200x100, centred at top 150.
        caption.setShowRectangle(new Rect(100, 100, 300, 300), null, 640, 360);
        caption.setLayoutMode(0);
        caption.applyOutputRectangle(640, 360, null);
        assertEquals(new RectF(100, 100, 300, 300), caption.getShowRectangleEnd());
        caption.setLayoutMode(1);
        caption.applyOutputRectangle(640, 360, null);
        assertEquals(new RectF(100, 150, 300, 250), caption.getShowRectangleEnd());
    }

    @Test
    public void outputSizeOfSaveAndPrepare() {
        EnhanceVideoEditor.OutputSize size = new EnhanceVideoEditor.OutputSize(0, 0);
        List<MediaObject> items = new ArrayList<>();
        items.add(still(720, 1280));
        items.add(new SubtitleEffectsObject("/sdcard/c.png", 1280, 720));
        // One 720x1280 portrait still with 640 as the limit gives 640 high. The expected width 368
        // is the multiple of 16 just above 640 · 720 / 1280 = 360.
        EnhanceVideoEditor.getMediaObjectOutSize(items, 0f, 640, size, true, true);
        assertEquals(368, size.width);
        assertEquals(640, size.height);
        items.add(still(1280, 720));
        // Adding a landscape still to the portrait one gives a square 480x480.
        EnhanceVideoEditor.getMediaObjectOutSize(items, 0f, 640, size, true, true);
        assertEquals(480, size.width);
        assertEquals(480, size.height);

        // prepare lays every source out on the size it computes.
        EnhanceVideoEditor editor = new EnhanceVideoEditor(RuntimeEnvironment.getApplication());
        ImageObject wide = still(1280, 720);
        ImageObject classic = still(800, 600);
        assertTrue(editor.addDataSource(wide));
        assertTrue(editor.addDataSource(classic));
        // Adding the same object twice is refused.
        assertFalse(editor.addDataSource(wide));
        editor.prepare(false, 0f);
        assertEquals(640, editor.getWidth());
        assertEquals(360, editor.getHeight());
        // prepare picks 640x360 for these sources and lays the 800x600 still out as the fill mode
        // did above.
        assertEquals(new RectF(0, -60, 640, 420), classic.getShowRectangleEnd());
    }

    @Test
    public void parcelRoundTrips() {
        VideoObject video = new VideoObject("/sdcard/v.mp4", 10000, 1280, 720, true);
        video.setTimelineRange(500, 8500);
        video.setTimeRange(1000, 9000);
        video.setSpeed(1.5f);
        video.setAudioMute(true);
        video.setAudioFilterType(3);
        video.addFilterType(ImageObject.FILTER_TYPE_GRAY, null, true);
        video.addClipTime(new Rect(-10, 0, 640, 360), 1200);
        video.setShowRectangle(new RectF(0, 0, 320, 180), null);
        // The copy keeps the path, timeline end, trim start, mute, audio filter, clip time and
        // show rect, and it is given a different id.
        VideoObject copy = reparcel(video, VideoObject.CREATOR);
        assertEquals("/sdcard/v.mp4", copy.getMediaFilePath());
        assertEquals(8500, copy.getTimelineTo());
        assertEquals(1000, copy.getTimeStart());
        // The 8000 ms trim at speed 1.5 lasts 5333.3 ms, read back truncated to 5333.
        assertEquals(5333, copy.getDuration());
        assertTrue(copy.isAudioMute() && copy.isHasAudio());
        assertEquals(3, copy.getAudioFilterType());
        assertEquals(new RectF(-10, 0, 640, 360), copy.getClipTime(0).rectClip);
        assertEquals(new RectF(0, 0, 320, 180), copy.getShowRectangleEnd());
        assertTrue(copy.getId() != video.getId());

        AnimationEffects effect = new AnimationEffects(ImageObject.FILTER_TYPE_SEPIA, 1000, 3000);
        effect.addClipTime(new RectF(0, 0, 0.5f, 0.5f), 2000);
        AnimationEffects effectCopy = reparcel(effect, AnimationEffects.CREATOR);
        assertEquals(ImageObject.FILTER_TYPE_SEPIA, effectCopy.getFilterType());
        assertEquals(3000, effectCopy.getTimelineTo());
        assertEquals(2000, effectCopy.getClipTime(0).clipTime);
        // No start rectangle was set, and none appears in the copy.
        assertNull(effectCopy.getShowRectangleStart());
    }

    @Test
    public void noiseLevelSetBeforePreparationSurvives() {
        EnhanceVideoEditor.createDataSources(); // loads the engine, as the SDK's initialize does
        EnhancePlaybackView view = new EnhancePlaybackView(RuntimeEnvironment.getApplication(), null);
        // The noise level is set before any source or surface exists and is expected to read back
        // as 2 once the surface is created.
        assertTrue(view.setAudioNsLevel(2));
        assertTrue(view.addDataSource(still(1280, 720)));
        view.surfaceCreated(view.getHolder());
        try {
            assertEquals(2, view.getAudioNsLevel());
        } finally {
            view.surfaceDestroyed(view.getHolder());
        }
    }

    /** Hands the renderer an engine event as the engine does: 3 filter reinit, 4 reset. */
    private static void post(SurfaceRenderer renderer, int what) {
        ReflectionHelpers.callStaticMethod(SurfaceRenderer.class, "postEventFromNative",
                ClassParameter.from(Object.class, new WeakReference<>(renderer)),
                ClassParameter.from(int.class, what), ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
    }

    /** Draws one frame and answers the state it leaves. */
    private static int draw(SurfaceRenderer renderer) {
        // Draws with a null GL argument; renderState is private, so it is read by reflection.
        renderer.onDrawFrame(null);
        return (Integer) ReflectionHelpers.getField(renderer, "renderState");
    }

    @Test
    public void rendererKeepsResetAndReinitRequests() {
        EnhanceVideoEditor.createDataSources(); // loads the engine, as the SDK's initialize does
        SurfaceRenderer renderer = new SurfaceRenderer(new EnhancePlaybackView(RuntimeEnvironment.getApplication(), null));
        // A nonzero native context value is set before the surface callbacks run.
        ReflectionHelpers.setField(renderer, "m_lNativeContext", 1L);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 360);
        renderer.setAspectRatio(16 / 9f);
        // A reset while setup is under way is still done after the range init.
        post(renderer, 4);
        // A reset posted during setup takes three frames: range init, then reset, then rendering.
        assertEquals(SurfaceRenderer.RENDER_INIT_RANGE, draw(renderer));
        assertEquals(SurfaceRenderer.RENDER_RESET, draw(renderer));
        assertEquals(SurfaceRenderer.RENDING, draw(renderer));
        // A filter reinit waiting when the aspect ratio or the clip mode changes is still done.
        post(renderer, 3);
        renderer.setAspectRatio(4 / 3f);
        assertEquals(SurfaceRenderer.RENDER_RESET, draw(renderer));
        assertEquals(SurfaceRenderer.RENDING, draw(renderer));
        post(renderer, 3);
        renderer.setClipMode(2);
        assertEquals(SurfaceRenderer.RENDER_RESET, draw(renderer));
    }

    @Test
    public void focusRegainResumesOnlyWhatTheLossPaused() {
        EnhanceVideoEditor.createDataSources();
        EnhancePlaybackView view = new EnhancePlaybackView(RuntimeEnvironment.getApplication(), null);
        view.setRequestAudioFocus(true);
        assertTrue(view.addDataSource(still(1280, 720)));
        view.surfaceCreated(view.getHolder());
        try {
            // Drains the main looper's queue before start is called.
            shadowOf(Looper.getMainLooper()).idle();
            view.start();
            assertTrue(view.isPlaying());
            AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
            // Robolectric's shadow AudioManager keeps the last focus request; its listener stands
            // in for the system's focus callbacks.
            AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
            // A transient loss pauses playback, and the next gain resumes it.
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            assertFalse(view.isPlaying());
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            assertTrue(view.isPlaying());
            // The user's pause stays through a transient loss and regain.
            view.pause();
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            assertFalse(view.isPlaying());
        } finally {
            view.surfaceDestroyed(view.getHolder());
        }
    }

    @Test
    public void fileMd5KeepsLeadingZeros() throws Exception {
        // Writes a known short text to a temporary file; the expected digest starts with a zero
        // digit, which the hex string must keep.
        File file = File.createTempFile("md5", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("clip 10".getBytes("UTF-8"));
        out.close();
        assertEquals("01cc6988fec2baeecff46c7bfd8d5388", EditorUtils.getFileMD5(file));
        file.delete();
    }
}
