package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the locale answer: the country code the server sees the device in (e.g. "ES").
 */
public class Locale {

    @Expose
    @SerializedName("locale")
    private String locale;

    public String getLocale() {
        return locale;
    }
}
