/*
 * Carries the per-tracker analytics switches parsed from the structure's stats object, one boolean
 * per service, with getters only, so the values are fixed once Gson has filled them.
 */
package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for the analytics switches of the structure. A missing key reads as false (off).
 */
public class EstructuraStats implements Serializable {

    /**
     * Fixed serial version, so serialized instances keep matching this class while its fields stay
     * compatible.
     */
    private static final long serialVersionUID = -2349004811263579935L;

    @Expose
    @SerializedName("adobe")
    private boolean adobe;

    @Expose
    @SerializedName("comscore")
    private boolean comscore;

    @Expose
    @SerializedName("conviva")
    private boolean conviva;

    @Expose
    @SerializedName("userTracker")
    private boolean userTracker;

    public boolean getAdobe() {
        return adobe;
    }

    public boolean getComscore() {
        return comscore;
    }

    public boolean getConviva() {
        return conviva;
    }

    public boolean getUserTracker() {
        return userTracker;
    }
}
