/*
 * Robolectric tests of captions at two levels. A CaptionObject attached to a VirtualVideo and a
 * VirtualVideoView is edited in the view's word layout. When it leaves edit mode, it becomes
 * rendered SubtitleObject layers. CaptionEffectUtils splits an animated SubtitleObject into timed
 * SubtitleEffectsObject pieces. Copies made by the copy constructor and by Parcel are also
 * checked. The render test sets up CacheSettings and loads the native libraries before it creates
 * the view.
 */
package com.rd.vecore.models.caption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.RectF;
import android.os.Parcel;
import android.util.SparseArray;

import com.rd.vecore.VirtualVideo;
import com.rd.vecore.VirtualVideoView;
import com.rd.vecore.models.SubtitleObject;
import com.rd.vecore.utils.subtitle.CacheSettings;
import com.rd.vecore.utils.subtitle.CaptionEffectUtils;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;
import com.rd.xpk.editor.utils.NativeLibraryLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Captions: rendering through the editor view, timing of animated pieces, parcels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CaptionTest {
    /**
     * Holds the SDK cache folder of the render test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void editedCaptionRendersBackgroundAndTextAtTheShowRect() throws Exception {
        // The SDK cache is pointed at a folder owned by this test before anything renders.
        CacheSettings.init(RuntimeEnvironment.getApplication(), tmp.newFolder("sdk").getPath());
        // The engine's libraries (a no-op under Robolectric) must be loaded before a player.
        NativeLibraryLoader.loadLibrary();
        VirtualVideoView view = new VirtualVideoView(RuntimeEnvironment.getApplication(), null);
        // The view is not attached to a window, so its word layout is given 640x360 bounds by hand
        // before editing starts.
        view.getWordLayout().layout(0, 0, 640, 360);
        CaptionObject caption = new CaptionObject();
        caption.setText("你好");
        // Show rectangle in fractions of the frame: the central half in both directions.
        caption.setShowRectF(new RectF(0.25f, 0.25f, 0.75f, 0.75f));
        caption.setTimelineRange(1, 3);
        caption.setVirtualVideo(new VirtualVideo(), view);

        // Edit mode adds one child to the word layout, and quitting with true removes it; the
        // layers checked below exist after that quit.
        caption.editCaptionMode();
        assertEquals(1, view.getWordLayout().getChildCount());
        caption.quitEditCaptionMode(true);
        assertEquals(0, view.getWordLayout().getChildCount());

        List<SubtitleObject> layers = caption.getList();
        // Two layers are expected, with the text layer second, as its file name shows.
        assertEquals(2, layers.size());
        RectF shown = new RectF(0.25f, 0.25f, 0.75f, 0.75f);
        assertEquals(shown, caption.getCaptionDisplayRectF());
        for (SubtitleObject layer : layers) {
            // Each layer points at a non-empty rendered file and keeps the caption's rectangle and
            // its 1 s start.
            assertTrue(new File(layer.getPath()).length() > 0);
            assertEquals(shown, layer.getShowRectF());
            assertEquals(1f, layer.getTimelineStart(), 0);
        }
        assertTrue(layers.get(1).getPath().contains("sub_text_"));
    }

    /**
     * Returns a piece's timeline start and end in milliseconds, so assertArrayEquals checks both
     * ends at once.
     */
    private static int[] span(SubtitleEffectsObject piece) {
        return new int[]{piece.getTimelineFrom(), piece.getTimelineTo()};
    }

    @Test
    public void zoomPiecesShrinkWhenTheCaptionIsShort() {
        CaptionAnimation zoom = new CaptionAnimation(
                CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_ZOOM);
        zoom.setZoom(0.5f, 2, 2, 2);
        SubtitleObject subtitle = new SubtitleObject("sub.png", 100, 50, 640, 360);
        subtitle.setShowRectangle(new RectF(0.25f, 0.25f, 0.75f, 0.75f));
        subtitle.setCaptionAnimation(zoom);
        CaptionEffectUtils utils = new CaptionEffectUtils();
        utils.setVideoSize(new VirtualVideo.Size(640, 360));

        // With a 10 s range the first and last pieces take 2 s each, and the middle piece takes
        // the remaining 6 s.
        subtitle.setTimelineRange(0, 10);
        ArrayList<SubtitleEffectsObject> pieces = utils.buildEffects(subtitle);
        assertEquals(3, pieces.size());
        assertArrayEquals(new int[]{0, 2000}, span(pieces.get(0)));
        assertArrayEquals(new int[]{2000, 8000}, span(pieces.get(1)));
        assertArrayEquals(new int[]{8000, 10000}, span(pieces.get(2)));

        // 2 + 2 + 2 s do not fit in 5 s: each animation gets 5 * 2 / 6 s.
        subtitle.setTimelineRange(0, 5);
        pieces = utils.buildEffects(subtitle);
        // 5 * 2 / 6 = 1.666… s is expected truncated to 1666 ms, and the last piece still ends
        // exactly at 5000 ms.
        assertArrayEquals(new int[]{0, 1666}, span(pieces.get(0)));
        assertArrayEquals(new int[]{1666, 3333}, span(pieces.get(1)));
        assertArrayEquals(new int[]{3333, 5000}, span(pieces.get(2)));
    }

    @Test
    public void animatedCaptionWithoutShowRectKeepsItUnset() {
        CaptionEffectUtils utils = new CaptionEffectUtils();
        utils.setVideoSize(new VirtualVideo.Size(640, 360));
        CaptionAnimation zoom = new CaptionAnimation(
                CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_ZOOM);
        zoom.setZoom(0.5f, 2, 1, 1);
        CaptionAnimation move = new CaptionAnimation(
                CaptionAnimation.CaptionAnimationType.MO_ANIMATION_TYPE_MOVE);
        move.setMove(null, 1, null, 1);
        // A zoom and a move animation on a subtitle with no show rectangle each still give three
        // pieces, and the first piece is expected to have no start rectangle.
        for (CaptionAnimation animation : new CaptionAnimation[]{zoom, move}) {
            SubtitleObject subtitle = new SubtitleObject("sub.png", 100, 50, 640, 360);
            subtitle.setCaptionAnimation(animation);
            subtitle.setTimelineRange(0, 10);
            ArrayList<SubtitleEffectsObject> pieces = utils.buildEffects(subtitle);
            assertEquals(3, pieces.size());
            assertNull(pieces.get(0).getShowRectangleStart());
        }
    }

    @Test
    public void copyOfACaptionWithoutTypeHasNone() {
        CaptionObject caption = new CaptionObject();
        caption.setCaptionType(null);
        // The copy constructor keeps the null type instead of putting a default in its place.
        assertNull(new CaptionObject(caption).getCaptionType());
    }

    @Test
    public void captionWithFramesRoundTripsThroughAParcel() throws Exception {
        CaptionObject caption = new CaptionObject();
        caption.setText("framed");
        // Frames are keyed by the same number given as each FrameInfo's first argument.
        SparseArray<FrameInfo> frames = new SparseArray<FrameInfo>();
        frames.put(0, new FrameInfo(0, "/frames/f0.png"));
        frames.put(100, new FrameInfo(100, "/frames/f1.png"));
        ArrayList<TimeArray> times = new ArrayList<TimeArray>();
        times.add(new TimeArray(0, 200));
        caption.setFrameArray(7, new RectF(0.1f, 0.1f, 0.5f, 0.3f), new RectF(0.1f, 0.1f, 0.9f, 0.9f),
                frames, times, false, null, false);

        // The caption is marshalled to bytes, rebuilt from them and marshalled again; equal bytes
        // show that every field it writes survives the round trip, not only the text.
        byte[] first = marshall(caption);
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(first, 0, first.length);
        // unmarshall leaves the position after the data, so it is rewound before reading.
        parcel.setDataPosition(0);
        CaptionObject copy = CaptionObject.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("framed", copy.getText());
        assertArrayEquals(first, marshall(copy));
    }

    /**
     * Writes the caption into a fresh parcel and returns the parcel's raw bytes, recycling the
     * parcel before returning.
     */
    private static byte[] marshall(CaptionObject caption) {
        Parcel parcel = Parcel.obtain();
        caption.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        return bytes;
    }
}
