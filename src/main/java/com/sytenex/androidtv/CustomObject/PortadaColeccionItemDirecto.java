package com.sytenex.androidtv.CustomObject;

import com.sytenex.androidtv.ApiObject.Api.Item;

/**
 * Wrapper for a live collection tile (contentType "directo"). Same shape as PortadaColeccionItem,
 * but a distinct class, because the row's ClassPresenterSelector picks the presenter by class.
 */
public class PortadaColeccionItemDirecto {

    private Item mItem;

    public PortadaColeccionItemDirecto(Item item) {
        mItem = item;
    }

    public Item getItem() {
        return mItem;
    }
}
