package com.sytenex.androidtv.CustomObject;

import com.sytenex.androidtv.ApiObject.Api.Item;

/**
 * Wrapper for a non-live collection tile. It exists so that a ClassPresenterSelector can send
 * non-live tiles to the Coleccion*RowPresenter and live ones (PortadaColeccionItemDirecto) to the
 * Coleccion*DirectoRowPresenter of the same row.
 */
public class PortadaColeccionItem {

    private Item mItem;

    public PortadaColeccionItem(Item item) {
        mItem = item;
    }

    public Item getItem() {
        return mItem;
    }
}
