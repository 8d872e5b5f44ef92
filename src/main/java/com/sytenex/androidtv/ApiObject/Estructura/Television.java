package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model for the television part of the structure: the menu blocks, the embedded front page
 * rows (used when no front page URL is given) and the sections. Lists stay null when their keys
 * are absent.
 */
public class Television implements Serializable {

    private static final long serialVersionUID = 1405262418069921553L;

    @Expose
    @SerializedName("menuBloques")
    private List<MenuBloque> menuBloques = null;

    @Expose
    @SerializedName("portada")
    private List<Portada> portada = null;

    @Expose
    @SerializedName("secciones")
    private Secciones secciones;

    public List<MenuBloque> getMenuBloques() {
        return menuBloques;
    }

    public List<Portada> getPortada() {
        return portada;
    }

    public Secciones getSecciones() {
        return secciones;
    }
}
