/*
 * A ScrollView whose height can be capped. A non-negative maxHeight replaces the parent's height
 * spec with an AT_MOST spec, so the view grows with its content only up to the cap.
 */
package com.welrarix.xingyao;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可限制最大高度的ScrollView
 */
public class MaxScorllView extends ScrollView {
    private int maxHeight = -1;

    public MaxScorllView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // -1 means no cap. When a cap is set, the parent's own height constraint is discarded and
        // the cap alone limits the height.
        if (maxHeight > -1) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
