package com.sytenex.ztnr.repository;

import android.content.Context;

import com.sytenex.ztnr.interfaces.DateTime;
import com.sytenex.ztnr_lib.R;

import es.rtve.headinfolib.impl.HeadInfoHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads the server time from the library's time URL (fullDateTime over defaultEndpoint) with the
 * given HTTP client. Nothing is requested until {@link #getDateTime(Context)} is called.
 */
public class ZtnrDateTime implements DateTime {

    private final HeadInfoHttpClient mHttpClient;

    public ZtnrDateTime(HeadInfoHttpClient httpClient) {
        this.mHttpClient = httpClient;
    }

    /**
     * Returns the trimmed plain-text body of a successful response, or null on any failure.
     */
    @Override
    public String getDateTime(Context context) {
        try {
            String url = context.getString(R.string.fullDateTime, context.getString(R.string.defaultEndpoint));
            Request request = new Request.Builder().url(url).get().build();
            try (Response response = mHttpClient.getHttpClient().newCall(request).execute()) {
                ResponseBody body = response.body();
                if (response.isSuccessful() && body != null) {
                    String dateTime = body.string().trim();
                    return dateTime.isEmpty() ? null : dateTime;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
