package com.rd.vecore.models;

import com.rd.vecore.exception.InvalidArgumentException;

import java.util.List;

/**
 * Applies VisualFilterConfig objects to a target. Filters stack, and when an id repeats in a list,
 * the later entry is the one applied.
 */
public interface VisualFilterInterface {

    /**
     * 切换滤镜 滤镜会叠加
     *
     * @param configs 滤镜列表，重复的滤镜将以后一个进行处理
     * @throws InvalidArgumentException .
     * @see VisualFilterConfig#FILTER_ID_NORMAL
     * @see VisualFilterConfig#FILTER_ID_GRAY
     * @see VisualFilterConfig#FILTER_ID_SEPIA
     * @see VisualFilterConfig#FILTER_ID_COLD
     * @see VisualFilterConfig#FILTER_ID_WARM
     * @see VisualFilterConfig#FILTER_ID_DARK
     * @see VisualFilterConfig#FILTER_ID_LOOKUP
     * @see VisualFilterConfig#FILTER_ID_ACV_START
     * @see VisualFilterConfig#FILTER_ID_VIGNETTE
     * @see VisualFilterConfig#FILTER_ID_GAUSSIAN_BLUR
     */
    void changeFilterList(List<VisualFilterConfig> configs) throws InvalidArgumentException;

    /**
     * 增量切换滤镜
     *
     * @param filterConfig 滤镜
     * @throws InvalidArgumentException .
     */
    void changeFilter(VisualFilterConfig filterConfig) throws InvalidArgumentException;

    /**
     * Takes an id and raw values instead of a config object. params is an empty array when no
     * values are passed.
     */
    void changeFilter(int filterId, float... params) throws InvalidArgumentException;
}
