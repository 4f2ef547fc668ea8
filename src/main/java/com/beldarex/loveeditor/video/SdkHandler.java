package com.beldarex.loveeditor.video;

import com.rd.veuisdk.SdkEntry;

/**
 * Makes the callback the video SDK is initialised with.
 */
public class SdkHandler {

    /**
     * Returns a new callback on each call; it overrides none of the Callback's methods.
     */
    public SdkEntry.Callback getCallBack() {
        return new SdkEntry.Callback() {
        };
    }
}
