/*
 * Read-only Gson model, also Serializable, with a title, text, button text, an "active" flag and
 * two image strings. A missing "active" key reads as false and missing String keys stay null.
 */
package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BannerPuntua implements Serializable {

    private static final long serialVersionUID = 8052560614069843089L;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("active")
    private boolean active;

    @Expose
    @SerializedName("imagemobile")
    private String imagemobile;

    @Expose
    @SerializedName("imagetablet")
    private String imagetablet;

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

    public String getImagemobile() {
        return imagemobile;
    }

    public String getImagetablet() {
        return imagetablet;
    }

    public String getText() {
        return text;
    }

    public String getTextButton() {
        return textButton;
    }
}
