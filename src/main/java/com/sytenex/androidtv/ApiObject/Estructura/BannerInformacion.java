/*
 * Read-only Gson model, also Serializable, with a title, text and button text plus two flags,
 * "active" and "enableAccess". When a key is absent, the boolean fields default to false and the
 * String fields stay null.
 */
package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BannerInformacion implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible field changes.
     */
    private static final long serialVersionUID = 4167065485724532087L;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("active")
    private boolean active;

    @Expose
    @SerializedName("enableAccess")
    private boolean enableAccess;

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("textButton")
    private String textButton;

    public String getTitle() {
        return title;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isEnableAccess() {
        return enableAccess;
    }

    public String getText() {
        return text;
    }

    public String getTextButton() {
        return textButton;
    }
}
