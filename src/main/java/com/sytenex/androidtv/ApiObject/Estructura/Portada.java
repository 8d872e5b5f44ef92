package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sytenex.androidtv.ApiObject.Api.Item;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model for one row of a front page: tipo picks the row's presenter, title is its header,
 * urlContent the URL of its items, links the tiles of a "links" row, and noLabels hides the cards'
 * labels.
 */
public class Portada implements Serializable {

    private static final long serialVersionUID = 1160284938871304125L;

    @Expose
    @SerializedName("tipo")
    private String tipo;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("urlContent")
    private String urlContent;

    @Expose
    @SerializedName("links")
    private List<Item> links = null;

    @Expose
    @SerializedName("noLabels")
    private boolean noLabels;

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getTitle() {
        return title;
    }

    public String getUrlContent() {
        return urlContent;
    }

    public List<Item> getLinks() {
        return links;
    }

    public boolean isNoLabels() {
        return noLabels;
    }
}
