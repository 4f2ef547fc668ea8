/*
 * Spaces the items of a three-column grid so the outer edges get 8dp and each inner gap totals
 * 8dp.
 */
package com.beldarex.loveeditor.adapter;

import android.app.Activity;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.beldarex.loveeditor.utils.SizeUtils;

public class HomeItemDecoration extends RecyclerView.ItemDecoration {
    private Activity activity;

    public HomeItemDecoration(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int childAdapterPosition = parent.getChildAdapterPosition(view);
        int dp4 = SizeUtils.dp2px(activity, 4);
        int dp8 = SizeUtils.dp2px(activity, 8);
        // The column is position % 3: column 0 gets 8dp left and 4dp right, column 2 the mirror,
        // column 1 4dp on each side; e.g. position 5 is column 2. NO_POSITION (-1) gives -1,
        // matches no case and keeps the offsets from super.
        switch (childAdapterPosition % 3) {
            case 0:
                outRect.left = dp8;
                outRect.right = dp4;
                break;
            case 1:
                outRect.left = dp4;
                outRect.right = dp4;
                break;
            case 2:
                outRect.left = dp4;
                outRect.right = dp8;
                break;
        }
    }
}
