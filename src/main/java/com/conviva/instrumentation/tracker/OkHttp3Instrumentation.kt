/*
 * Observes OkHttp traffic through one shared interceptor that times each call, hands the request
 * and its response or error to parseRequestResponseAndBroadcast, and then returns the response or
 * rethrows the error unchanged. The parser gathers the URL, method, duration, status code,
 * lowercased request and response headers, and small JSON or plain-text bodies. It then passes
 * these through the configured attribute filter and broadcasts the result as a network event.
 * Reads of NetworkRequestConfig happen under its networkRequestLock, and a URL that config blocks
 * produces no event at all.
 */
package com.conviva.instrumentation.tracker

import kotlin.jvm.JvmStatic
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

class OkHttp3Instrumentation {
    companion object {
        val TAG: String = OkHttp3Instrumentation::class.java.simpleName

        const val stopCollectingExtraInformation = true

        private val convivaNetworkInterceptor = Interceptor { chain ->
            var request: Request? = null
            // The timer starts only after the request has been obtained; if obtaining it throws, a
            // fresh Timer is used at broadcast time instead.
            val timer: Timer? = try {
                request = chain.request()
                Timer()
            } catch (exception: Exception) {
                exception.printStackTrace()
                null
            }

            return@Interceptor try {
                // proceed with request and parse it
                val response = request?.let {
                    // The event is parsed and sent after the call completes but before the
                    // response is handed back to the caller.
                    chain.proceed(it).also { response ->
                        parseRequestResponseAndBroadcast(it, response, timer ?: Timer(), null)
                    }
                }

                // return original response
                response!!
            } catch (exception: Exception) {
                // A failed call is still reported, with a null response and the exception message,
                // and the exception is then rethrown so the caller sees the original failure.
                exception.printStackTrace()
                request?.let {
                    parseRequestResponseAndBroadcast(it, null, timer ?: Timer(), exception.message)
                }
                // throw the exception
                throw exception
            }
        }

        @JvmStatic
        fun instrumentOkHttpClient(client: OkHttpClient): OkHttpClient {
            return try {
                client.newBuilder().apply {
                    // Removing the shared instance before adding it means a client passed in twice
                    // ends up with only one copy of the interceptor.
                    interceptors().remove(convivaNetworkInterceptor)
                    addInterceptor(convivaNetworkInterceptor)
                }.build()
            } catch (exception: Exception) {
                exception.printStackTrace()
                // We will intercept network call only if we can add interceptor only
                client
            }
        }

        @JvmStatic
        fun parseRequestResponseAndBroadcast(
            request: Request,
            response: Response?,
            timer: Timer,
            errorMessage: String?
        ) {
            try {
                val networkAttributes = HashMap<String, Any>()

                val responseHeaders = HashMap<String, String>()

                val requestHeaders = HashMap<String, String>()

                // A blocked URL returns here before the timer is ended, so nothing is measured or
                // broadcast for it.
                synchronized(NetworkRequestConfig.networkRequestLock) {
                    if (NetworkRequestConfig.isBlocked(request.url.toString())) {
                        Logger.log(
                            TAG,
                            "Blocked : " + request.url,
                        )
                        return
                    }
                }

                timer.end()

                var responseStatusCode = 0
                var responseSizeBytes = 0L
                var responseMimeType: String? = null

                try {
                    if (response != null) {
                        responseStatusCode = response.code
                        val body = response.body
                        if (body != null) {
                            // OkHttp reports -1 when the length is unknown, and such a body fails
                            // the 1 to 10000 size check below, so its content is never captured.
                            responseSizeBytes = body.contentLength()
                            responseMimeType = body.contentType()?.toString()
                        }
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                var targetUrl: String? = null
                var method: String? = null
                var requestBody: String? = null

                try {
                    targetUrl = request.url.toUrl().toString()
                    method = request.method
                    val requestSizeBytes: Long?
                    val requestMimeType: String?
                    request.body.let {
                        requestSizeBytes = it?.contentLength()
                        requestMimeType = it?.contentType()?.toString()
                    }
                    // A body is captured only when collection is enabled, the type contains "json"
                    // or "text/plain", and the declared length is from 1 to 10000 bytes; for
                    // example "application/json; charset=utf-8" with 250 bytes is read, while the
                    // same type with 0, -1 or 10001 bytes gives null.
                    requestBody =
                        if (requestMimeType != null && NetworkRequestConfig.RQBCollectionEnabled && // collection should be enabled
                            (requestMimeType.contains("json") || requestMimeType.contains(
                                "text/plain"
                            )) && // contains desired SubType
                            (requestSizeBytes != null && requestSizeBytes >= 1 && // minimum Content length byte
                                    requestSizeBytes <= 10000) // maximum Content length byte
                        ) {
                            // The body is written into an okio Buffer and decoded as UTF-8; the
                            // copied request carries the same body object.
                            request.newBuilder().build().body?.let {
                                Buffer().apply {
                                    it.writeTo(this)
                                }.readUtf8()
                            }
                        } else {
                            null
                        }

                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                var responseBody: String? = null

                response?.let {
                    try {
                        it.headers.let {
                            for (i in 0 until it.size) {
                                // Names are lowercased, so when a name repeats, its last value is
                                // the one kept.
                                responseHeaders[it.name(i).lowercase()] = it.value(i)
                            }
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }

                    if (responseMimeType != null && NetworkRequestConfig.RSBCollectionEnabled && // collection should be enabled
                        (responseMimeType.contains("json") || responseMimeType.contains("text/plain")) && // contains desired SubType
                        (responseSizeBytes >= 1 && responseSizeBytes <= 10000) // within the stipulated Content length byte
                    ) {
                        responseBody = try {
                            // peekBody returns a copy of the bytes, so the response body the
                            // caller reads is left unconsumed; the size check above already bounds
                            // how much is copied.
                            response.peekBody(Long.MAX_VALUE).string()
                        } catch (exception: Exception) {
                            exception.printStackTrace()
                            null
                        }
                    }
                }

                try {
                    request.headers.let {
                        for (i in 0 until it.size) {
                            requestHeaders[it.name(i).lowercase()] = it.value(i)
                        }
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                // also collect the headers of the request that produced the response
                response?.let {
                    try {
                        // The request attached to the response can differ from the one the
                        // interceptor saw; its headers are merged over the earlier map, so on a
                        // shared name its value wins.
                        it.request?.let {
                            it.headers?.let { headers ->
                                for (header in headers) {
                                    requestHeaders[header.first.lowercase()] = header.second
                                }
                            }
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }

                // Short keys are used in the event: rqb and rsb for the bodies, rqh and rsh for
                // the header maps; empty or null values are left out.
                networkAttributes.let {
                    targetUrl?.let { targetUrl -> it["targetUrl"] = targetUrl }
                    method?.let { method -> it["method"] = method }
                    if (timer.durationInMillis > 0) it["duration"] = timer.durationInMillis
                    if (responseStatusCode >= 0) it["responseStatusCode"] = responseStatusCode
                    requestBody?.let { requestBody -> it["rqb"] = requestBody }
                    if (requestHeaders.isNotEmpty()) it["rqh"] = requestHeaders
                    responseBody?.let { responseBody -> it["rsb"] = responseBody }
                    if (responseHeaders.isNotEmpty()) it["rsh"] = responseHeaders
                }

                // The broadcast carries the map returned by Utils.collectAttributes for the
                // configured attribute set, not the raw map built above.
                val collectedAttributes: HashMap<String, Any> =
                    synchronized(NetworkRequestConfig.networkRequestLock) {
                        Utils.collectAttributes(networkAttributes, NetworkRequestConfig.getCollectAttr())
                    }

                EventBroadcaster.sendBroadCast(
                    "com.conviva.network.NETWORK_EVENT",
                    collectedAttributes,
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
