/*
 * Static helpers, never instantiated, that read the context's configuration and display metrics.
 */
package com.melsatec.terimeri.fullbas;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager works out its columns from.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean isLargeScreen(Context context) {
        // Masking screenLayout keeps only the size class, and the size constants rise with size,
        // so LARGE and XLARGE both count as large.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
