/*
 * Tests the my-videos screen against Robolectric's media store, with no server involved. Each test
 * inserts video rows, each backed by a one-byte file at the path the store gives it, then opens
 * the screen and polls until the wanted tab lists rows. It reads those rows after forcing a
 * layout. The checks cover which rows land in the drafts and my-videos tabs and in what order, the
 * date and duration text, the play and share intents, the missing-file toast, and deleting both
 * when the store allows it and when it refuses.
 */
package com.beldarex.loveeditor.ui.myvideo;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldarex.loveeditor.R;
import com.rd.veuisdk.SelectMediaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyVideoActivityTest {

    /**
     * These are epoch milliseconds for two dates; NEW is the later one, which sets the expected
     * order of drafts.
     */
    private static final long OLD = 1500000000000L;
    private static final long NEW = 1600000000000L;

    /**
     * The expected titles are these times in this pattern and the default locale, so the screen's
     * title must use the same format.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private ContentResolver resolver;
    private MyVideoActivity activity;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A MediaStore video row with a real file at the path that the store gives it. */
    private File insert(String name, int tag, long taken, long duration) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.TAGS, tag);
        values.put(MediaStore.Video.Media.DATE_TAKEN, taken);
        values.put(MediaStore.Video.Media.DURATION, duration);
        // The store assigns the row's DATA path, and querying it back tells where the file must be
        // written.
        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        // A one-byte file is written so the row points at an existing file; a missing file yields
        // the deleted-file toast.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(1);
        out.close();
        return file;
    }

    /** Opens the screen and waits until this tab has listed its videos. */
    private void launch(Class<?> tab) throws Exception {
        activity = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
        waitFor(tab);
    }

    /** The listing runs on an io thread and is handed to the main looper. */
    private void waitFor(Class<?> tab) throws Exception {
        // Polls at most 200 times with 10 ms sleeps, about two seconds in all, and returns without
        // failing if the tab stays empty; the later assertions then fail instead.
        for (int i = 0; i < 200 && rows(tab).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** The laid out rows of the tab of exactly this class. */
    private List<View> rows(Class<?> tab) {
        List<View> rows = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Uses class equality rather than instanceof, so a subclass tab is not mixed in.
            if (fragment.getClass() == tab) {
                RecyclerView list = fragment.getView().findViewById(R.id.rv_list);
                // An exact 480 by 800 layout makes the list create child views for its visible
                // rows; the rows are read afresh on each call.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                for (int i = 0; i < list.getChildCount(); i++) {
                    rows.add(list.getChildAt(i));
                }
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int count() {
        // Counts every row in the external video table; it is used after a delete to check the
        // store.
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void listsDraftsNewestFirstAndMyVideosApart() throws Exception {
        // Only two rows become drafts: other.mp4 shares tag 1 but is left out, and the tag 0 row
        // is the only video in the other tab.
        insert("AJJ_VIDEO_old.mp4", 1, OLD, 125000);
        insert("AJJ_VIDEO_new.mp4", 1, NEW, 5000);
        insert("AJJ_VIDEO_done.mp4", 0, NEW, 61000);
        insert("other.mp4", 1, NEW, 1000);
        launch(DraftFragment.class);
        // A filled draft tab says nothing about the other tab, so that tab is waited for too.
        waitFor(MyVideoFragment.class);

        TabLayout tabs = activity.findViewById(R.id.tl_tabs);
        assertEquals("我的视频", tabs.getTabAt(0).getText());
        assertEquals("草稿", tabs.getTabAt(1).getText());
        List<View> drafts = rows(DraftFragment.class);
        assertEquals(2, drafts.size());
        assertEquals(format.format(new Date(NEW)), text(drafts.get(0), R.id.tv_title));
        // Durations are in ms: 5000 shows as 0:05, 125000 is 2 min 5 s and shows as 02:05, and
        // 61000 shows as 01:01.
        assertEquals("时长：0:05", text(drafts.get(0), R.id.tv_video_length));
        assertEquals(format.format(new Date(OLD)), text(drafts.get(1), R.id.tv_title));
        assertEquals("时长：02:05", text(drafts.get(1), R.id.tv_video_length));

        List<View> videos = rows(MyVideoFragment.class);
        assertEquals(1, videos.size());
        assertEquals("时长：01:01", text(videos.get(0), R.id.tv_video_length));
    }

    @Test
    public void playAndShareOpenPlayerAndShareSheet() throws Exception {
        insert("AJJ_VIDEO_1.mp4", 1, NEW, 5000);
        launch(DraftFragment.class);
        View row = rows(DraftFragment.class).get(0);

        row.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("content", play.getData().getScheme());

        row.findViewById(R.id.iv_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share sheet wraps a SEND intent whose stream is the same content URI the player got.
        assertEquals(play.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void toolbarOpensPickerAndCloses() throws Exception {
        activity = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
        ViewGroup toolbar = activity.findViewById(R.id.mtb_toolbar);

        // Toolbar child 2 opens the media picker without closing the screen, and child 0 finishes
        // the screen.
        toolbar.getChildAt(2).performClick();
        assertEquals(SelectMediaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
        toolbar.getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletedFileGivesToast() throws Exception {
        File file = insert("AJJ_VIDEO_1.mp4", 0, NEW, 5000);
        launch(MyVideoFragment.class);
        // The file is removed after listing, so the row exists but its file does not.
        file.delete();
        View row = rows(MyVideoFragment.class).get(0);

        row.performClick();
        assertEquals("文件已删除", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        row.findViewById(R.id.iv_share).performClick();
        assertEquals("文件已删除", ShadowToast.getTextOfLatestToast());
        // Neither the play tap nor the share tap starts anything for the missing file.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesRowFileAndItem() throws Exception {
        File file = insert("AJJ_VIDEO_1.mp4", 1, NEW, 5000);
        insert("AJJ_VIDEO_2.mp4", 1, OLD, 5000);
        launch(DraftFragment.class);

        // Deleting the newest draft removes its store row and its file, and the list then holds
        // only the older draft.
        rows(DraftFragment.class).get(0).findViewById(R.id.iv_scrap).performClick();
        assertEquals(1, count());
        assertFalse(file.exists());
        List<View> drafts = rows(DraftFragment.class);
        assertEquals(1, drafts.size());
        assertEquals(format.format(new Date(OLD)), text(drafts.get(0), R.id.tv_title));
    }

    @Test
    public void failedDeleteKeepsItem() throws Exception {
        File file = insert("AJJ_VIDEO_1.mp4", 1, NEW, 5000);
        launch(DraftFragment.class);
        // The media store refuses, as it does for a row that another app owns.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                throw new SecurityException("not the owner");
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                return null;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });

        rows(DraftFragment.class).get(0).findViewById(R.id.iv_scrap).performClick();
        assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
        // On refusal the file stays and the row remains, and a delete-failed toast is shown.
        assertTrue(file.exists());
        assertEquals(1, rows(DraftFragment.class).size());
    }
}
