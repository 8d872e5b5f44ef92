package com.sytenex.androidtv.ApiObject.Api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for the programme a video belongs to: its title and its channel's permalink.
 */
public class ProgramInfo implements Serializable {

    private static final long serialVersionUID = -2817403380940427961L;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("channelPermalink")
    private String channelPermalink;

    public String getTitle() {
        return title;
    }

    public String getChannelPermalink() {
        return channelPermalink;
    }
}
