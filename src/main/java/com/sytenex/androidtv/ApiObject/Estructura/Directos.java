/*
 * Serializable Gson model holding two Strings, keyed "urlContent" and "urlbasestartover", which
 * stay null when the JSON lacks them.
 */
package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Directos implements Serializable {

    @Expose
    @SerializedName("urlContent")
    private String urlContent = null;

    @Expose
    @SerializedName("urlbasestartover")
    private String urlbasestartover = null;

    public String getUrlContent() {
        return urlContent;
    }

    public String getUrlbasestartover() {
        return urlbasestartover;
    }
}
