// Stand-in for the maker's headinfolib HeadInfoHttpClient (library not available here):
// holds a plain OkHttp client with the given interceptor, built on first use.
package es.rtve.headinfolib.impl;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import es.rtve.headinfolib.interceptors.UserAgentInterceptor;
import okhttp3.OkHttpClient;

public class HeadInfoHttpClient {

    private final Context mContext;
    private final UserAgentInterceptor mUserAgentInterceptor;
    private OkHttpClient mHttpClient;

    public HeadInfoHttpClient(Context context, UserAgentInterceptor userAgentInterceptor) {
        this.mContext = context;
        this.mUserAgentInterceptor = userAgentInterceptor;
    }

    public synchronized OkHttpClient getHttpClient() {
        if (mHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS);
            if (mUserAgentInterceptor != null) {
                builder.addInterceptor(mUserAgentInterceptor);
            }
            mHttpClient = builder.build();
        }
        return mHttpClient;
    }
}
