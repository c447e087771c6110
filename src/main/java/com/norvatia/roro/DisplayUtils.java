/*
 * Static helpers that read the context's current resources, so each call reflects the
 * configuration at that moment.
 */
package com.norvatia.roro;

import android.content.Context;
import android.content.res.Configuration;

/** Facts about the screen that layouts adapt to. */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** Whether the screen's size class is large or xlarge. */
    public static boolean isLargeScreen(Context context) {
        final int size = context.getResources().getConfiguration().screenLayout &
            Configuration.SCREENLAYOUT_SIZE_MASK;
        // The masked size values rise with screen size, so this covers both LARGE and XLARGE.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
