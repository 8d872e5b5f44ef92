package com.sytenex.androidtv.ApiObject.Estructura;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model for one block of the top menu; its entries are shown in order, block after block.
 */
public class MenuBloque implements Serializable {

    private static final long serialVersionUID = 3390741624808155245L;

    @Expose
    @SerializedName("menuItems")
    private List<MenuItem> menuItems = null;

    public List<MenuItem> getMenuItems() {
        return menuItems;
    }
}
