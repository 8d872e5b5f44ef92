package com.sytenex.androidtv.ApiObject.Gigya;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a TV login token; token stays null while the pairing is not confirmed.
 */
public class TvToken {

    @Expose
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }
}
