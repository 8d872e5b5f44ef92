// Stand-in for the maker's headinfolib HeadInfoHttpClient (library not available here): the players only
// construct it (for ZtnrDateTime), so it keeps what it is given and does nothing else.
package es.rtve.headinfolib.impl;

import android.content.Context;

import es.rtve.headinfolib.interceptors.UserAgentInterceptor;

public class HeadInfoHttpClient {

    private final Context mContext;
    private final UserAgentInterceptor mUserAgentInterceptor;

    public HeadInfoHttpClient(Context context, UserAgentInterceptor userAgentInterceptor) {
        this.mContext = context;
        this.mUserAgentInterceptor = userAgentInterceptor;
    }
}
