/*
 * Read-only Gson model, also Serializable, for one record with five String values that Gson maps
 * from the JSON keys "_id", "dataset", "queryItem", "queryCriteria" and "querySize". There are no
 * setters, so values come only from deserialization.
 */
package com.sytenex.androidtv.ApiObject.Api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RecoData  implements Serializable {

    private static final long serialVersionUID = 4905633904294953266L;

    @Expose
    @SerializedName("_id")
    private String id;

    @Expose
    @SerializedName("dataset")
    private String dataset;

    @Expose
    @SerializedName("queryItem")
    private String queryItem;

    @Expose
    @SerializedName("queryCriteria")
    private String queryCriteria;

    @Expose
    @SerializedName("querySize")
    private String querySize;


    public String getId() {
        return id;
    }

    public String getDataset() {
        return dataset;
    }

    public String getQueryItem() {
        return queryItem;
    }

    public String getQueryCriteria() {
        return queryCriteria;
    }

    public String getQuerySize() {
        return querySize;
    }
}
