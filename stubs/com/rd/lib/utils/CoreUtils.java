// Stand-in for the video SDK base library's CoreUtils: version checks, display metrics,
// network state and asset copying, as the SDK's code calls them.
package com.rd.lib.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CoreUtils {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The display metrics of the context given to init, else of the system. */
    public static DisplayMetrics getMetrics() {
        return (appContext != null ? appContext.getResources() : Resources.getSystem()).getDisplayMetrics();
    }

    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= 8;
    }

    public static boolean hasJELLY_BEAN_MR2() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * @return 0 when no network is connected, 1 on Wi-Fi, 2 on any other network
     */
    public static int checkNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /** Byte length of an asset. */
    public static long getAssetResourceLen(AssetManager assets, String name) throws IOException {
        InputStream is = assets.open(name);
        try {
            long len = 0;
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                len += n;
            }
            return len;
        } finally {
            is.close();
        }
    }

    /** Copies an asset to a file, replacing it; a partial copy is removed. */
    public static boolean assetRes2File(AssetManager assets, String name, String dstPath) throws IOException {
        File dst = new File(dstPath);
        InputStream is = assets.open(name);
        OutputStream os = null;
        boolean done = false;
        try {
            os = new FileOutputStream(dst);
            FileUtils.copy(is, os);
            done = true;
        } finally {
            is.close();
            if (os != null) {
                os.close();
            }
            if (!done) {
                dst.delete();
            }
        }
        return true;
    }
}
