/*
 * Stand-in for the video SDK's media helper: only the record deletion that the drafts list calls.
 */
package com.rd.veuisdk.utils;

import android.content.ContentUris;
import android.content.Context;
import android.provider.MediaStore;

public class MediaUtils {

    /**
     * Deletes the MediaStore video row with this id through its item Uri; a failure of the
     * provider propagates to the caller.
     */
    public static void deleteVideoRecord(Context context, long id) {
        context.getContentResolver().delete(
                ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), null, null);
    }
}
