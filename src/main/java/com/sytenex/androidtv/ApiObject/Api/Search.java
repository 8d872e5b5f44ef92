package com.sytenex.androidtv.ApiObject.Api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a text search answer: a programme group and a video group. A group counts only
 * when it holds at least one item.
 */
public class Search {

    @Expose
    @SerializedName("programs")
    private SearchResults programs;

    @Expose
    @SerializedName("videos")
    private SearchResults videos;

    public SearchResults getPrograms() {
        return programs;
    }

    public SearchResults getVideos() {
        return videos;
    }

    public boolean hasPrograms() {
        return hasItems(programs);
    }

    public boolean hasVideos() {
        return hasItems(videos);
    }

    private static boolean hasItems(SearchResults results) {
        return results != null && results.getPage() != null && results.getPage().getItems() != null && !results.getPage().getItems().isEmpty();
    }
}
