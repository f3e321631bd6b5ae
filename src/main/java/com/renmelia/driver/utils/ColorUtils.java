/*
 * Applies the app's white background and yellow spinner colour to a swipe-to-refresh layout, and
 * does nothing when the layout is null.
 */
package com.renmelia.driver.utils;

import android.support.v4.widget.SwipeRefreshLayout;

import com.renmelia.driver.R;

/**
 * Utility class for colors
 *
 */
public class ColorUtils {

    public static void setSwipeToRefreshColors(SwipeRefreshLayout layout) {
        if (layout != null) {
            layout.setProgressBackgroundColor(R.color.white);
            layout.setColorSchemeColors(layout.getResources().getColor(R.color.hailo_yellow));
        }
    }
}
