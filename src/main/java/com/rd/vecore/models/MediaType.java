package com.rd.vecore.models;

/**
 * Kind of a media object.
 */
public enum MediaType {
    MEDIA_VIDEO_TYPE,
    MEDIA_IMAGE_TYPE
}
