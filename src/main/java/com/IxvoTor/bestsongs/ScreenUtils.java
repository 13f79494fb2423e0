/*
 * Static helpers that read the current orientation and the display height from a Context's
 * resources.
 */
package com.IxvoTor.bestsongs;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * In pixels.
     */
    public static int getScreenHeight(Context context) {
        // Read on each call, so the value follows the current configuration.
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
