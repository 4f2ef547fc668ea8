package com.beldarex.loveeditor.data;

/**
 * A media item carried by the media events; no field is read yet.
 */
public class MediaInfo {
}
