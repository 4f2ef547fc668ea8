// Stand-in for the video SDK's UI entry. initialize hands on to RdVECore.initialize with the
// key and secret as given. selectMedia and openAlbum open the device's media picker.
package com.rd.veuisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rd.vecore.RdVECore;
import com.rd.vecore.exception.InitializeException;

public class SdkEntry {
    private static boolean debugLog;

    /**
     * The app's handler for the SDK's events.
     */
    public interface Callback {
    }

    public static void enableDebugLog(boolean enable) {
        debugLog = enable;
    }

    /**
     * False when the SDK refuses to start (e.g. an empty key); the refusal is logged, not thrown.
     */
    public static boolean initialize(Context context, String path, String key, String secret, Callback cb) {
        try {
            RdVECore.initialize(context.getApplicationContext(), path, key, secret, debugLog);
            return true;
        } catch (InitializeException e) {
            Log.e("SdkEntry", "initialize failed", e);
            return false;
        }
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
