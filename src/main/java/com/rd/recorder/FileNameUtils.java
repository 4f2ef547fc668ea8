package com.rd.recorder;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names for new capture files.
 */
class FileNameUtils {
    /**
     * The counter is static and is never reset, so it keeps growing for the life of the process.
     */
    private static int counter;

    /**
     * A timestamped path in the camera folder with the given extension.
     */
    static synchronized String generateFileName(String ext) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // Two calls within the same second differ only by the counter. synchronized keeps
        // counter++ from handing out the same number twice.
        return new File(dir, "IMG_" + stamp + "_" + (counter++) + "." + ext).getAbsolutePath();
    }
}
