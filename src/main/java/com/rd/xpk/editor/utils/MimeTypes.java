/*
 * Maps a media file extension to a MIME type from a fixed table built once at class load, and
 * falls back to the platform MimeTypeMap for anything else.
 */
package com.rd.xpk.editor.utils;

import android.webkit.MimeTypeMap;

import java.util.HashMap;

/**
 * MIME types of the media file extensions the editor opens.
 */
class MimeTypes {
    private static final HashMap<String, String> TYPES = new HashMap<>();

    static {
        // The subtype is the extension itself, so "mkv" gives "video/mkv" and "3gp" gives
        // "video/3gp".
        for (String ext : new String[]{"mp4", "m4v", "3gp", "mov", "mkv", "webm", "avi", "flv", "ts", "wmv"}) {
            TYPES.put(ext, "video/" + ext);
        }
        for (String ext : new String[]{"m4a", "aac", "wav", "ogg", "amr", "flac"}) {
            TYPES.put(ext, "audio/" + ext);
        }
        TYPES.put("mp3", "audio/mpeg");
        for (String ext : new String[]{"png", "gif", "bmp", "webp"}) {
            TYPES.put(ext, "image/" + ext);
        }
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
    }

    /** @param ext a lower-case extension; null when unknown */
    static String guessMimeTypeFromExtension(String ext) {
        // The table comes first, and only a miss, such as "MP4" in upper case, falls through to
        // MimeTypeMap.
        String type = TYPES.get(ext);
        return type != null ? type : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
