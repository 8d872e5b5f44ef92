package com.sytenex.androidtv.ApiObject.Api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model for one page of items. total counts the items of every page and totalPages the
 * pages; both read 0 when their keys are absent.
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 2645398810231779145L;

    @Expose
    @SerializedName("items")
    private List<Item> items = null;

    @Expose
    @SerializedName("total")
    private int total;

    @Expose
    @SerializedName("totalPages")
    private int totalPages;

    public List<Item> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
