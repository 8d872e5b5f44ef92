/*
 * Lazily builds one shared OkHttpClient with a single timeout, Calls.CALL_TIMEOUT_SECONDS, for
 * connect, read and write. Its interceptor rewrites matching API URLs to the auxiliary host
 * whenever the stored structure enables the auxiliary API. The flag is read on every request, so
 * switching it takes effect without rebuilding the client.
 */
package com.sytenex.androidtv.Network;

import com.sytenex.androidtv.Storage.EstructuraManager;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpClient {

    /**
     * Stays null if building threw, in which case the next getRetrofitHttpClient call tries again.
     */
    private static OkHttpClient OK_HTTP_CLIENT;

    private static void buildHttpClient() {

        // Lazy build: after the first success, later calls return the existing client.
        if (OK_HTTP_CLIENT == null) {

            try {

                OK_HTTP_CLIENT = new OkHttpClient().newBuilder()
                        .connectTimeout(Calls.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .readTimeout(Calls.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .writeTimeout(Calls.CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                        .addInterceptor(chain -> {

                            Request request = chain.request();

                            try {

                                // Redirect programme, video and season requests to the auxiliary API when enabled.
                                if (EstructuraManager.getEstructura() != null
                                        && EstructuraManager.getEstructura().isApiAux()) {

                                    String url = request.url().url().toString();

                                    // Example: a request for the programmes path under the main
                                    // API prefix is rewritten, while any URL containing audios
                                    // keeps its host even if it also matches.
                                    if (url != null
                                        && url.contains("https://api.media.example/api/")
                                        && (url.contains("/api/programas") || url.contains("/api/videos") || url.contains("/temporadas"))
                                        && !url.contains("audios")) {

                                        // replace swaps every occurrence of the prefix and leaves
                                        // the rest of the path and the query string unchanged.
                                        url = url.replace("https://api.media.example/api/", "https://api-aux.media.example/api/");

                                        request = request.newBuilder()
                                                .url(url)
                                                .build();
                                    }
                                }
                            }
                            catch (Exception e) {}

                            // Any failure while checking or rewriting is swallowed above, so the
                            // request then goes out unchanged.
                            return chain.proceed(request);
                        }).build();

            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Can return null if building the client threw.
     */
    public static OkHttpClient getRetrofitHttpClient() {

        buildHttpClient();

        return OK_HTTP_CLIENT;
    }
}
