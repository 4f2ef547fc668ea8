package com.rd.vecore.models;

/**
 * An end card image shown after the video, with its length and fade-in, in seconds.
 */
public class Trailer {

    private String path;
    private float trailerDuration;
    private float fadeDuration;

    /**
     * Both lengths are in seconds and stored as given.
     */
    public Trailer(String path, float trailerDuration, float fadeDuration) {
        this.path = path;
        this.trailerDuration = trailerDuration;
        this.fadeDuration = fadeDuration;
    }

    public String getPath() {
        return path;
    }

    public float getTrailerDuration() {
        return trailerDuration;
    }

    public float getFadeDuration() {
        return fadeDuration;
    }
}
