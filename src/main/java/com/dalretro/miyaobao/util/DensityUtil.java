/*
 * Converts dp to pixels, rounding by adding 0.5 before truncation: 3 dp at density 1.5 gives 4.5 +
 * 0.5 = 5 px.
 */
package com.dalretro.miyaobao.util;

import android.content.Context;

/**
 * 尺寸单位换算
 */
public class DensityUtil {

    public static int dp2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
