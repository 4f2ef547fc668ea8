/*
 * Profile holder with private fields and getters only, so nothing in the app sets them directly;
 * k_tel and the three place fields are plain text, and k_isVip is held apart from the stored
 * is_vip preference that the purchase flow writes.
 */
package com.beldarex.loveeditor.data;

/**
 * The signed-in user's profile; k_sex true means male.
 */
public class DetailUserInfo {
    private String k_id;
    private String k_headimg;
    private String k_nickname;
    private boolean k_isVip;
    private String k_tel;
    private String k_province;
    private String k_city;
    private String k_area;
    private boolean k_sex;

    public String getK_id() {
        return k_id;
    }

    public String getK_headimg() {
        return k_headimg;
    }

    public String getK_nickname() {
        return k_nickname;
    }

    public boolean isK_isVip() {
        return k_isVip;
    }

    public String getK_tel() {
        return k_tel;
    }

    public String getK_province() {
        return k_province;
    }

    public String getK_city() {
        return k_city;
    }

    public String getK_area() {
        return k_area;
    }

    public boolean isK_sex() {
        return k_sex;
    }
}
