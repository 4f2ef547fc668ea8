/*
 * Robolectric tests of the media model. Before each test a blank 64x48 PNG is written to a
 * temporary folder. Helpers wrap it in MediaObject instances trimmed to given spans and group them
 * into Scene objects. The tests check how an image's size and default length are read, how a
 * scene's duration follows its permutation mode, and how transitions change a VirtualVideo's
 * length. They also check that clone and Parcel copies keep the trim, transition, gray, decoder
 * and mix settings.
 */
package com.rd.vecore.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.rd.vecore.VirtualVideo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Scene and video durations, transitions, and copies of the media model.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SceneTest {
    /**
     * Gives each test a fresh directory that is removed afterwards, so a.png is created anew every
     * time.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Path of the PNG written in setUp; every MediaObject here is built from it, so setUp must run
     * first.
     */
    private String image;

    @Before
    public void setUp() throws Exception {
        File file = tmp.newFile("a.png");
        // A real image file is needed because MediaObject reads the image type and the 64x48 size
        // from it; the pixel content does not matter.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", file);
        image = file.getPath();
    }

    /** An image trimmed to the given span, in seconds. */
    private MediaObject media(float start, float end) throws Exception {
        MediaObject mo = new MediaObject(image);
        mo.setTimeRange(start, end);
        return mo;
    }

    /**
     * One image per length, each trimmed from 0 to that length in seconds; with no arguments the
     * scene is empty.
     */
    private Scene scene(float... lengths) throws Exception {
        Scene scene = new Scene();
        for (float length : lengths) {
            scene.addMedia(media(0, length));
        }
        return scene;
    }

    @Test
    public void imageMediaIsReadFromTheFile() throws Exception {
        MediaObject mo = new MediaObject(image);
        assertSame(MediaType.MEDIA_IMAGE_TYPE, mo.getMediaType());
        assertEquals(64, mo.getWidth());
        assertEquals(48, mo.getHeight());
        // Without a trim, the image reports 4 s.
        assertEquals(4f, mo.getDuration(), 0);
    }

    @Test
    public void sceneDurationByPermutationMode() throws Exception {
        Scene scene = scene(3, 4);
        // Lengths 3 and 4 give 3 s in the default mode and the longer 4 s in combination mode.
        assertEquals(3f, scene.getDuration(), 0);
        scene.setPermutationMode(PermutationMode.COMBINATION_MODE);
        assertEquals(4f, scene.getDuration(), 0);
        // A scene with no media lasts 0 s instead of throwing.
        assertEquals(0f, new Scene().getDuration(), 0);
    }

    @Test
    public void transitionsShortenTheVideo() throws Exception {
        VirtualVideo video = new VirtualVideo();
        Scene first = scene(4);
        // setTransition returns the transition, whose length is set to 1.5 s here, so the expected
        // total is 4 + 4 − 1.5 = 6.5 s.
        first.setTransition(TransitionType.TRANSITION_OVERLAP, null).setDuration(1.5f);
        Scene second = scene(4);
        second.setTransition(TransitionType.TRANSITION_OVERLAP, null);
        video.addScene(first).addScene(second).addScene(new Scene());
        // Only the first transition counts: the last scene before the empty one is too short.
        assertEquals(6.5f, video.getDuration(), 0.001);
        // With a blink-to-black transition the expected total is 4 + 4 = 8 s, so this type does
        // not overlap the two scenes.
        first.setTransition(TransitionType.TRANSITION_BLINK_BLACK, null);
        assertEquals(8f, video.getDuration(), 0.001);
    }

    @Test
    public void copiesKeepTheTrim() throws Exception {
        MediaObject mo = media(1, 3);
        // media(1, 3) keeps 1 to 3 s, so the clone must also last 2 s.
        assertEquals(2f, mo.clone().getDuration(), 0);

        Scene scene = new Scene();
        scene.addMedia(mo);
        scene.setPermutationMode(PermutationMode.COMBINATION_MODE);
        scene.setTransition(TransitionType.TRANSITION_GRAY, "gray.png");
        Parcel parcel = Parcel.obtain();
        scene.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end; it is rewound so CREATOR reads from the
        // start.
        parcel.setDataPosition(0);
        Scene copy = Scene.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(2f, copy.getDuration(), 0);
        assertSame(PermutationMode.COMBINATION_MODE, copy.getPermutationMode());
        assertSame(TransitionType.TRANSITION_GRAY, copy.getTransition().getType());
        assertEquals("gray.png", copy.getTransition().getGrayAlphaPath());
        assertEquals(image, copy.getAllMedia().get(0).getMediaPath());
    }

    @Test
    public void copiesKeepGrayDecoderAndMixSettings() throws Exception {
        MediaObject mo = media(0, 2);
        // Gray mask path with a minimum of 0x10 and a maximum of 0x90, read back below through
        // getMinGrayValue and getMaxGaryVaule.
        mo.setGrayMediaFilePath("gray.png", 0x10, 0x90);
        mo.setForceSWDecoder(true);
        mo.setIndependentMixFactor(true);
        Parcel parcel = Parcel.obtain();
        mo.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MediaObject parceled = MediaObject.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The same checks run on the clone and on the parcel copy.
        for (MediaObject copy : new MediaObject[]{mo.clone(), parceled}) {
            assertEquals("gray.png", copy.getGrayMediaFilePath());
            assertEquals(0x10, copy.getMinGrayValue());
            assertEquals(0x90, copy.getMaxGaryVaule());
            assertTrue(copy.isForceSWDecoder());
            assertTrue(copy.isIndependentMixFactor());
        }
    }

    @Test
    public void mediaWithAPlainTagIsParceledWithoutIt() throws Exception {
        MediaObject mo = media(0, 2);
        // A plain Object tag is not Parcelable; the copy is expected to drop it and still keep the
        // 2 s trim.
        mo.setTag(new Object());
        Parcel parcel = Parcel.obtain();
        mo.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MediaObject copy = MediaObject.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertNull(copy.getTag());
        assertEquals(2f, copy.getDuration(), 0);
    }
}
