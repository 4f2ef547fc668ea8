/*
 * Holds a watermark image path, a display mode, a start and end time, and a target rectangle.
 * Every accessor only stores or returns its field, with no checks between values such as end time
 * against start time.
 */
package com.rd.vecore.models;

import android.graphics.RectF;

/**
 * 水印
 *
 */
public class Watermark {

    public static int  MODE_CUSTOM_RECT_EXPANDING = 1;//根据输入比例进行扩展填充
    public static int  MODE_CUSTOM_RECT_KEEP = 2;//原始比例填充为指定位置
    public static int  MODE_CUSTOM_RECT_NONE = 3;//没有比例填充为指定位置
    /**
     * Never assigned, so it is 0, which is the showMode each new instance starts with unless this
     * static is reassigned first.
     */
    public static int  MODE_DEFAULT;


    private String path;
    private int showMode = MODE_DEFAULT;
    private float startTime = 0;
    private float endTime = 0;
    /**
     * Starts as an empty RectF with all sides at 0.
     */
    private RectF showRect = new RectF();

    /**
     * 创建静态水印
     *
     * @param path 水印路径
     */
    public Watermark(String path) {
        this.path = path;
    }

    /**
     * 获取水印路径
     *
     * @return .
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getShowMode() {
        return showMode;
    }

    /**
     * 设置水印显示模式
     *
     * @param showMode {@link Watermark#MODE_CUSTOM_RECT_EXPANDING }
     *                 {@link Watermark#MODE_CUSTOM_RECT_KEEP}
     *                 {@link Watermark#MODE_CUSTOM_RECT_NONE}
     */
    public void setShowMode(int showMode) {
        this.showMode = showMode;
    }

    public float getStartTime() {
        return startTime;
    }

    /**
     * 设置水印开始显示时间
     *
     * @param startTime 开始时间
     */
    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    public float getEndTime() {
        return endTime;
    }

    /**
     * 设置水印结束显示时间
     *
     * @param endTime 结束时间
     */
    public void setEndTime(float endTime) {
        this.endTime = endTime;
    }

    public RectF getShowRect() {
        return showRect;
    }

    /**
     * 水印显示位置
     *
     * @param showRect 显示区域
     */
    public void setShowRect(RectF showRect) {
        // Stores the given reference without copying, and getShowRect returns that same object, so
        // later edits to it change this watermark.
        this.showRect = showRect;
    }
}
