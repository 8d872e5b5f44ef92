// Stand-in for the maker's headinfolib UserAgentInterceptor (library not available here): the players only
// construct it, for HeadInfoHttpClient.
package es.rtve.headinfolib.interceptors;

public class UserAgentInterceptor {

    public UserAgentInterceptor() {
    }
}
