// Stand-in for the video SDK base library's CpuInfoReader: the device's CPU family, read from
// android.os.Build (never from the machine that runs the build).
package com.rd.lib.utils;

import android.os.Build;

public class CpuInfoReader {

    /** Build already holds the device's ABIs: nothing to read ahead. */
    public static void readCpuAllInfo() {
    }

    public static boolean isARMCPU() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi != null && abi.startsWith("arm")) {
                return true;
            }
        }
        return false;
    }
}
