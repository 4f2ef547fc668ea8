/*
 * Holds an MV's name, path and head and tail lengths; setStartTime and setEndTime write the head
 * and tail lengths that getHeadDuration and getLastDuration return.
 */
package com.rd.vecore.models;

/**
 * A registered MV: its id (for VirtualVideo.setMV), name, path, and head and tail lengths in
 * seconds.
 */
public class MVInfo {

    private String name;
    private String path;
    private float headDuration;
    private float lastDuration;

    public int getId() {
        // Always 0 here; MvTheme overrides this with its theme's id.
        return 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public float getHeadDuration() {
        return headDuration;
    }

    public void setStartTime(float seconds) {
        this.headDuration = seconds;
    }

    public float getLastDuration() {
        return lastDuration;
    }

    public void setEndTime(float seconds) {
        this.lastDuration = seconds;
    }
}
