package com.sytenex.androidtv.Presenter.Portada;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Estructura.Portada;
import com.sytenex.androidtv.GlideRequest;
import com.sytenex.androidtv.R;

/**
 * Card of a "ColeccionSuper" row for a non-live item (PortadaColeccionItem): the vertical image,
 * logo, antetitulo and titulo, as the not-live half of ColeccionSuperDirectoRowPresenter shows
 * them, without the schedule bar.
 */
public class ColeccionSuperRowPresenter extends ColeccionItemRowPresenter {

    public ColeccionSuperRowPresenter(Context context, Portada portada) {
        super(context, R.layout.coleccion_super_row_presenter);
    }

    /** The vertical thumbnail first; if it fails, the thumbnail or main image. */
    @Override
    protected GlideRequest<Drawable> image(Item item) {
        return load(item.getThumbVertical()).error(load(thumbOrImage(item)));
    }
}
