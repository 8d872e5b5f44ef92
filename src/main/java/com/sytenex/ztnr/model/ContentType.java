package com.sytenex.ztnr.model;

import com.sytenex.ztnr_lib.R;

/**
 * Kind of stream; each one has its own URL format (endpoint first, consumer name second).
 */
public enum ContentType {
    VIDEO(R.string.videoUrlConsumer),
    AUDIO(R.string.audioUrlConsumer);

    private final int mConsumerResource;

    ContentType(int consumerResource) {
        this.mConsumerResource = consumerResource;
    }

    public int getConsumerResource() {
        return mConsumerResource;
    }
}
