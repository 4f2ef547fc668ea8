package com.beldarex.loveeditor.data;

/**
 * A WeChat pay order: its id on the server and the prepay id handed to the WeChat app.
 */
public class WxOrderInfo {
    /**
     * k_orderId is later stored in App for the pay receiver to confirm.
     */
    private String k_orderId;
    private String k_prepayId;

    public String getK_orderId() {
        return k_orderId;
    }

    public String getK_prepayId() {
        return k_prepayId;
    }
}
