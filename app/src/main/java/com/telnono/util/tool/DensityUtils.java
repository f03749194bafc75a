/*
 * Reads screen size from the context's display metrics, in physical pixels.
 */
package com.telnono.util.tool;

import android.content.Context;

public class DensityUtils {

    /**
     * Screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
