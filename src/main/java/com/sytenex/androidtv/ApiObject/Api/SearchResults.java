package com.sytenex.androidtv.ApiObject.Api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one result group of a search (programmes or videos): its first page, and the
 * query suffix that, appended to the search URL, asks for the group's further pages.
 */
public class SearchResults {

    @Expose
    @SerializedName("page")
    private Page page;

    @Expose
    @SerializedName("query")
    private String query;

    public Page getPage() {
        return page;
    }

    public String getQuery() {
        return query;
    }
}
