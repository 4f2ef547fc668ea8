package com.beldarex.loveeditor.adapter;

import java.util.List;

/**
 * A click on a list row: the item, the whole list and the row's position.
 */
public interface OnItemClickListener<T> {
    /**
     * Handlers may ignore data and position; home's theme click uses only item.
     */
    void onItemClick(T item, List<T> data, int position);
}
