package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for the event logo window: start and end as "yyyy-MM-dd'T'HH:mm:ss", without offset.
 */
public class BannerJJOO implements Serializable {

    private static final long serialVersionUID = 8917522670834192284L;

    @Expose
    @SerializedName("fechaInicio")
    private String fechaInicio;

    @Expose
    @SerializedName("fechaFin")
    private String fechaFin;

    public String getFechaInicio() {
        return fechaInicio;
    }

    public String getFechaFin() {
        return fechaFin;
    }
}
