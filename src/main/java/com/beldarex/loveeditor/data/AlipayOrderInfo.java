package com.beldarex.loveeditor.data;

/**
 * An Alipay order; no field is read yet.
 */
public class AlipayOrderInfo {
}
