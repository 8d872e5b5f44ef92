/*
 * Read-only Gson model, also Serializable, with four Strings ("idAsset", "title", "logo",
 * "urlContent") and an int "orden".
 */
package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Canales implements Serializable {

    private static final long serialVersionUID = -7877117231846972564L;

    @Expose
    @SerializedName("idAsset")
    private String idAsset;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("logo")
    private String logo;

    @Expose
    @SerializedName("orden")
    private int orden;

    @Expose
    @SerializedName("urlContent")
    private String urlContent;

    public int getOrden() {
        return orden;
    }

    public String getTitle() {
        return title;
    }

    public String getLogo() {
        return logo;
    }

    public String getUrlContent() {
        return urlContent;
    }

    public String getIdAsset() {
        return idAsset;
    }
}
