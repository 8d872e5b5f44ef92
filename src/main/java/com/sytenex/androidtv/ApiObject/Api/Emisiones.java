package com.sytenex.androidtv.ApiObject.Api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for one emission block of a now/next answer: its programmes come as a page of
 * items, the one on air first.
 */
public class Emisiones implements Serializable {

    private static final long serialVersionUID = -3311450762380518722L;

    @Expose
    @SerializedName("programas")
    private Page programas;

    public Page getProgramas() {
        return programas;
    }
}
