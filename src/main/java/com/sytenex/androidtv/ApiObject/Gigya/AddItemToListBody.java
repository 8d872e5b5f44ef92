package com.sytenex.androidtv.ApiObject.Gigya;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of addToList: the list id and the item to add.
 */
public class AddItemToListBody {

    @Expose
    @SerializedName("idList")
    private String idList;

    @Expose
    @SerializedName("item")
    private AddItemToListItemBody item;

    public void setIdList(String idList) {
        this.idList = idList;
    }

    public void setItem(AddItemToListItemBody item) {
        this.item = item;
    }
}
