// Stand-in for the video SDK base library's CpuInfoReader: the device's CPU family, read from
// android.os.Build (never from the machine that runs the build).
package com.rd.lib.utils;

import android.os.Build;

public class CpuInfoReader {
    private static String[] abis;

    public static void readCpuAllInfo() {
        abis = Build.SUPPORTED_ABIS;
    }

    public static boolean isARMCPU() {
        if (abis == null) {
            readCpuAllInfo();
        }
        for (String abi : abis) {
            if (abi != null && abi.startsWith("arm")) {
                return true;
            }
        }
        return false;
    }
}
