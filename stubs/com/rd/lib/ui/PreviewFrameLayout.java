// Stand-in for the video SDK base library's PreviewFrameLayout: a FrameLayout that keeps an
// aspect ratio (width / height) inside the space it is given.
package com.rd.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PreviewFrameLayout extends FrameLayout {
    private double aspectRatio;

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A ratio that is not a positive finite number is ignored. */
    public void setAspectRatio(double ratio) {
        if (ratio > 0 && !Double.isInfinite(ratio) && ratio != aspectRatio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectRatio > 0 && w > 0 && h > 0) {
            if (w > h * aspectRatio) {
                w = (int) (h * aspectRatio + 0.5);
            } else {
                h = (int) (w / aspectRatio + 0.5);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
