/*
 * Stand-in for the SDK's export licence check. Its licence server cannot be had, so it
 * always refuses: export is never enabled.
 */
package com.rd.auth;

import android.util.Log;

public final class RdAuth {
    private static final String TAG = "RdAuth";
    private static final String REFUSED = "export not licensed: no licence server to verify it";

    private RdAuth() {
    }

    /**
     * Asks for the export licence; the answer is always no.
     */
    public static boolean checkExport() {
        Log.w(TAG, "checkExport: " + REFUSED);
        return exportEnable();
    }

    public static boolean exportEnable() {
        return false;
    }

    public static String exportFailedMsg() {
        return REFUSED;
    }
}
