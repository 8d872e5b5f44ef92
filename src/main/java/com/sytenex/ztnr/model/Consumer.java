package com.sytenex.ztnr.model;

import com.sytenex.ztnr_lib.R;

/**
 * Who asks for the stream: each consumer has its own encryption key and its own name in the URL.
 */
public enum Consumer {
    PLAY_TELEVISION(R.string.play_television_key, R.string.play_television_consumer),
    PLAY_RADIO(R.string.play_radio_key, R.string.play_radio_consumer);

    private final int mKeyResource;
    private final int mNameResource;

    Consumer(int keyResource, int nameResource) {
        this.mKeyResource = keyResource;
        this.mNameResource = nameResource;
    }

    /**
     * String resource holding the key the token is encrypted with.
     */
    public int getKeyResource() {
        return mKeyResource;
    }

    /**
     * String resource holding the consumer name inserted into the URL.
     */
    public int getNameResource() {
        return mNameResource;
    }
}
