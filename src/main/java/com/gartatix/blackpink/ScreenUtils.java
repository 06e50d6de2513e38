package com.gartatix.blackpink;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The device's orientation and screen width, from its configuration and display metrics.
 */
public class ScreenUtils {
    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
