package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for the front page section: the URL its rows are read from.
 */
public class SeccionPortada implements Serializable {

    private static final long serialVersionUID = 6624917263105498701L;

    @Expose
    @SerializedName("urlContent")
    private String urlContent;

    public String getUrlContent() {
        return urlContent;
    }
}
