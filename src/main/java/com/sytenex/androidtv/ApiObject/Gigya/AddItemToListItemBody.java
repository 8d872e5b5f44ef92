package com.sytenex.androidtv.ApiObject.Gigya;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The item part of the addToList body: its id and its tipology (e.g. "VIDEO").
 */
public class AddItemToListItemBody {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("tipology")
    private String tipology;

    public void setId(String id) {
        this.id = id;
    }

    public void setTipology(String tipology) {
        this.tipology = tipology;
    }
}
