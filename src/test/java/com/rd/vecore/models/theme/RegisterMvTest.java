/*
 * Builds an MV package in a temporary folder and registers it through RdVECore.registerMV. The
 * package is a zip whose love/ folder holds a config.json and the PNGs it names. The first test
 * checks the returned MVInfo and the layers its ThemeInfo2 builds from the config. The second
 * hands the title layer to an EnhanceVideoEditor and checks its pixel rectangle after prepare.
 * Each test calls CacheSettings.init before registering.
 */
package com.rd.vecore.models.theme;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.RectF;

import com.rd.vecore.RdVECore;
import com.rd.vecore.models.MVInfo;
import com.rd.vecore.utils.subtitle.CacheSettings;
import com.rd.xpk.editor.EnhanceVideoEditor;
import com.rd.xpk.editor.modal.AnimationEffects;
import com.rd.xpk.editor.modal.ImageObject;
import com.rd.xpk.editor.modal.MediaObject;
import com.rd.xpk.editor.modal.SubtitleEffectsObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * An MV zip registered through RdVECore is read by ThemeManager into its theme layers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegisterMvTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Written with single quotes for readability and turned into JSON by replacing them with
     * double quotes. Times here are in seconds and are read back as milliseconds. The music file
     * named here is never put in the zip.
     */
    private static final String CONFIG = ("{'name':'浪漫','begintime':2,'endtime':1.5,'duration':10,"
            + "'imagevideos':[{'path':'top.png','begintime':0,'duration':2,'topmost':true}],"
            + "'titles':[{'path':'title.png','begintime':0.5,'duration':1,'kind':0,"
            + "'rect':[0.1,0.1,0.9,0.3]}],"
            + "'effects':[{'filter':'png','filterType':'image','path':'fx','begintime':1,"
            + "'images':2,'imageName':'star'},{'filter':'gray','filterType':'buildin'}],"
            + "'music':[{'path':'bg.mp3','begintime':0}],"
            + "'tracks':[{'w':640,'h':360,'begintime':0,'duration':4,'type':'','tracks':["
            + "{'tp':0,'x':320,'y':180,'cx':320,'cy':180,'sw':1,'sh':1,'fi':0,'fo':0},"
            + "{'tp':2,'x':0,'y':180,'cx':0,'cy':0,'sw':1,'sh':1,'fi':0,'fo':0.5}]}]}")
            .replace('\'', '"');

    /**
     * Adds one entry; closeEntry ends it before the next putNextEntry.
     */
    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * Encodes a blank transparent PNG of the given size; the sizes matter, as the layout test
     * relies on the title's 40x10.
     */
    private static byte[] png(int w, int h) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /**
     * All entries sit in one love/ folder with paths matching the config; star0 and star1 are the
     * two frames named by imageName star and images 2.
     */
    private File makeZip() throws Exception {
        File file = tmp.newFile("love.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        put(zip, "love/config.json", CONFIG.getBytes("UTF-8"));
        put(zip, "love/top.png", png(20, 10));
        put(zip, "love/title.png", png(40, 10));
        put(zip, "love/fx/star0.png", png(8, 8));
        put(zip, "love/fx/star1.png", png(8, 8));
        // Closing writes the zip's central directory, without which the file cannot be read back.
        zip.close();
        return file;
    }

    @Test
    public void registeredMvHasTheThemeLayersOfItsConfig() throws Exception {
        CacheSettings.init(RuntimeEnvironment.getApplication(), tmp.newFolder("sdk").getPath());
        String zip = makeZip().getPath();
        MVInfo mv = RdVECore.registerMV(zip);

        assertEquals("浪漫", mv.getName());
        assertEquals(2f, mv.getHeadDuration(), 0);
        // The id is expected to be the hash code of the MV folder's absolute path.
        assertEquals(new File(mv.getPath()).getAbsolutePath().hashCode(), mv.getId());

        ThemeInfo2 theme = ((MvTheme) mv).getThemeInfo();
        // begintime 2 and endtime 1.5 come back as 2000 and 1500 ms.
        assertEquals(2000, theme.getStartTime());
        assertEquals(1500, theme.getEndTime());
        // The music file is missing, so its layer fails and is left out.
        List<MediaObject> mos = theme.getMediaObjects(false, false);
        assertEquals(4, mos.size());

        // Layers come in the order image, title, track, image frames; the image path is resolved
        // inside the MV's folder.
        ImageObject top = (ImageObject) mos.get(0);
        assertEquals(new File(mv.getPath(), "top.png").getAbsolutePath(), top.getMediaFilePath());
        assertEquals(0, top.getTimelineFrom());
        assertEquals(2000, top.getTimelineTo());
        // Both the topmost image and the title carry sort weight −1.
        assertEquals(-1, top.getSortWeight());

        SubtitleEffectsObject title = (SubtitleEffectsObject) mos.get(1);
        assertEquals(500, title.getTimelineFrom());
        assertEquals(1500, title.getTimelineTo());
        // Before any editor lays it out, the title keeps the config's rect as fractions.
        assertEquals(new RectF(0.1f, 0.1f, 0.9f, 0.3f), title.getShowRectangleEnd());
        assertEquals(-1, title.getSortWeight());

        // One track segment, 0..2 s, moving half a frame left, with the gray built-in filter.
        AnimationEffects track = (AnimationEffects) mos.get(2);
        assertEquals(0, track.getTimelineFrom());
        assertEquals(2000, track.getTimelineTo());
        // The track's x goes from 320 to 0 on a 640-wide frame, half its width, which matches the
        // full-frame rectangle shifted to −0.5 … 0.5.
        assertEquals(new RectF(-0.5f, 0, 0.5f, 1), track.getShowRectangleEnd());
        // The built-in gray effect is expected to reach the track as filter type 1.
        assertEquals(1, track.getFilterType());

        // Two frames at 100 ms each, not before the theme's head ends.
        SubtitleEffectsObject stars = (SubtitleEffectsObject) mos.get(3);
        // The frames begin at 1 s in the config but start at 2000 ms, and 2 × 100 ms ends them at
        // 2200.
        assertEquals(2000, stars.getTimelineFrom());
        assertEquals(2200, stars.getTimelineTo());
    }

    @Test
    public void titleRectangleReachesTheEngineInPixelsOfTheOutput() throws Exception {
        CacheSettings.init(RuntimeEnvironment.getApplication(), tmp.newFolder("sdk").getPath());
        ThemeInfo2 theme = ((MvTheme) RdVECore.registerMV(makeZip().getPath())).getThemeInfo();
        SubtitleEffectsObject title = (SubtitleEffectsObject) theme.getMediaObjects(false, false).get(1);
        EnhanceVideoEditor editor = new EnhanceVideoEditor(RuntimeEnvironment.getApplication());
        // A 1280x720 image is added before the title; the expected numbers below assume a 640x360
        // output.
        editor.addDataSource(new ImageObject("/sdcard/a.jpg", 5000, 1280, 720));
        editor.addDataSource(title);
        editor.prepare(false, 0f);
        // [0.1, 0.1, 0.9, 0.3] of 640x360 is 64, 36, 576, 108; the 40x10 title fills it, centred.
        assertEquals(new RectF(64, 8, 576, 136), title.getShowRectangleEnd());
    }
}
