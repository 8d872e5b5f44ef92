package com.sytenex.androidtv.Comparator;

import com.sytenex.androidtv.ApiObject.Api.Item;

import java.util.Comparator;

/**
 * Orders seasons by their "orden" number, lowest first ("orden,ASC").
 */
public class SeasonComparatorAsc implements Comparator<Item> {

    @Override
    public int compare(Item season1, Item season2) {
        return Integer.compare(season1.getOrden(), season2.getOrden());
    }
}
