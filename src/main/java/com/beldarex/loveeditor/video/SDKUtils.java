package com.beldarex.loveeditor.video;

import android.content.Context;
import android.content.Intent;

import com.beldarex.loveeditor.utils.ShareUtils;

/**
 * Entry points into video playback.
 */
public class SDKUtils {

    /**
     * Plays a video file in the system's player.
     */
    public static void onPlayVideo(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The Uri goes through the FileProvider, so path must lie under its configured roots.
        intent.setDataAndType(ShareUtils.getUri(context, path), "video/*");
        // The player app can read the content Uri only with this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
