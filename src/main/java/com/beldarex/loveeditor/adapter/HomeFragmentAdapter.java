/*
 * Binds a list of ThemeInfo items to cells that show the title and an image loaded with Glide
 * using a fixed placeholder option. Taps go to an optional listener together with the full list
 * and the bound position.
 */
package com.beldarex.loveeditor.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.beldarex.loveeditor.R;
import com.beldarex.loveeditor.data.ThemeInfo;
import com.beldarex.loveeditor.utils.GlideUtils;

import java.util.List;

/**
 * 主页适配器
 */
public class HomeFragmentAdapter extends RecyclerView.Adapter<BaseViewHolder> {

    /**
     * Held by reference; getItemCount reads its size, so changes to this list show only after the
     * adapter is notified.
     */
    private List<ThemeInfo> data;
    private OnItemClickListener<ThemeInfo> listener;

    public HomeFragmentAdapter(List<ThemeInfo> data) {
        this.data = data;
    }

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_theme_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, final int position) {
        final ThemeInfo themeInfo = data.get(position);
        ImageView imgTheme = (ImageView) holder.getView(R.id.iv_theme_item);
        TextView tvThemeName = (TextView) holder.getView(R.id.tv_theme_name);
        tvThemeName.setText(themeInfo.getK_title());
        Glide.with(holder.itemView.getContext())
                .load(themeInfo.getK_imgPath())
                .apply(GlideUtils.getOption(R.drawable.bg_theme_test))
                .into(imgTheme);
        // A handler is attached only when a listener was set before binding; if none is set, a
        // recycled view keeps whatever handler it already had.
        if (listener != null) {
            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(themeInfo, data, position);
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener<ThemeInfo> l) {
        this.listener = l;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
