package com.sytenex.androidtv.ApiObject.Gigya;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of setHistoric: the video watched, how far (progress) out of how long (duration),
 * its tipology, whether it is paid content, and the device's session id.
 */
public class SetHistoricBody {

    @Expose
    @SerializedName("cmsId")
    private String cmsId;

    @Expose
    @SerializedName("duration")
    private long duration;

    @Expose
    @SerializedName("progress")
    private long progress;

    @Expose
    @SerializedName("tipology")
    private String tipology;

    @Expose
    @SerializedName("paidContent")
    private boolean paidContent;

    @Expose
    @SerializedName("sessionId")
    private String sessionId;

    public void setCmsId(String cmsId) {
        this.cmsId = cmsId;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public void setTipology(String tipology) {
        this.tipology = tipology;
    }

    public void setPaidContent(boolean paidContent) {
        this.paidContent = paidContent;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
