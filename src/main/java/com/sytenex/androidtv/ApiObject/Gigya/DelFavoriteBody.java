/*
 * Same shape as the add-favourite body: Gson writes the single key idProgram, and the class offers
 * only a setter.
 */
package com.sytenex.androidtv.ApiObject.Gigya;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of delFavorites: the programme id.
 */
public class DelFavoriteBody {

    @Expose
    @SerializedName("idProgram")
    private String idProgram;

    public void setIdProgram(String idProgram) {
        this.idProgram = idProgram;
    }
}
