/*
 * Converts dp to pixels using the device's display metrics. It also turns an alias id into a
 * stable, non-negative sequence number, so the same id always gives the same number.
 */
package com.welrarix.xingyao;

import android.content.Context;
import android.util.TypedValue;

/**
 * 尺寸换算与极光推送别名的序号
 */
public class AliasUtil {
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * 设置、删除别名用的序号：同一id总是同一序号
     */
    public static int getSequence(String id) {
        // Masking off the sign bit keeps the hash at zero or above, even when hashCode is
        // negative. A null id maps to 0.
        return id == null ? 0 : id.hashCode() & Integer.MAX_VALUE;
    }
}
