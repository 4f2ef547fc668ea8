// Stand-in for the video SDK's UI entry. initialize hands on to RdVECore.initialize with the
// key and secret as given. selectMedia and openAlbum start SelectMediaActivity, which picks media
// and composes and exports them with the SDK core.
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
     * Lets the user pick images and videos, and exports them as one video.
     */
    public static void selectMedia(Context context) {
        Intent intent = new Intent(context, SelectMediaActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Picks one video (type 1) or image from the album and exports it; RESULT_OK (saved) or
     * RESULT_CANCELED comes back with requestCode.
     */
    public static void openAlbum(Context context, int type, int requestCode) {
        Intent intent = new Intent(context, SelectMediaActivity.class)
                .putExtra(SelectMediaActivity.EXTRA_TYPE, type);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }
}
