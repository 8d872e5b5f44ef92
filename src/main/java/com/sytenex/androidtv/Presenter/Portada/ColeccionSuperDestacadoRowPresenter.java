package com.sytenex.androidtv.Presenter.Portada;

import android.content.Context;

import com.sytenex.androidtv.R;

/**
 * The single wide tile of a "ColeccionSuperDestacado" row for a non-live item
 * (PortadaColeccionItem): main image, logo, antetitulo and titulo, as the not-live half of
 * ColeccionSuperDestacadoDirectoRowPresenter shows them, without the schedule bar.
 */
public class ColeccionSuperDestacadoRowPresenter extends ColeccionItemRowPresenter {

    public ColeccionSuperDestacadoRowPresenter(Context context) {
        super(context, R.layout.coleccion_super_destacado_row_presenter);
    }
}
