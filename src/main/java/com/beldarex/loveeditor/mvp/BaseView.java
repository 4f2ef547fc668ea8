package com.beldarex.loveeditor.mvp;

/**
 * Marker for the views that presenters call back.
 */
public interface BaseView {
}
