/*
 * Wraps a URLConnection's input stream so that reads, skips and close pass through to the real
 * stream while bytes are counted and, for small JSON or plain-text HTTP responses, the body is
 * buffered. The constructor opens the stream and then fills the shared extras map with the URL,
 * the method and lowercased request and response headers. Each delegating call passes sendEvent as
 * the handler to wrapWithTryCatch, and close calls it directly. sendEvent stops the timer, adds
 * status code, duration and any captured body to extras, and broadcasts one network event. The
 * eventSent flag keeps that broadcast to at most once per stream.
 */
package com.conviva.instrumentation.tracker

import android.annotation.SuppressLint
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URLConnection
import java.util.Locale

@SuppressLint("NewApi")
internal class InstrumentedInputStream(val urlConn: URLConnection,
                                       val headers: Map<String, List<String>>,
                                       val timer: Timer,
                                       val extras: HashMap<String, Any?>) : InputStream() {
    var stream: InputStream? = null
    /**
     * Counts bytes handed to the caller by read and skip; it also gates body capture, which needs
     * a count between 1 and 9999.
     */
    var bytesRead = 0L
    var responseContentType: String? = null
    /**
     * Starts empty; cleanupResponseBody sets it to null, after which every later write is a no-op.
     */
    var responseBody: ByteArrayOutputStream? = ByteArrayOutputStream(0)
    val stopCollectingExtraInformation = true
    /**
     * Both close and failure handling reach sendEvent, so this flag turns the second call into a
     * no-op.
     */
    var eventSent = false

    init {
        try {
            stream = urlConn.getInputStream()
        } catch (e: Exception) {
            // On failure the error stream is kept and the event is sent with what is known, then
            // the exception is rethrown so construction fails for the caller.
            stream = (urlConn as? HttpURLConnection)?.errorStream
            sendEvent()
            throw e
        }
        // Runs only after the stream is open, so the response header fields are available.
        updateData()
    }

    override fun read(): Int {
        return wrapWithTryCatch(::sendEvent) {
            // A null delegate is treated as end of stream.
            val res = stream?.read() ?: -1
            if (res != -1) {
                try {
                    bytesRead += 1
                } catch (_: Exception) {
                }
            }
            // bytesRead is already incremented here, so the first byte sees a count of 1 and
            // passes the greater-than-zero check.
            if (res != -1) responseBodyWrite(res)
            res
        } as Int
    }

    override fun read(b: ByteArray): Int {
        return wrapWithTryCatch(::sendEvent) {
            val res = stream?.read(b) ?: -1
            if (res != -1) {
                try {
                    // The count includes this chunk before the capture check runs. For example, a
                    // first 4096-byte read gives 4096 and is captured, but a third one brings the
                    // total to 12288 and the buffer is dropped.
                    bytesRead += res
                } catch (_: Exception) {
                }
            }
            responseBodyWrite(b, 0, res)
            res
        } as Int
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        return wrapWithTryCatch(::sendEvent) {
            val res = stream?.read(b, off, len) ?: -1
            if (res != -1) {
                try {
                    bytesRead += res
                } catch (_: Exception) {
                }
            }
            responseBodyWrite(b, off, res)
            res
        } as Int
    }

    override fun skip(n: Long): Long {
        return wrapWithTryCatch(::sendEvent) {
            val res = stream?.skip(n) ?: 0L
            if (res > 0) {
                try {
                    // Skipped bytes are counted but never written to the body buffer.
                    bytesRead += res
                } catch (_: Exception) {
                }
            }
            res
        } as Long
    }

    @SuppressLint("NewApi")
    override fun available(): Int {
        return wrapWithTryCatch(::sendEvent) {
            stream?.available() ?: 0
        } as Int
    }

    override fun reset() {
        wrapWithTryCatch(::sendEvent) {
            stream?.reset()
            // Clears the captured body to match the rewound stream; bytesRead is left unchanged.
            responseBody?.reset()
        }
    }

    override fun close() {
        wrapWithTryCatch(::sendEvent) {
            stream?.close()
        }
        // Runs after the delegate is closed and before the buffer is released, because sendEvent
        // reads responseBody to fill rsb.
        sendEvent()
        cleanupResponseBody()
    }

    override fun mark(readlimit: Int) {
        // Not wrapped, so a failure here sends no event.
        stream?.mark(readlimit)
    }

    override fun markSupported(): Boolean {
        return stream?.markSupported() ?: false
    }

    fun updateData() {
        try {
            val dataMap = extras

            if (urlConn is HttpURLConnection) {
                // Only set when absent, so a targetUrl already placed in extras is kept.
                if (!dataMap.containsKey("targetUrl")) {
                    dataMap["targetUrl"] = urlConn.url?.toString()
                }
                if (urlConn.requestMethod != null) {
                    dataMap["method"] = urlConn.requestMethod
                }

                if (!stopCollectingExtraInformation) {
                    if (!dataMap.containsKey("requestSize")) {
                        dataMap["requestSize"] = 0
                    }

                    if (urlConn.contentType != null) {
                        dataMap["contentType"] = urlConn.contentType
                    }
                    dataMap["requestTimestamp"] = timer.getStartTimeMillis()
                }

                try {
                    // Response headers, values stripped of the list brackets
                    val responseHeaders = HashMap<String, String?>()
                    urlConn.headerFields?.forEach { entry ->
                        entry.key?.apply {
                            // Each value is a List whose toString looks like "[a, b]", and the
                            // substring removes the brackets. For example, [application/json]
                            // becomes application/json, and several values stay comma-joined.
                            // Entries with a null key are skipped by ?.apply.
                            responseHeaders[lowercase(Locale.getDefault())] = entry.value.toString().substring(1, entry.value.toString().length - 1)
                            if (this.lowercase(Locale.getDefault()) == "content-type")
                                // Keeps the content type for isResponseBodyWriteAllowed.
                                responseContentType = responseHeaders[this.lowercase(Locale.getDefault())]
                        }
                    }
                    if (responseHeaders.isNotEmpty())
                        dataMap["rsh"] = responseHeaders
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            try {
                // Request headers, values stripped of the list brackets
                val requestHeaders = HashMap<String, String?>()
                // The request headers passed to the constructor get the same bracket stripping and
                // lowercasing and are stored under rqh.
                headers?.forEach { entry ->
                    requestHeaders[entry.key.lowercase(Locale.getDefault())] = entry.value.toString().substring(1, entry.value.toString().length-1)

                }
                if (requestHeaders.isNotEmpty())
                    dataMap["rqh"] = requestHeaders
            }catch (e: Exception){
                e.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The parameter is ignored and exists so this function can serve as the failure handler.
     */
    fun sendEvent(@Suppress("UNUSED_PARAMETER") e: Exception? = null) {
        if (eventSent) return
        eventSent = true
        try {
            timer.end()
            // Reruns the header collection so the event carries the latest response headers.
            updateData()
            val dataMap = extras
            if (urlConn is HttpURLConnection) {
                if (!dataMap.containsKey("targetUrl")) {
                    dataMap["targetUrl"] = urlConn.url.toString()
                }
                try {
                    dataMap["responseStatusCode"] = urlConn.responseCode
                } catch (e: Exception) {
                    // If reading the status code throws, 0 is recorded in its place.
                    dataMap["responseStatusCode"] = 0
                }
                dataMap["duration"] = timer.getDurationInMillis()

                if (!stopCollectingExtraInformation) {

                    try {
                        dataMap["responseStatusText"] = urlConn.responseMessage
                    } catch (e: Exception) {
                        dataMap["responseStatusText"] = e.message
                    }
                    dataMap["responseTimestamp"] = timer.getEndTimeMillis()

                    if (!dataMap.containsKey("requestSize")) {
                        dataMap["requestSize"] = 0
                    }
                    if (!dataMap.containsKey("responseSize")) {
                        dataMap["responseSize"] = maxOf(bytesRead, 0L)
                    }
                }
                try {
                    responseBody?.let {
                        if (it.size() > 0)
                            // Decoded with the platform default charset.
                            dataMap["rsb"] = String(it.toByteArray())
                    }
                } catch (ignore: Exception) {
                }
            }

            val eventData = Utils.collectAttributes(extras, NetworkRequestConfig.collectAttr)
            // Any exception from building or broadcasting the event is swallowed, so a stream
            // operation never fails because of it.
            EventBroadcaster.sendBroadCast("com.conviva.network.NETWORK_EVENT", eventData)
        } catch (e: Exception) {
        }
    }



    /**
     * Safe to call repeatedly: once responseBody is null, the call does nothing.
     */
    private fun cleanupResponseBody() {
        try {
            if (responseBody != null) {
                responseBody?.close()
                responseBody = null
            }
        } catch (ignore: Exception) {
        }
    }

    private fun isResponseBodyWriteAllowed(): Boolean {
        try {
            if (NetworkRequestConfig.RSBCollectionEnabled && urlConn is HttpURLConnection) {
                // A type such as "application/json; charset=utf-8" passes the json check. Once any
                // check fails, the buffer is discarded for good, even if later calls would pass.
                return responseContentType != null &&
                        (responseContentType?.contains("json") == true || responseContentType?.contains("text/plain")==true) &&
                                    bytesRead > 0 && bytesRead < 10000
            }
        } catch (ignore: Exception) {
        }
        return false
    }

    private fun responseBodyWrite(b: ByteArray, off: Int, len: Int) {
        if (isResponseBodyWriteAllowed()) {
            try {
                responseBody?.write(b, off, len)
            } catch (ignore: Exception) {
            }
        } else {
            // Dropping the buffer here means a response that grows past the limit is never
            // reported partially.
            cleanupResponseBody()
        }
    }

    private fun responseBodyWrite(b: Int) {
        if (isResponseBodyWriteAllowed()) {
            try {
                responseBody?.write(b)
            } catch (ignore: Exception) {
            }
        } else {
            cleanupResponseBody()
        }
    }


}
