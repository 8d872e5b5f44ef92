package com.sytenex.androidtv.ApiObject.Drm;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the DRM token answer of a video. widevineURL is the licence URL for the asset;
 * null when the key is absent.
 */
public class DrmResponse {

    @Expose
    @SerializedName("widevineURL")
    private String widevineURL;

    public String getWidevineURL() {
        return widevineURL;
    }
}
