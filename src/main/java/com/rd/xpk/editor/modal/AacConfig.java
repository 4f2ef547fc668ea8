/*
 * Holds AAC audio encoding settings in a seven-int array: slot 1 sample rate, 2 channels, 3
 * quality, 4 mode, 5 bitrate and 6 bits per sample, with slot 0 read or set by no accessor. The
 * no-arg constructor fills defaults through the guarded setters. The array constructor copies raw
 * slots with no checks.
 */
package com.rd.xpk.editor.modal;

public class AacConfig {
    private int[] configuration = new int[7];

    public AacConfig() {
        setDefaultAACConfiguration();
    }

    /**
     * Copies src.length slots starting at index 0, so src may hold at most seven entries; a
     * shorter array leaves the remaining slots at zero and bypasses every setter threshold.
     */
    public AacConfig(int[] src) {
        System.arraycopy(src, 0, configuration, 0, src.length);
    }

    /**
     * Compares only sample rate and channel count; bitrate, quality, mode and bit depth are
     * ignored.
     */
    public boolean equals(AacConfig aac) {
        return this.getInSamplerate() == aac.getInSamplerate()
                && this.getNumChannels() == aac.getNumChannels();
    }

    public int getBitPerSample() {

        return configuration[6];
    }

    public int getBitrate() {

        return configuration[5];
    }

    public int[] getConfiguration() {

        return configuration;
    }

    public int getInSamplerate() {

        return configuration[1];
    }

    public int getMode() {
        return configuration[4];
    }

    public int getNumChannels() {

        return configuration[2];
    }

    public int getQuality() {

        return configuration[3];
    }

    public boolean isValid() {
        return getNumChannels() > 0 && getInSamplerate() > 0
                && getBitrate() > 0;
    }

    public void setBitPerSample(int value) {
        configuration[6] = value;
    }

    public void setBitrate(int bitrate) {
        // Values of 8192 or less are ignored and the previous bitrate stays; the default 128 *
        // 1024 = 131072 passes.
        if (bitrate > 8192)
            configuration[5] = bitrate;
    }

    public void setDefaultAACConfiguration() {
        setInSamplerate(44100);
        setBitrate(128 * 1024);
        setQuality(100);
        setNumChannels(2);
        setBitPerSample(16);
        setMode(0);
    }

    public void setInSamplerate(int samplerate) {
        if (samplerate > 8000)
            configuration[1] = samplerate;
    }

    /**
     * Zeroes exactly the three fields that isValid checks, so isValid returns false afterwards.
     */
    public void setInvalidConfig() {
        configuration[2] = 0;
        configuration[1] = 0;
        configuration[5] = 0;
    }

    public void setMode(int value) {
        configuration[4] = value;
    }

    public void setNumChannels(int channels) {
        if (channels > 0)
            configuration[2] = channels;
    }

    public void setQuality(int quality) {

        configuration[3] = quality;
    }

    @Override
    public String toString() {

        return String.format("bitrate:%d,sample rate:%d,channels:%d",
                getBitrate(), getInSamplerate(), getNumChannels());
    }

}
