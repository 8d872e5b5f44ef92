package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for a front page or sub front page: its title and its rows, in order.
 */
public class CustomPortada {

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("rows")
    private List<Portada> rows = null;

    public String getTitle() {
        return title;
    }

    public List<Portada> getRows() {
        return rows;
    }
}
