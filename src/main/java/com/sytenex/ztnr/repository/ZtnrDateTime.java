package com.sytenex.ztnr.repository;

import com.sytenex.ztnr.interfaces.DateTime;

import es.rtve.headinfolib.impl.HeadInfoHttpClient;

/**
 * The server time source handed to ZtnrClient, over the given HTTP client. Construction does no
 * network work.
 */
public class ZtnrDateTime implements DateTime {

    private final HeadInfoHttpClient mHttpClient;

    public ZtnrDateTime(HeadInfoHttpClient httpClient) {
        this.mHttpClient = httpClient;
    }
}
