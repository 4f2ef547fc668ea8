/*
 * Rounds an integer up to a multiple of a power-of-two step.
 */
package com.rd.vecore.utils;

/**
 * 一些计算工具方法。
 */
public class MiscUtils {
    // 将src向上对齐到entity的倍数（entity需为2的幂）
    public static int alignValue(int src, int entity) {
        int temp = entity - 1;
        return ((src + temp) & ~temp);
    }
}
