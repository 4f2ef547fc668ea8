/*
 * The constructor builds a horizontal bar of three TextViews from the layout attributes. Clicks on
 * back and on the right-hand action go to one listener with their index and an extra of 0. The
 * title takes the free width through its weight, and the other two wrap their text.
 */
package com.beldarex.loveeditor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldarex.loveeditor.R;

/**
 * Title bar of the media screens: back (index 0), the title (1) and an optional right-hand
 * action (2), which shows only when the layout gives it a text (mtbRight).
 */
public class MediaToolBar extends LinearLayout {

    public interface OnToolbarClickListener {
        void onToolbarClick(int index, int extra);
    }

    private OnToolbarClickListener listener;

    public MediaToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MediaToolBar);
        // The order of the addItem calls fixes the child positions, and the index passed is the
        // one the listener receives.
        addItem(0, "返回", 0);
        addItem(1, a.getString(R.styleable.MediaToolBar_mtbTitle), 1);
        addItem(2, a.getString(R.styleable.MediaToolBar_mtbRight), 0);
        a.recycle();
    }

    private void addItem(final int index, String text, float weight) {
        TextView item = new TextView(getContext());
        item.setText(text);
        item.setTextColor(Color.WHITE);
        item.setTextSize(16);
        item.setGravity(Gravity.CENTER);
        // Padding is in raw pixels, not dp.
        item.setPadding(32, 0, 32, 0);
        // A null text, as from an unset attribute, removes the item from the layout (GONE, not
        // INVISIBLE), so the title widens. The title itself goes too if mtbTitle is unset.
        if (text == null)
            item.setVisibility(GONE);
        // The title only shows; back and the right-hand action report their index
        if (index != 1) {
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, clicks are dropped.
                    if (listener != null)
                        listener.onToolbarClick(index, 0);
                }
            });
        }
        // A positive weight needs width 0 so the weight alone sizes the item; weight 0 keeps
        // wrap_content.
        addView(item, new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, weight));
    }

    public void setOnToolbarClickListener(OnToolbarClickListener listener) {
        this.listener = listener;
    }
}
