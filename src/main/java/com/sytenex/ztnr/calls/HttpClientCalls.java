package com.sytenex.ztnr.calls;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClientCalls {

    private static OkHttpClient OK_HTTP_CLIENT;

    /**
     * Builds the shared client once and reuses it. If building throws, the field stays null and
     * the next call tries again.
     */
    private static void buildHttpClient() {
        if (OK_HTTP_CLIENT == null) {
            try {
                OK_HTTP_CLIENT = new OkHttpClient().newBuilder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .addNetworkInterceptor(chain -> chain.proceed(chain.request()))
                        .build();
            } catch (final Exception e) {
                // client stays null on failure
            }
        }
    }

    /**
     * May return null when the client could not be built.
     */
    public static OkHttpClient getRetrofitHttpClient() {
        buildHttpClient();
        return OK_HTTP_CLIENT;
    }

}
