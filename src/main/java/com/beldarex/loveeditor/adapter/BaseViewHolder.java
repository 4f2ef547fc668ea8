/*
 * Caches a row's child views by id, so rebinding a recycled holder skips findViewById after the
 * first lookup.
 */
package com.beldarex.loveeditor.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

/**
 * Holder that finds each child view once and keeps it.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public View getView(int id) {
        View view = views.get(id);
        // An id with no view caches null, which reads as a miss here, so it is searched again on
        // every call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public View getItemView() {
        return itemView;
    }
}
