package com.sytenex.androidtv.Presenter.Portada;

import android.content.Context;

import com.sytenex.androidtv.ApiObject.Estructura.Portada;
import com.sytenex.androidtv.R;

/**
 * Card of a "ColeccionDestacado" row for a non-live item (PortadaColeccionItem): the main image,
 * logo, antetitulo and titulo, as the not-live half of ColeccionDestacadoDirectoRowPresenter shows
 * them, without the schedule bar.
 */
public class ColeccionDestacadoRowPresenter extends ColeccionItemRowPresenter {

    public ColeccionDestacadoRowPresenter(Context context, Portada portada) {
        super(context, R.layout.coleccion_destacado_row_presenter);
    }
}
