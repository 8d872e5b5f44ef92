/*
 * Holds process-wide settings that decide which URLs are not tracked and which extra fields, such
 * as request and response bodies, may be collected. The block list and the collect attributes are
 * read and changed only under networkRequestLock. The block list starts as the single wildcard
 * "*", which blocks every URL until setBlockList installs the default patterns plus the caller's
 * entries. resetBlockListCollectAttr returns to that all-blocked state. setCollectAttr parses a
 * JSON array and sets the RQB and RSB flags from it.
 */
package com.conviva.instrumentation.tracker

import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray

class NetworkRequestConfig {
    companion object {
        val networkRequestLock = Any()
        /**
         * Default patterns merged in by setBlockList. isBlocked matches them as case-insensitive
         * substrings, so an entry such as ".ts" also matches any URL that contains that text
         * anywhere.
         */
        private val BLOCKED_LIST: List<String> = listOf(
                "pings.conviva.com",
                "/wsg",
                "/ctp",
                ".m3u8",
                ".mpd",
                ".ism",
                ".m4",
                ".mp4",
                ".ts",
                ".jpeg",
                ".jpg",
                ".png",
                ".bmp",
                "google-analytics.com",
                "googlesyndication.com",
                "googleapis",
                "stats.g.doubleclick",
                "chartbeat.com",
                "omtrdc.net",
                "app-measurement.com",
                "firebase",
                "newrelic",
                "bitmovin.com/impression",
                "bitmovin.com/analytics",
                "api.segment.io",
                "youbora",
                "hotjar",
                "mixpanel.com",
                "nr-data.net",
                "clevertap",
                "auryc",
                ".aac",
                ".vtt",
                ".googlevideo",
                "webp",
                "appsflyer",
                "facebook",
                "dynatrace",
                "mparticle",
                "npaw",
                "doubleclick",
                ".pdf",
                "bookkeeper",
                "kochava",
                "mp3",
                "marketingcloudapis",
                "demdex",
                "scorecardresearch",
                "lura.live",
                "perimeterx.net",
                "permutive.app",
                "segment.com",
                "vaicore.site",
                "boomtrain",
                "ketchcdn",
                "qualtrics",
                ".svg",
                "amplitude",
                "datadoghq",
                "branch.io",
                "hotjar",
                "splunkcloud",
        )

        /**
         * Starts as ["*"], so every URL counts as blocked until setBlockList runs.
         */
        private val blockedURLs: CopyOnWriteArrayList<String> = CopyOnWriteArrayList<String>().apply { add("*") }
        var RQBCollectionEnabled = false
        var RSBCollectionEnabled = false
        private var collectAttr: JSONArray = JSONArray()


        @JvmStatic
        fun setBlockList(blockedURLList: List<String>) {
            synchronized(networkRequestLock) {
                blockedURLs.clear()
                blockedURLs.addAll(BLOCKED_LIST)
                blockedURLs.addAll(blockedURLList)
            }
        }

        fun isBlocked(url: String): Boolean {
            var isBlocked: Boolean
            return synchronized(networkRequestLock) {
                isBlocked = blockedURLs.contains("*") || blockedURLs.contains(url)
                if (!isBlocked) {
                    for (urlBlock in blockedURLs) {
                        // Blank entries are skipped; an empty one would otherwise be contained in
                        // every URL.
                        val isAnyStringBeforeEndPoint = urlBlock.trim().isNotEmpty()
                        if (url.lowercase(Locale.getDefault()).contains(urlBlock.lowercase(Locale.getDefault())) && isAnyStringBeforeEndPoint) {
                            isBlocked = true
                            break
                        }
                    }
                }
                isBlocked
            }
        }

        @JvmStatic
        fun setCollectAttr(attr: String) {
            synchronized(networkRequestLock) {
                try {
                    if (attr.isNotEmpty()) {
                        collectAttr = JSONArray(attr)
                        RQBCollectionEnabled = Utils.hasKey("rqb", collectAttr)
                        RSBCollectionEnabled = Utils.hasKey("rsb", collectAttr)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        @JvmStatic
        fun getCollectAttr(): JSONArray {
            synchronized(networkRequestLock) {
                return collectAttr
            }
        }

        @JvmStatic
        fun resetBlockListCollectAttr() {
            synchronized(networkRequestLock) {
                RQBCollectionEnabled = false
                RSBCollectionEnabled = false
                blockedURLs.clear()
                blockedURLs.add("*")
                // The array is emptied element by element rather than replaced, so any reference
                // already returned by getCollectAttr also sees it become empty.
                while (collectAttr.length() > 0) {
                    collectAttr.remove(0)
                }
            }
        }
    }
}
