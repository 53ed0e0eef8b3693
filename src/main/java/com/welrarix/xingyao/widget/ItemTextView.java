/*
 * A text view created in code only, with no attribute constructor, that starts with an opaque
 * white background.
 */
package com.welrarix.xingyao.widget;

import android.content.Context;
import android.graphics.Color;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 底部菜单的一行
 */
public class ItemTextView extends AppCompatTextView {
    public ItemTextView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
    }
}
