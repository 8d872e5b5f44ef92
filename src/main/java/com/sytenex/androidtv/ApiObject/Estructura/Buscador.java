/*
 * Read-only Gson model, also Serializable, holding four Strings read from the keys "urlContent",
 * "tituloLomasBuscado", "urlBuscadorPredef" and "urlLomasBuscado", plus a list of Item parsed from
 * "generospeliculas". Every value comes from deserialization, and any missing key leaves its field
 * null.
 */
package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sytenex.androidtv.ApiObject.Api.Item;

import java.io.Serializable;
import java.util.List;

public class Buscador implements Serializable {

    private static final long serialVersionUID = -6940665124566057154L;

    @Expose
    @SerializedName("urlContent")
    private String urlContent;

    @Expose
    @SerializedName("tituloLomasBuscado")
    private String tituloLomasBuscado;

    @Expose
    @SerializedName("urlBuscadorPredef")
    private String urlBuscadorPredef;

    @Expose
    @SerializedName("urlLomasBuscado")
    private String urlLomasBuscado;

    @Expose
    @SerializedName("generospeliculas")
    private List<Item> generospeliculas;


    public String getUrlContent() {
        return urlContent;
    }

    public String getTituloLomasBuscado() {
        return tituloLomasBuscado;
    }

    public String getUrlBuscadorPredef() {
        return urlBuscadorPredef;
    }

    public String getUrlLomasBuscado() {
        return urlLomasBuscado;
    }

    public List<Item> getGenerospeliculas() {
        // Returns the stored list itself, so changes made by a caller are seen by everyone holding
        // this object.
        return generospeliculas;
    }

}
