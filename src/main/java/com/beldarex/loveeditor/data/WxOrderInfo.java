package com.beldarex.loveeditor.data;

/**
 * A WeChat pay order; no field is read yet.
 */
public class WxOrderInfo {
}
