package com.beldarex.loveeditor.data;

/**
 * Price and original price, as text.
 */
public class PriceInfo {
    /**
     * Kept as the text the server sends; the field names are the JSON keys Gson reads.
     */
    private String k_price;
    private String k_priceOrg;

    public String getK_price() {
        return k_price;
    }

    public String getK_priceOrg() {
        return k_priceOrg;
    }
}
