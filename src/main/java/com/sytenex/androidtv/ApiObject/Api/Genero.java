package com.sytenex.androidtv.ApiObject.Api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for a genre of an item: its id and its readable name.
 */
public class Genero implements Serializable {

    private static final long serialVersionUID = 7120949134185625106L;

    @Expose
    @SerializedName("generoId")
    private String generoId;

    @Expose
    @SerializedName("generoInf")
    private String generoInf;

    public String getGeneroId() {
        return generoId;
    }

    public String getGeneroInf() {
        return generoInf;
    }
}
