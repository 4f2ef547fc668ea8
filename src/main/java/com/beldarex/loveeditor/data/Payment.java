package com.beldarex.loveeditor.data;

/**
 * How a purchase is paid.
 */
public enum Payment {
    /**
     * Code that uses these by name() or valueOf breaks if they are renamed.
     */
    ALIPAY, WECHAT
}
