/*
 * Holds the list of items sent as the JSON body of the get_previews request; Gson reads and writes
 * it under the "items" key.
 */
package com.sytenex.androidtv.ApiObject.Api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SparkGetPreviewsBody {

    // Body del get previews de sparktv

    @SerializedName("items")
    private List<SparkGetPreviewsBodyItem> items;

    /**
     * Stays null until setItems is called or Gson fills it, since the field has no initial value.
     */
    public List<SparkGetPreviewsBodyItem> getItems() {
        return items;
    }

    public void setItems(List<SparkGetPreviewsBodyItem> items) {
        this.items = items;
    }

}
