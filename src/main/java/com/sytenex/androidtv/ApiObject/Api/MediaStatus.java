package com.sytenex.androidtv.ApiObject.Api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for the user's viewing state of a video. progress is the position reached, in
 * seconds; 0 when the key is absent.
 */
public class MediaStatus implements Serializable {

    private static final long serialVersionUID = -1540812447331208410L;

    @Expose
    @SerializedName("progress")
    private float progress;

    public float getProgress() {
        return progress;
    }
}
