/*
 * Robolectric tests of ThemeActivity's theme grid and of the SelectMediaActivity screen a member's
 * tap opens. launch stores the member flag, waits until the server's themes fill the list, then
 * measures and lays out the RecyclerView at a fixed size so clickTheme can find item views by
 * title. A non-member tap is expected to start Pro2Activity; a member tap starts
 * SelectMediaActivity for a result, and the tests drive that screen by answering its picker
 * request with media store items or with a cancel.
 */
package com.beldarex.loveeditor.ui.theme;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.ServerTestBase;
import com.beldarex.loveeditor.ui.pro2.Pro2Activity;
import com.beldarex.loveeditor.utils.Preference;
import com.rd.veuisdk.SelectMediaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

public class ThemeActivityTest extends ServerTestBase {

    /** Opens the theme grid with the user marked paid or not, and waits for the server's themes. */
    private ThemeActivity launch(boolean vip) throws Exception {
        // Stored before the activity is created, so it reads the member flag from its first start.
        Preference.putBoolean("is_vip", vip);
        ThemeActivity activity = Robolectric.setupActivity(ThemeActivity.class);
        final RecyclerView list = activity.findViewById(R.id.rv_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter fills from a server response, so the list is empty until this wait
                // ends.
                return list.getAdapter().getItemCount() > 0;
            }
        });
        // Measuring and laying out at 1080 by 4000 binds item views into the list, since
        // clickTheme searches only the attached children from getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return activity;
    }

    private static void clickTheme(ThemeActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.rv_list);
        // Only attached children are checked, so a theme laid out below the 4000 pixel height is
        // not found and raises the AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // contentEquals compares with the displayed CharSequence directly, whether it is plain
            // or styled text.
            if (title.contentEquals(((TextView) item.findViewById(R.id.tv_title)).getText())) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no theme " + title);
    }

    @Test
    public void themeOpensPurchaseWhenNotVip() throws Exception {
        ThemeActivity activity = launch(false);

        clickTheme(activity, "浪漫婚礼");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Pro2Activity.class.getName(), next.getComponent().getClassName());
    }

    /** Taps a theme as a member and opens the SDK's media selection it starts with requestCode. */
    private SelectMediaActivity tapTheme(String title, int requestCode) throws Exception {
        ThemeActivity activity = launch(true);
        clickTheme(activity, title);
        // The tests expect the theme to start SelectMediaActivity for a result, with a request
        // code that differs by theme: -1 and 1016 in the tests below.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Building SelectMediaActivity from the captured intent runs that screen as the theme
        // would have opened it.
        return Robolectric.buildActivity(SelectMediaActivity.class, started.intent).setup().get();
    }

    /** A media store item of the given type holding bytes, as a picker hands it over. */
    private static Uri mediaItem(Uri table, String mimeType, byte[] bytes) throws Exception {
        // Inserts a media store row carrying only a MIME type, then has the shadow resolver serve
        // the given bytes when that uri is opened.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        Uri uri = resolver.insert(table, values);
        shadowOf(resolver).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    @Test
    public void pickedImageAndVideoAreExportedUntilTheLicenceRefuses() throws Exception {
        SelectMediaActivity media = tapTheme("浪漫婚礼", -1);
        ShadowActivity.IntentForResult pick = shadowOf(media).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64 by 36 PNG encoded in memory serves as the picked image.
        Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent picked = new Intent();
        // One ClipData holding the image item first and the video item second, the form a
        // multi-select picker returns.
        picked.setClipData(ClipData.newRawUri(null, mediaItem(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "image/png", png.toByteArray())));
        picked.getClipData().addItem(new ClipData.Item(mediaItem(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "video/mp4", Files.readAllBytes(Paths.get(ThemeActivityTest.class.getResource("/engine/clip.mp4").toURI())))));

        shadowOf(media).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // Ten seconds of looper time run the export's queued and delayed work before the result is
        // checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));

        // The export ends with this failure toast and the selection screen finishing.
        assertEquals("导出失败：-2002", ShadowToast.getTextOfLatestToast());
        assertTrue(media.isFinishing());
    }

    @Test
    public void cancelledAlbumExportsNothing() throws Exception {
        SelectMediaActivity media = tapTheme("变声效果", 1016);
        ShadowActivity.IntentForResult pick = shadowOf(media).getNextStartedActivityForResult();
        // This theme's picker asks for videos only.
        assertEquals("video/*", pick.intent.getType());
        // Clearing the log lets the RdAuth check below see only what handling the cancel logged.
        ShadowLog.clear();

        shadowOf(media).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);

        assertTrue(media.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(media).getResultCode());
        // No RdAuth log and no toast show the cancel ended the screen before any export began.
        assertTrue(ShadowLog.getLogsForTag("RdAuth").isEmpty());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
