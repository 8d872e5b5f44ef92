package com.sytenex.androidtv.ApiObject.Gigya;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of delFromList: the list id, the item's id and its tipology (e.g. "VIDEO").
 */
public class DeleteFromListBody {

    @Expose
    @SerializedName("idList")
    private String idList;

    @Expose
    @SerializedName("cmsId")
    private String cmsId;

    @Expose
    @SerializedName("tipology")
    private String tipology;

    public void setIdList(String idList) {
        this.idList = idList;
    }

    public void setCmsId(String cmsId) {
        this.cmsId = cmsId;
    }

    public void setTipology(String tipology) {
        this.tipology = tipology;
    }
}
