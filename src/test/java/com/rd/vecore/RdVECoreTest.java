/*
 * Checks, under Robolectric, the SDK's static state as the application leaves it at start-up. It
 * covers the initialisation flag, the refusal of a missing key or secret, MV theme registration
 * from a zip, and custom filter ids. Every test reads and changes RdVECore's static state, so the
 * first test puts the flag back to true at its end, and the filter test clears all filters before
 * it starts.
 */
package com.rd.vecore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.beldarex.loveeditor.App;
import com.rd.vecore.exception.InitializeException;
import com.rd.vecore.models.MVInfo;
import com.rd.veuisdk.SdkEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The SDK as the app starts it (App, SdkEntry) and what RdVECore registers.
 */
@RunWith(RobolectricTestRunner.class)
public class RdVECoreTest {

    @Test
    public void appStartInitialisesTheSdkAndAnEmptyKeyIsRefused() throws Exception {
        // The runner makes the application an App here, so its start-up code has already run, and
        // that start-up is what makes isInitialized true before the test has called anything.
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        assertTrue(RdVECore.isInitialized());

        // Setting the private static flag to false by reflection makes each call below decide
        // afresh, and lets isInitialized show whether that call took effect.
        ReflectionHelpers.setStaticField(RdVECore.class, "initialized", false);
        String dir = app.getFilesDir().getPath();
        // SdkEntry reports a refused key by returning false rather than throwing.
        assertFalse(SdkEntry.initialize(app, dir, "", "YOUR_APP_SECRET", null));
        assertFalse(RdVECore.isInitialized());
        try {
            // RdVECore itself refuses a null secret by throwing InitializeException, so reaching
            // fail means the call was accepted.
            RdVECore.initialize(app, dir, "YOUR_APP_KEY", null, false);
            fail("a missing secret must be refused");
        } catch (InitializeException expected) {
        }
        // With both a key and a secret the call succeeds and sets the flag back to true.
        assertTrue(SdkEntry.initialize(app, dir, "YOUR_APP_KEY", "YOUR_APP_SECRET", null));
        assertTrue(RdVECore.isInitialized());
    }

    @Test
    public void registerMvFromZip() throws Exception {
        // The zip's config.json sets begintime 1 and endtime 1, which come back as the head and
        // tail durations of 1 s.
        File zip = SdkExample.makeThemeZip(RuntimeEnvironment.getApplication().getFilesDir());
        MVInfo mv = RdVECore.registerMV(zip.getPath());
        assertNotEquals(RdVECore.DEFAULT_MV_ID, mv.getId());
        assertEquals("演示", mv.getName());
        assertEquals(1f, mv.getHeadDuration(), 0);
        assertEquals(1f, mv.getLastDuration(), 0);
        // VirtualVideo.setMV finds the theme by this id.
        assertNotNull(RdVECore.findThemeById(mv.getId()));
        // Registering the same zip path again returns the id it already has.
        assertEquals(mv.getId(), RdVECore.registerMV(zip.getPath()).getId());
    }

    @Test
    public void customFilterIdsStayDistinctAfterAnUnregister() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The filter table is static and shared with other tests, so it is emptied first.
        RdVECore.unregisterAllCustomFilters();
        String a = filter(app, "a"), b = filter(app, "b"), c = filter(app, "c");
        int idA = RdVECore.registerCustomFilter(app, a);
        int idB = RdVECore.registerCustomFilter(app, b);
        assertTrue(RdVECore.unregisterCustomFilter(idA));
        // C is registered after A was removed, and it must not take B's id, which is still in use.
        int idC = RdVECore.registerCustomFilter(app, c);
        assertNotEquals(idB, idC);
        assertEquals(b, RdVECore.getCustomFilterPaths().get(idB));
        // Registering a path that is already registered returns its existing id.
        assertEquals(idB, RdVECore.registerCustomFilter(app, b));
        // filter(app, "") writes a zero-byte file, and registering it gives -1.
        assertEquals(-1, RdVECore.registerCustomFilter(app, filter(app, "")));
    }

    /**
     * Writes the body text as UTF-8 to filter_<body>.lsl in the files directory and returns the
     * path, so each body gets its own file.
     */
    private static String filter(Context context, String body) throws Exception {
        File f = new File(context.getFilesDir(), "filter_" + body + ".lsl");
        FileOutputStream out = new FileOutputStream(f);
        out.write(body.getBytes("UTF-8"));
        out.close();
        return f.getPath();
    }
}
