package com.beldarex.loveeditor.data;

/**
 * What a WeChat sign-in answers: the token and the user's name, image and city.
 */
public class WechatUserInfo {
    /**
     * Gson fills these by name, so each must match the server's key; absent keys stay null.
     */
    private String k_token;
    private String k_nickname;
    private String k_headimg;
    private String k_city;

    public String getK_token() {
        return k_token;
    }

    public String getK_nickname() {
        return k_nickname;
    }

    public String getK_headimg() {
        return k_headimg;
    }

    public String getK_city() {
        return k_city;
    }
}
