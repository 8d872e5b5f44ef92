package com.sytenex.androidtv.Presenter.Portada;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.GlideRequest;
import com.sytenex.androidtv.R;

/**
 * Landscape card of a "ColeccionApaisado" row for a non-live item (PortadaColeccionItem): image,
 * logo, antetitulo and titulo, as the not-live half of ColeccionApaisadoDirectoRowPresenter shows
 * them, without the schedule bar.
 */
public class ColeccionApaisadoRowPresenter extends ColeccionItemRowPresenter {

    public ColeccionApaisadoRowPresenter(Context context) {
        super(context, R.layout.coleccion_apaisado_row_presenter);
    }

    /** As in ColeccionApaisadoDirectoRowPresenter. */
    @Override
    protected GlideRequest<Drawable> image(Item item) {
        return load(thumbOrImage(item));
    }
}
