package com.sytenex.androidtv.ApiObject.Api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model for a channel's now/next answer. emisiones is null when the key is absent.
 */
public class NowNext {

    @Expose
    @SerializedName("emisiones")
    private List<Emisiones> emisiones = null;

    public List<Emisiones> getEmisiones() {
        return emisiones;
    }
}
