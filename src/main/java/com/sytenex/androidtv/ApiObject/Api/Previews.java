package com.sytenex.androidtv.ApiObject.Api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for an item's preview images. vertical stays null when the key is absent.
 */
public class Previews implements Serializable {

    private static final long serialVersionUID = 5360920212358093647L;

    @Expose
    @SerializedName("vertical")
    private String vertical;

    public String getVertical() {
        return vertical;
    }
}
