package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model for a menu entry. tipo picks the screen it opens, menuItems holds a submenu's
 * children. so and pais restrict the platform and the countries (codes matched as substrings),
 * subscriptor is null when the entry ignores subscriptions, and mostrarlogado is "Si" or "No"
 * when the entry depends on being logged in. Passed between screens as an extra.
 */
public class MenuItem implements Serializable {

    private static final long serialVersionUID = -3935236744916416380L;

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
    @SerializedName("logo")
    private String logo;

    @Expose
    @SerializedName("menuItems")
    private List<MenuItem> menuItems = null;

    @Expose
    @SerializedName("so")
    private String so;

    @Expose
    @SerializedName("pais")
    private String pais;

    @Expose
    @SerializedName("subscriptor")
    private Boolean subscriptor;

    @Expose
    @SerializedName("mostrarlogado")
    private String mostrarlogado;

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrlContent() {
        return urlContent;
    }

    public String getLogo() {
        return logo;
    }

    public List<MenuItem> getMenuItems() {
        return menuItems;
    }

    public String getSo() {
        return so;
    }

    public String getPais() {
        return pais;
    }

    public Boolean isSubscriptor() {
        return subscriptor;
    }

    public String getMostrarlogado() {
        return mostrarlogado;
    }
}
