/*
 * A TextView that can replace its background with a rounded rectangle filled with the same color.
 */
package com.welrarix.xingyao;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 背景带圆角的TextView
 */
public class RoundCornerTextView extends AppCompatTextView {
    public RoundCornerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 以当前背景色画圆角背景，radius为px
     */
    public void setCorner(int radius) {
        GradientDrawable drawable = new GradientDrawable();
        // Only a plain color background keeps its color; any other drawable, or none at all,
        // becomes white. A second call therefore also yields white, because the background is by
        // then a GradientDrawable.
        drawable.setColor(getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : Color.WHITE);
        drawable.setCornerRadius(radius);
        setBackground(drawable);
    }
}
