package com.rd.vecore.models.caption;

/**
 * sticker frame info
 *
 */
public class FrameInfo implements java.io.Serializable {
    /**
     * frame display  time
     */
    public int time;
    /**
     * frame image path
     */
    public String path;

    /**
     * Both values are stored as given, with no checks.
     */
    public FrameInfo(int time, String path) {
        this.time = time;
        this.path = path;
    }
}
