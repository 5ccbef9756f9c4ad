/*
 * Static helpers that read the current orientation and screen size from a context's resources.
 */
package com.garnotia.dj_2021_jedag_jedug_offline;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The screen's width as held upright: its shorter side, in pixels. */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the minimum keeps the value the same in either orientation: 1920 by 1080 and 1080
        // by 1920 both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
