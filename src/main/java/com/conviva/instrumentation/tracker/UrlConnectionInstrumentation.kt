/*
 * Instruments the HttpURLConnection and URL entry points. Each public entry starts a Timer, runs
 * the open inside wrapWithTryCatch, and passes sendEvent as the callback that receives the URL and
 * any exception. openConnection swaps HTTP and HTTPS connections for instrumented wrappers. It
 * returns the original connection when the URL is blocked or the wrapping fails.
 */
package com.conviva.instrumentation.tracker

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection
import kotlin.jvm.JvmStatic

class UrlConnectionInstrumentation {
    companion object {
        val TAG: String = UrlConnectionInstrumentation::class.java.simpleName

        const val EOF: Int = -1

        private const val stopCollectingExtraInformation = true


        @Throws(IOException::class)
        @JvmStatic
        fun instrument(conn : URLConnection): URLConnection{
            // The key is taken from the connection before it is opened, so an event can name the
            // URL even when opening fails.
            val targetUrlKey: String = conn.url.toString()
            val timer = Timer()
            return wrapWithTryCatch(targetUrlKey, { u, e -> sendEvent(u, e, timer) }) {
               openConnection(conn)
            }
        }

        @Throws(IOException::class)
        @JvmStatic
        fun openConnection(conn : URLConnection): URLConnection {
            val url = conn.url
            try {
                if (NetworkRequestConfig.isBlocked(url.toString())) {
                    Logger.log(
                        TAG,
                        "Blocked : " + url,
                    )
                    // A blocked URL gets the original, unwrapped connection, so it is not
                    // instrumented.
                    return conn
                }
                // HttpsURLConnection extends HttpURLConnection, so it must be tested first or
                // HTTPS connections would get the plain HTTP wrapper.
                return if (conn is HttpsURLConnection) {
                    InstrumentedHttpsURLConnection(url, conn)
                } else if (conn is HttpURLConnection) {
                    InstrumentedHttpURLConnection(url, conn)
                } else conn
            } catch (exception: Exception) {
                return conn
            }
        }

        @Throws(IOException::class)
        @JvmStatic
        fun openStream(url : URL): InputStream {
            val timer = Timer()
            return wrapWithTryCatch(url, { u, e -> sendEvent(u, e, timer) }) {
                // The URL is opened through URLWrapper, then the connection is wrapped before the
                // stream is requested.
                openConnection(URLWrapper(url).openConnection()).getInputStream()
            }
        }

        @Throws(IOException::class)
        @JvmStatic
        fun getContent(url : URL): Any? {
           val timer = Timer()
           return wrapWithTryCatch(url, { u, e -> sendEvent(u, e, timer) }) {
               openConnection(URLWrapper(url).openConnection()).content
            }
        }

        @Throws(IOException::class)
        @JvmStatic
        fun getContent(url : URL, classes : Array<Class<Any>>?): Any? {
            val timer = Timer()
            return wrapWithTryCatch(url, { u, e -> sendEvent(u, e, timer) }) {
               openConnection(URLWrapper(url).openConnection()).getContent(classes)
            }
        }

        // The timer is started by the caller before the request, so the duration is the request's.
        private fun sendEvent(url : Any?, e : Exception?, timer: Timer) : Unit {
          // Builds a minimal event: the URL via toString (a null becomes "null"), the elapsed
          // time, and a status code of 0. The map is broadcast without the attribute filter the
          // OkHttp path applies.
          try {
               val networkAttributes = HashMap<String, Any>()
                timer.end()
                if (!networkAttributes.containsKey("targetUrl"))
              networkAttributes.put("targetUrl" , url.toString())
              networkAttributes.put("duration" , timer.durationInMillis)
              if (!networkAttributes.containsKey("responseStatusCode"))
                networkAttributes["responseStatusCode"] = 0

           EventBroadcaster.sendBroadCast("com.conviva.network.NETWORK_EVENT",networkAttributes)
           } catch (e1: Exception) {
               }

        }
    }
}
