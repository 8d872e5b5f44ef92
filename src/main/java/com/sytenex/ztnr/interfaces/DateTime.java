package com.sytenex.ztnr.interfaces;

import android.content.Context;

/**
 * Source of the server time the stream tokens are built with.
 */
public interface DateTime {

    /**
     * Returns the server time as "dd-MM-yyyy kk:mm:ss" (Madrid wall time), or null when it cannot
     * be read. Blocks the calling thread.
     */
    String getDateTime(Context context);
}
