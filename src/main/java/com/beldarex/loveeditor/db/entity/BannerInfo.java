package com.beldarex.loveeditor.db.entity;

/**
 * A home banner: its image and the link a click opens. Kept in the banner table by DbManager.
 */
public class BannerInfo {
    private String k_title;
    private String k_imgPath;
    private String k_url;

    /**
     * Argument order matches the column order getBanners reads: title, image path, url.
     */
    public BannerInfo(String k_title, String k_imgPath, String k_url) {
        this.k_title = k_title;
        this.k_imgPath = k_imgPath;
        this.k_url = k_url;
    }

    public String getK_title() {
        return k_title;
    }

    public String getK_imgPath() {
        return k_imgPath;
    }

    public String getK_url() {
        return k_url;
    }
}
