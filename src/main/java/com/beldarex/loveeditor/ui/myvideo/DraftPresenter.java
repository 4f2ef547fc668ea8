/*
 * Builds the draft list from the device's external video store. loadDraftVideo queries every video
 * row, drops an empty result, and keeps rows whose display name starts with AJJ_VIDEO and whose
 * TAGS value passes isListed. Each kept row becomes a VideoInfo with a formatted date title, a
 * duration label, its path and an optional thumbnail; the entries are then sorted and delivered to
 * the view. Subclasses change which rows are kept by overriding isListed. Errors are only printed,
 * so on failure the view is not called.
 */
package com.beldarex.loveeditor.ui.myvideo;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.beldarex.loveeditor.db.entity.VideoInfo;
import com.beldarex.loveeditor.mvp.BasePresenter;
import com.beldarex.loveeditor.rx.BaseTransformer;
import com.beldarex.loveeditor.rx.RxSwitcher;
import com.socks.library.KLog;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DraftPresenter extends BasePresenter<DraftView> {

    public DraftPresenter(DraftView view, RxSwitcher rxSwitcher) {
        super(view, rxSwitcher);
    }

    public void loadDraftVideo(Context context) {
        Observable.just(context).map(new Function<Context, Cursor>() {
            @Override
            public Cursor apply(Context context) throws Exception {
                // If the resolver returns null, RxJava 2 raises a NullPointerException that ends
                // in the error consumer, which only prints it.
                return context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                        null, null, null);
            }
        }).filter(new Predicate<Cursor>() {
            @Override
            public boolean test(Cursor cursor) throws Exception {
                // An empty cursor is closed and dropped here so the do-while below never reads an
                // empty row; the view then keeps its empty list.
                if (cursor.getCount() > 0) return true;
                cursor.close();
                return false;
            }
        }).map(new Function<Cursor, List<VideoInfo>>() {
            @Override
            public List<VideoInfo> apply(Cursor cursor) throws Exception {
                List<VideoInfo> list = new ArrayList<>();
                // The filter lets through only cursors with at least one row, so the loop reads
                // the first row before it tests moveToNext.
                cursor.moveToFirst();
                do {
                    String displayName = cursor.getString(
                            cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    int tag = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.TAGS));
                    // AJJ_VIDEO has 9 characters, so the length check requires something after the
                    // prefix: AJJ_VIDEO_1.mp4 is kept, while a name of just AJJ_VIDEO is not.
                    if (displayName != null && displayName.length() > 9 && displayName.startsWith("AJJ_VIDEO")
                            && isListed(tag)) {
                        VideoInfo videoInfo = new VideoInfo();
                        videoInfo.setId(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID)));
                        // DATE_TAKEN is stored as the last-modified time and is also formatted as
                        // the title.
                        long timestamp = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
                        videoInfo.setLastModTime(timestamp);
                        videoInfo.setTitle(millis2String(timestamp));
                        long length = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                        videoInfo.setLength(m2TimeLength(length));
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                        videoInfo.setPath(path);

                        // Thumbnails are looked up in a thum folder beside the video, named like
                        // the video with .mp4 replaced by .jpg. For example, /x/AJJ_VIDEO_1.mp4
                        // looks for /x/thum/AJJ_VIDEO_1.jpg. With no such file the cover stays
                        // unset.
                        File videoFile = new File(path);
                        File thumFile = new File(videoFile.getParent(), "thum");
                        if (thumFile.exists()) {
                            thumFile = new File(thumFile, videoFile.getName().replace(".mp4", ".jpg"));
                            KLog.d("thum file path : " + thumFile.getAbsolutePath());
                            if (thumFile.exists()) {
                                KLog.d("exist");
                                videoInfo.setCover(thumFile.getAbsolutePath());
                            }
                        }

                        list.add(videoInfo);
                    }
                } while (cursor.moveToNext());
                cursor.close();
                return list;
            }
        }).map(new Function<List<VideoInfo>, List<VideoInfo>>() {
            @Override
            public List<VideoInfo> apply(List<VideoInfo> list) throws Exception {
                // The order comes from VideoInfo's natural ordering.
                Collections.sort(list);
                return list;
            }
        }).compose(BaseTransformer.<List<VideoInfo>>io2ui())
                .subscribe(new Consumer<List<VideoInfo>>() {
                    @Override
                    public void accept(List<VideoInfo> list) throws Exception {
                        view.onLoadDraftVideo(list);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Failures are only logged, and the view keeps whatever list it had.
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Drafts carry TAGS 1; the finished videos tab overrides this to list the others.
     */
    protected boolean isListed(int tag) {
        return tag == 1;
    }

    private String millis2String(long timestamp) {
        // Formats in the default locale and time zone with the pattern yyyy-MM-dd HH:mm.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return format.format(new Date(timestamp));
    }

    /**
     * Turns milliseconds into the duration label after a fixed prefix, truncating to whole
     * seconds. 65000 ms gives minute 1 and second 5, so 01:05. 30000 ms gives minute 0, which
     * takes the else branch, so 0:30. 600000 ms gives 10:00, and 999 ms gives 0:00.
     */
    private String m2TimeLength(long duration) {
        StringBuilder length = new StringBuilder();
        length.append("时长：");
        long totalSeconds = duration / 1000;
        long minute = totalSeconds / 60;
        long second = totalSeconds % 60;
        if (minute > 0  && minute < 10) {
            length.append("0");
            length.append(minute);
            length.append(":");
        }else {
            length.append(minute);
            length.append(":");
        }
        if (second == 0) {
            length.append("00");
        }else if (second > 0 && second < 10){
            length.append("0");
            length.append(second);
        }else {
            length.append(second);
        }
        return length.toString();
    }
}
