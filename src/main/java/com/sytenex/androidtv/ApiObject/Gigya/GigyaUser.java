package com.sytenex.androidtv.ApiObject.Gigya;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for the logged-in user's info, cached in Storo after login. UID comes Base64
 * encoded. activeSubscription reads false when the key is absent.
 */
public class GigyaUser implements Serializable {

    private static final long serialVersionUID = -5036424371806317560L;

    @Expose
    @SerializedName("UID")
    private String UID;

    @Expose
    @SerializedName("nickname")
    private String nickname;

    @Expose
    @SerializedName("photoUrl")
    private String photoUrl;

    @Expose
    @SerializedName("activeSubscription")
    private boolean activeSubscription;

    public String getUID() {
        return UID;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public boolean isActiveSubscription() {
        return activeSubscription;
    }
}
