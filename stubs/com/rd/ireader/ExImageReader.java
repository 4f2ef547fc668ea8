// Stand-in for the video engine's image reader. The engine (native code) cannot be had, so
// its one-time set-up has nothing to prepare and does nothing.
package com.rd.ireader;

public class ExImageReader {

    public static void native_init() {
    }
}
