/*
 * Reads screen size and converts dp to pixels from the context's display metrics.
 */
package org.renvaren.app.android.common.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes and unit conversion from the context's display metrics.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by density and rounds to nearest, e.g. 10 dp at density 2.625 is 26.25, which
        // gives 26 px.
        return Math.round(dp * metrics.density);
    }
}
