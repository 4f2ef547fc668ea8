/*
 * Loads three native libraries once, in a fixed order; the flag is set only after all three load,
 * so a failed load lets a later call retry from the first.
 */
package com.rd.xpk.editor.utils;

/**
 * 基本动态库加载
 */
public class NativeLibraryLoader {
    private static boolean loaded = false;

    /**
     * 是否已经加载
     */
    public static boolean isLibraryLoaded() {
        return loaded;
    }

    public static void loadLibrary() {
        if (!loaded) {
            System.loadLibrary("RdBase");
            System.loadLibrary("RdVECore");
            System.loadLibrary("RdVECoreImpl");
            loaded = true;
        }
    }

}
