package com.sytenex.androidtv.ApiObject.Stats;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for a video's analytics answer: a page of entries, each with the heartbeat channel
 * and the metadata object the player hands to the heartbeat tracker as it is.
 */
public class Stats {

    @Expose
    @SerializedName("page")
    private StatsPage page;

    public StatsPage getPage() {
        return page;
    }

    /**
     * One page of analytics entries; items is null when the key is absent.
     */
    public static class StatsPage {

        @Expose
        @SerializedName("items")
        private List<StatsItem> items = null;

        public List<StatsItem> getItems() {
            return items;
        }
    }

    public static class StatsItem {

        @Expose
        @SerializedName("heartbeat")
        private Heartbeat heartbeat;

        public Heartbeat getHeartbeat() {
            return heartbeat;
        }
    }

    /**
     * metadata is kept as a raw JSON object, so any keys the server sends reach the tracker.
     */
    public static class Heartbeat {

        @Expose
        @SerializedName("channel")
        private String channel;

        @Expose
        @SerializedName("metadata")
        private JsonObject metadata;

        public String getChannel() {
            return channel;
        }

        public JsonObject getMetadata() {
            return metadata;
        }
    }
}
