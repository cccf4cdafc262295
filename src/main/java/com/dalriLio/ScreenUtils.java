package com.dalriLio;

import android.content.Context;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * True on screens at least 600dp wide, such as tablets and phones in landscape.
     */
    public static boolean isWideScreen(final Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
