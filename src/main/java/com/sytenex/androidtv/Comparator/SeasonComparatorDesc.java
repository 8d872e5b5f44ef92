package com.sytenex.androidtv.Comparator;

import com.sytenex.androidtv.ApiObject.Api.Item;

import java.util.Comparator;

/**
 * Orders seasons by their "orden" number, highest first ("orden,DESC").
 */
public class SeasonComparatorDesc implements Comparator<Item> {

    @Override
    public int compare(Item season1, Item season2) {
        return Integer.compare(season2.getOrden(), season1.getOrden());
    }
}
