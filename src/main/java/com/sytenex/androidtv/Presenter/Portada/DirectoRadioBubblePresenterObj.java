package com.sytenex.androidtv.Presenter.Portada;

import com.sytenex.androidtv.ApiObject.Api.Item;

/**
 * One radio bubble: the channel (what a click plays) and the programme on air now, the first
 * programme of the channel's first now-next emission.
 */
public class DirectoRadioBubblePresenterObj {

    private Item mItem;
    private Item mPrograma;

    public DirectoRadioBubblePresenterObj(Item item, Item programa) {
        mItem = item;
        mPrograma = programa;
    }

    /**
     * The channel, passed to the live audio player on click.
     */
    public Item getItem() {
        return mItem;
    }

    public Item getPrograma() {
        return mPrograma;
    }
}
