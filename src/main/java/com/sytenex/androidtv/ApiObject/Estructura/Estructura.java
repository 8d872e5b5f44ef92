package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for the app's structure file: the television section (menu, front page, sections,
 * channels), the banners, the analytics switches and the player flags. A missing flag reads as
 * false, a missing vw as 0, and a missing object as null.
 */
public class Estructura implements Serializable {

    private static final long serialVersionUID = -1823605931766441178L;

    @Expose
    @SerializedName("television")
    private Television television;

    @Expose
    @SerializedName("stats")
    private EstructuraStats stats;

    @Expose
    @SerializedName("bannerInformacion")
    private BannerInformacion bannerInformacion;

    @Expose
    @SerializedName("bannerPuntua")
    private BannerPuntua bannerPuntua;

    @Expose
    @SerializedName("bannerJJOO")
    private BannerJJOO bannerJJOO;

    @Expose
    @SerializedName("apiAux")
    private boolean apiAux;

    @Expose
    @SerializedName("adsLive")
    private boolean adsLive;

    @Expose
    @SerializedName("adstv")
    private boolean adstv;

    @Expose
    @SerializedName("dashOn")
    private boolean dashOn;

    @Expose
    @SerializedName("digitaLIVE")
    private boolean digitaLIVE;

    @Expose
    @SerializedName("subsaux")
    private boolean subsaux;

    /**
     * Highest Widevine major version that gets the TV variant of the VOD manifest.
     */
    @Expose
    @SerializedName("vw")
    private int vw;

    public Television getTelevision() {
        return television;
    }

    public EstructuraStats getStats() {
        return stats;
    }

    public BannerInformacion getBannerInformacion() {
        return bannerInformacion;
    }

    public BannerPuntua getBannerPuntua() {
        return bannerPuntua;
    }

    public BannerJJOO getBannerJJOO() {
        return bannerJJOO;
    }

    public boolean isApiAux() {
        return apiAux;
    }

    public boolean isAdsLive() {
        return adsLive;
    }

    public boolean isAdstv() {
        return adstv;
    }

    public boolean isDashOn() {
        return dashOn;
    }

    public boolean isDigitaLIVE() {
        return digitaLIVE;
    }

    public boolean isSubsaux() {
        return subsaux;
    }

    public int getVw() {
        return vw;
    }
}
