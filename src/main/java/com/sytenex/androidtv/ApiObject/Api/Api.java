package com.sytenex.androidtv.ApiObject.Api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for a content API answer: one page of items, plus the recommendation data when the
 * answer comes from the recommender. Both stay null when their keys are absent.
 */
public class Api {

    @Expose
    @SerializedName("page")
    private Page page;

    @Expose
    @SerializedName("recoData")
    private RecoData recoData;

    public Page getPage() {
        return page;
    }

    public RecoData getRecoData() {
        return recoData;
    }
}
