package com.sytenex.androidtv.Utils;

import android.content.Context;

public class ImageUtils {

    /**
     * Converts a size in dp to pixels of this screen, rounded.
     */
    public static int convertDpToPixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
