/*
 * Sets up process-wide state when the application starts. onCreate picks a client type from the
 * package name, stores the singleton, then starts logging, Stetho, the database and the video SDK
 * in that order. Static fields hold order, price and VIP values that other code sets and reads
 * through the static accessors; they live only in memory for the life of the process.
 */
package com.beldarex.loveeditor;

import android.content.Context;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;

import com.beldarex.loveeditor.db.DbManager;
import com.beldarex.loveeditor.utils.Preference;
import com.beldarex.loveeditor.video.FaceHandler;
import com.beldarex.loveeditor.video.SdkHandler;
import com.facebook.stetho.Stetho;
import com.rd.veuisdk.MyCrashHandler;
import com.rd.veuisdk.SdkEntry;
import com.socks.library.KLog;

import java.io.File;

public class App extends MultiDexApplication {
    /**
     * Stays 1 unless onCreate matches one of the other three package names.
     */
    private static int clientType = 1;
    /**
     * Absolute path of the SDK working folder; null until initializeSdk has run.
     */
    private String mStrCustomPath;
    /**
     * Assigned in onCreate before database and SDK setup, so getInstance returns this object
     * during those calls; before onCreate it is null.
     */
    private static App instance;
    private static String wxOrderId;
    private static String price;
    private static String priceOrg;
    private static boolean isVip;
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";

    public static int getClientType() {
        return clientType;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String name = getPackageName();
        KLog.d("pkg : " + name);
        // Each case checks the full name again with equals, so only an exact package name changes
        // clientType; a mismatch falls through to later checks that also fail, and any other name
        // keeps the current value.
        switch (name.hashCode()) {
            case -1502490466:
                if (name.equals("com.aijianji.clip")) {
                    clientType = 1;
                    break;
                }
            case -622982821:
                if (name.equals("com.smallyin.vedioedit")) {
                    clientType = 3;
                    break;
                }
            case -751347751:
                if (name.equals("com.beldarex.king.androids")) {
                    clientType = 4;
                    break;
                }
            case 2067549683:
                if (name.equals("com.lad.aijianjie.video")) {
                    clientType = 2;
                    break;
                }
        }
        instance = this;
        KLog.init(false);
        Stetho.initializeWithDefaults(this);
        DbManager.getInstance().init(this);
        initializeSdk();
        // Written on every launch, so the stored value goes back to 3 each time the process
        // starts.
        Preference.putInt("edit_Number", 3);
    }

    public static String getWxOrderId() {
        return wxOrderId;
    }

    public static void setWxOrderId(String wxOrderId) {
        App.wxOrderId = wxOrderId;
    }

    public static App getInstance() {
        return instance;
    }

    public static void setPriceOrg(String priceOrg) {
        App.priceOrg = priceOrg;
    }

    public static void setPrice(String price) {
        App.price = price;
    }

    public static String getPriceOrg() {
        return priceOrg;
    }

    public static String getPrice() {
        return price;
    }

    public static boolean isIsVip() {
        return isVip;
    }

    public static void setIsVip(boolean isVip) {
        App.isVip = isVip;
    }

    /**
     * Resolves the "rdve" folder first because SdkEntry.initialize receives that path;
     * getCustomPath reads it afterwards.
     */
    public void initializeSdk() {
        SdkEntry.enableDebugLog(true);
        mStrCustomPath = getExternalFilesDirEx(this, "rdve").getAbsolutePath();
        SdkEntry.initialize(this, mStrCustomPath, APP_KEY, APP_SECRET, new SdkHandler().getCallBack());
        MyCrashHandler.getInstance().init(this);
        FaceHandler.initialize(this);
    }

    public String getCustomPath() {
        return mStrCustomPath;
    }

    /**
     * Prefers the app-specific external folder. When storage is not mounted, or that folder comes
     * back null or not a directory, it uses a folder named type under the external storage root,
     * e.g. "rdve" there.
     */
    private File getExternalFilesDirEx(Context context, String type) {
        File result;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            result = context.getExternalFilesDir(type);
            if (result == null || !result.isDirectory()) {
                result = new File(Environment.getExternalStorageDirectory(), type);
            }
        } else {
            result = new File(Environment.getExternalStorageDirectory(), type);
        }
        return result;
    }
}
