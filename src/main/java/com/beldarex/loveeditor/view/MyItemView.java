/*
 * Builds the row in code: the icon at its own size and the title filling the rest through weight
 * 1. The starting text comes from the layout's mivTitle attribute. setTitle and setIcon replace
 * them later, and setEnabled also fades the whole row.
 */
package com.beldarex.loveeditor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldarex.loveeditor.R;

/**
 * A profile row: an icon and a title (the first title given by the layout's mivTitle). A
 * disabled row is shown faded.
 */
public class MyItemView extends LinearLayout {
    private final ImageView icon;
    private final TextView title;

    public MyItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(context);
        title = new TextView(context);
        title.setTextColor(0xFF333333);
        title.setTextSize(16);
        // The left padding is in raw pixels and makes the gap between icon and text.
        title.setPadding(24, 0, 0, 0);
        // The icon stays empty until setIcon is called.
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyItemView);
        // An unset mivTitle yields null, which leaves the text empty.
        title.setText(a.getString(R.styleable.MyItemView_mivTitle));
        a.recycle();
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setIcon(@DrawableRes int res) {
        icon.setImageResource(res);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Alpha covers the row and its children: 0.4 is the faded look and 1 restores it.
        // super.setEnabled does not change the children's own enabled state.
        setAlpha(enabled ? 1f : 0.4f);
    }
}
