package com.dorderio.parent.util;

import android.content.Context;

/**
 * 屏幕密度换算
 */
public class DensityHelper {
    /**
     * dp 转为 px（四舍五入）
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
