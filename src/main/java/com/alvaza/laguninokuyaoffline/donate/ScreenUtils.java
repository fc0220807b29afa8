/*
 * Answers layout questions from the context's resources and display metrics.
 */
package com.alvaza.laguninokuyaoffline.donate;

import android.content.Context;
import android.util.DisplayMetrics;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Whether the column count follows the width.
     */
    static boolean hasAdaptiveColumns(Context context) {
        // A boolean resource, so its value can differ from one resource qualifier to another.
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The width in pixels that the default span count is laid out for: the display's narrower
     * side, its portrait width.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080 by 1920 display gives 1080 in either orientation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
