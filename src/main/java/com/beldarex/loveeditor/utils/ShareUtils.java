package com.beldarex.loveeditor.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands video files to other apps through the app's FileProvider.
 */
public class ShareUtils {

    /**
     * A content Uri for the file that other apps may read (file Uris are refused from API 24).
     */
    public static Uri getUri(Context context, String path) {
        // The authority must match the provider declared as packageName + ".fileprovider". A path
        // outside that provider's configured roots makes getUriForFile throw
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
    }

    /**
     * Opens the system share sheet for a video file.
     */
    public static void share(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, getUri(context, path));
        // Without this grant the receiving app cannot open the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "分享视频"));
    }
}
