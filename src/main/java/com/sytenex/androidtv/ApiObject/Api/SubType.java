package com.sytenex.androidtv.ApiObject.Api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for an item's subtype: a numeric id and its name. Item rebuilds it from the raw
 * "subType" value, see Item.getSubType.
 */
public class SubType implements Serializable {

    private static final long serialVersionUID = -4420934417718063951L;

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
