package com.sytenex.ztnr.interfaces;

import com.sytenex.ztnr.model.Asset;

/**
 * Resolves the stream URL of an asset and reports it through a callback.
 */
public interface StreamUrlResolver {

    void resolve(Asset asset, Callback callback);

    /**
     * Receiver of a resolution started with {@link #resolve(Asset, Callback)}.
     */
    interface Callback {
    }
}
