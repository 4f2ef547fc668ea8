package com.beldarex.loveeditor.db.entity;

/**
 * A video listed from the media store. Sorts newest first by last modified time; equality stays
 * identity, so removing one row never removes another of the same time.
 */
public class VideoInfo implements Comparable<VideoInfo> {
    private long id;
    private long lastModTime;
    private String title;
    private String length;
    private String path;
    private String cover;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastModTime(long lastModTime) {
        this.lastModTime = lastModTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    @Override
    public int compareTo(VideoInfo o) {
        // Reversed order: the older one returns 1, so times 200 and 100 sort with 200 first. Equal
        // times compare 0, which a stable sort keeps in input order while equals stays false.
        return lastModTime < o.lastModTime ? 1 : (lastModTime == o.lastModTime ? 0 : -1);
    }
}
