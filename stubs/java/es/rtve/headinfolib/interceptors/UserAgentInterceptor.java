// Stand-in for the maker's headinfolib UserAgentInterceptor (library not available here):
// an OkHttp interceptor that sets the User-Agent header of every request.
package es.rtve.headinfolib.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {

    private final String mUserAgent;

    /**
     * Uses the platform's default agent string ("http.agent"), or "Android" when it is unset.
     */
    public UserAgentInterceptor() {
        String agent = System.getProperty("http.agent");
        this.mUserAgent = agent != null && !agent.isEmpty() ? agent : "Android";
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("User-Agent", mUserAgent)
                .build();
        return chain.proceed(request);
    }
}
