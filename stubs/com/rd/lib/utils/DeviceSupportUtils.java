// Stand-in for the video SDK base library's DeviceSupportUtils: device capability queries.
package com.rd.lib.utils;

import android.graphics.PixelFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class DeviceSupportUtils {
    private static Boolean allKeyFrame;

    /** The ImageReader format the recorder draws into through an EGL window surface. */
    public static int getImageReaderFormat() {
        return PixelFormat.RGBA_8888;
    }

    /** True when the device has an H.264 encoder, which can encode every frame as a key frame. */
    public static synchronized boolean checkSupportAllKeyFrame() {
        if (allKeyFrame == null) {
            boolean found = false;
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if ("video/avc".equalsIgnoreCase(type)) {
                        found = true;
                    }
                }
            }
            allKeyFrame = found;
        }
        return allKeyFrame;
    }
}
