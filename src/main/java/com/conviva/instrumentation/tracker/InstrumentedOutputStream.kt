/*
 * Wraps a URLConnection's output stream so each write is forwarded to the real stream while a byte
 * count and, when allowed, a copy of the request body are kept on the side. The constructor opens
 * the real stream at once. Each write goes to the real stream first, then adds to bytesWritten,
 * then asks isRequestBodyWriteAllowed whether the copy may grow. close shuts the real stream, puts
 * any captured body into the shared extras map as UTF-8 text under "rqb", and frees the buffer.
 * sendEvent fills extras with connection details and passes the map to EventBroadcaster; it runs
 * when opening the stream fails and is also the handler given to wrapWithTryCatch in close.
 */
package com.conviva.instrumentation.tracker

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URLConnection
import java.util.Locale

internal class InstrumentedOutputStream(val urlConn: URLConnection, val extras: HashMap<String, Any?>) :
        OutputStream() {
    /**
     * Counts the bytes passed to the write methods. It is updated before the body check, so that
     * check sees a total that already includes the current write.
     */
    var bytesWritten: Long = 0
    /**
     * In-memory copy of the body. It is set to null for good the first time a write is refused, so
     * a body that grows past the limit is dropped whole rather than cut short.
     */
    var requestBody: ByteArrayOutputStream? = null
    val stopCollectingExtraInformation = true
    var stream: OutputStream? = null

    /**
     * If the real stream can't be opened, the failure is reported as an event and then rethrown,
     * so the caller still gets the original exception.
     */
    init {
        requestBody = ByteArrayOutputStream()
        try {
            stream = urlConn.getOutputStream()
        } catch (e: Exception) {
            sendEvent(e)
            throw e
        }
    }

    /**
     * Adds to extras without overwriting a targetUrl that is already there. A status code that
     * can't be read is stored as 0. Response headers go under "rsh", keyed by lowercased name, and
     * the null-keyed entry is skipped. The outer try means no exception leaves this method.
     */
    private fun sendEvent(e1: Exception) {
        try {
            if (urlConn is HttpURLConnection) {
                if (!extras.containsKey("targetUrl")) {
                    extras["targetUrl"] = urlConn.url.toString()
                }
                try {
                    extras["responseStatusCode"] = urlConn.responseCode
                } catch (e: Exception) {
                    extras["responseStatusCode"] = 0
                }
                if (!stopCollectingExtraInformation) {
                    try {
                        extras["responseStatusText"] = urlConn.responseMessage
                    } catch (e: java.lang.Exception) {
                        extras["responseStatusText"] = e1.message
                    }
                    if (!extras.containsKey("requestSize")) {
                        extras["requestSize"] = Math.max(bytesWritten, 0)
                    }
                    if (!extras.containsKey("responseSize")) {
                        extras["responseSize"] = 0 //no responseSize in OutputStream
                    }
                }
                try {
                    val respHeaders = HashMap<String, String?>()
                    urlConn.headerFields?.forEach {
                        if (it.key == null) {
                            return@forEach
                        }
                        // drop the surrounding brackets of the list's string form
                        respHeaders[it.key.lowercase(Locale.getDefault())] = it.value.toString().substring(
                            1, it.value.toString()
                                .length - 1
                        )
                    }
                    // The "rsh" entry is left out entirely when no named headers were found.
                    if (respHeaders.isNotEmpty()) {
                        extras["rsh"] = respHeaders
                    }
                } catch (ignored: java.lang.Exception) {
                }
            }
            EventBroadcaster.sendBroadCast(
                "com.conviva.network.NETWORK_EVENT",
                extras
            )
        } catch (ignored: java.lang.Exception) {
        }
    }

    override fun write(b: Int) {
        stream?.write(b)
        bytesWritten++
        requestBodyWrite(b)
    }

    override fun write(b: ByteArray?) {
        stream?.write(b)
        try {
            bytesWritten += b!!.size
        } catch (e: Exception) {
        }
        b?.let { requestBodyWrite(it, 0, it.size) }
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        stream?.write(b, off, len)
        try {
            bytesWritten += len
        } catch (e: Exception) {
        }
        requestBodyWrite(b, off, len)
    }

    override fun flush() {
        stream?.flush()
        try {
            requestBody?.flush()
        } catch (e: Exception) {
        }
    }

    override fun close() {
        wrapWithTryCatch(::sendEvent) {
            stream?.close()
            try {
                if (!stopCollectingExtraInformation) {
                    extras["requestSize"] = Math.max(bytesWritten, 0)
                }
                // The body is stored only when something was actually kept. cleanupRequestBody
                // then releases it, so a second close finds requestBody null and adds no body.
                requestBody?.let { reqBody ->
                    if (reqBody.size() > 0) {
                        extras["rqb"] = reqBody.toByteArray().toString(Charsets.UTF_8)
                    }
                }
            } catch (e: Exception) {
            }
            cleanupRequestBody()
        }
    }

    private fun cleanupRequestBody() {
        try {
            if (requestBody != null) {
                requestBody?.close()
                requestBody = null
            }
        } catch (ignored: java.lang.Exception) {
        }
    }

    private fun isRequestBodyWriteAllowed(): Boolean {
        try {
            if (NetworkRequestConfig.RQBCollectionEnabled) {
                // A body is kept only when the request's content type contains "json" or "text/plain" and 1
                // to 9999 bytes have been counted. Any exception, such as a missing content type,
                // falls through to false.
                return when {
                    urlConn is HttpURLConnection -> {
                        (urlConn.getRequestProperty("Content-Type").contains("json", false)
                                || urlConn.getRequestProperty("Content-Type").contains(
                                    "text/plain",
                                    false
                                ))
                                && (bytesWritten > 0 && bytesWritten < 10000)
                    }

                    else -> false
                }
            }
        } catch (ignored: java.lang.Exception) {
        }
        return false
    }


    /**
     * Every call checks the rule again. The first refusal frees the buffer, and because
     * requestBody is then null, later permitted writes store nothing. Example: writing 6000 bytes
     * and then 5000 bytes of JSON gives a count of 11000 on the second call, so the whole body is
     * discarded.
     */
    private fun requestBodyWrite(b: ByteArray, off: Int, len: Int) {
        if (isRequestBodyWriteAllowed()) {
            try {
                requestBody?.write(b, off, len)
            } catch (ignored: java.lang.Exception) {
            }
        } else {
            cleanupRequestBody()
        }
    }

    /**
     * Single-byte version of the same rule; the count has already been raised by one when the
     * check runs.
     */
    private fun requestBodyWrite(b: Int) {
        if (isRequestBodyWriteAllowed()) {
            try {
                requestBody?.write(b)
            } catch (ignored: java.lang.Exception) {
            }
        } else {
            cleanupRequestBody()
        }
    }
}
