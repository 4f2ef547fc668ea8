// Stand-in for the video SDK's UI entry. initialize cannot reach RdVECore.initialize until
// com.rd.vecore compiles: until then it keeps what it is given, and the issue that brings in
// com.rd.vecore joins it. selectMedia and openAlbum open the device's media picker.
package com.rd.veuisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class SdkEntry {
    private static boolean debugLog;
    private static Context appContext;
    private static String rootPath;
    private static String appKey;
    private static String appSecret;
    private static Callback callback;

    /**
     * The app's handler for the SDK's events.
     */
    public interface Callback {
    }

    public static void enableDebugLog(boolean enable) {
        debugLog = enable;
    }

    public static void initialize(Context context, String path, String key, String secret, Callback cb) {
        appContext = context.getApplicationContext();
        rootPath = path;
        appKey = key;
        appSecret = secret;
        callback = cb;
    }

    /**
     * Lets the user pick images or videos.
     */
    public static void selectMedia(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"})
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Picks one video (type 1) or image from the album; the result comes back with requestCode.
     */
    public static void openAlbum(Context context, int type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK).setType(type == 1 ? "video/*" : "image/*");
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
