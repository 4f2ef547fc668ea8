package com.beldarex.loveeditor.data;

/**
 * An Alipay order: its id on the server and the signed order string handed to the Alipay app.
 */
public class AlipayOrderInfo {
    /**
     * Gson fills these by field name, so the names must match the server's JSON keys.
     */
    private String k_orderId;
    private String k_orderInfo;

    public String getK_orderId() {
        return k_orderId;
    }

    public String getK_orderInfo() {
        return k_orderInfo;
    }
}
