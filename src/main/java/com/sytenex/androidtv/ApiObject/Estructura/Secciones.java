package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model for the structure's sections: the front page URL, the search URLs, the live channels
 * and the ids of the programmes whose videos carry ads ("*" for all).
 */
public class Secciones implements Serializable {

    private static final long serialVersionUID = -8313826101925413302L;

    @Expose
    @SerializedName("portada")
    private SeccionPortada portada;

    @Expose
    @SerializedName("buscador")
    private Buscador buscador;

    @Expose
    @SerializedName("directos")
    private Directos directos;

    @Expose
    @SerializedName("adsEnabled")
    private List<String> adsEnabled = null;

    public SeccionPortada getPortada() {
        return portada;
    }

    public Buscador getBuscador() {
        return buscador;
    }

    public Directos getDirectos() {
        return directos;
    }

    public List<String> getAdsEnabled() {
        return adsEnabled;
    }
}
