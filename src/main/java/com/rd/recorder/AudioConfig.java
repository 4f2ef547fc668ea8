/*
 * Four ints are kept as fields. getConfiguration packs them in a fixed order, and equals and
 * hashCode compare those arrays, so two configs match exactly when all four values match. The
 * int[] constructor reads the same order back, and the no-arg constructor leaves every field at 0.
 */
package com.rd.recorder;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Audio encoding parameters. getConfiguration gives them as {channels, sample rate, bits per
 * sample, bitrate}, the form the encoder takes and the int[] constructor reads back.
 */
public class AudioConfig implements Serializable {
    private int numChannels;
    private int inSamplerate;
    private int bitPerSample;
    private int bitrate;

    public AudioConfig() {
    }

    /**
     * The array needs at least four elements: extra ones are ignored, and fewer throw
     * ArrayIndexOutOfBoundsException.
     */
    public AudioConfig(int[] configuration) {
        numChannels = configuration[0];
        inSamplerate = configuration[1];
        bitPerSample = configuration[2];
        bitrate = configuration[3];
    }

    /**
     * Mono AAC at 44.1 kHz, 16 bits, 64 kbit/s.
     */
    public void setDefaultAACConfiguration() {
        numChannels = 1;
        inSamplerate = 44100;
        bitPerSample = 16;
        bitrate = 64000;
    }

    public void setNumChannels(int numChannels) {
        this.numChannels = numChannels;
    }

    public void setInSamplerate(int inSamplerate) {
        this.inSamplerate = inSamplerate;
    }

    public int getInSamplerate() {
        return inSamplerate;
    }

    public void setBitPerSample(int bitPerSample) {
        this.bitPerSample = bitPerSample;
    }

    public int getBitPerSample() {
        return bitPerSample;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int[] getConfiguration() {
        // A new array is made on each call, so callers may change it without affecting the config.
        return new int[]{numChannels, inSamplerate, bitPerSample, bitrate};
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioConfig
                && Arrays.equals(getConfiguration(), ((AudioConfig) o).getConfiguration());
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both work on the same packed array.
        return Arrays.hashCode(getConfiguration());
    }
}
