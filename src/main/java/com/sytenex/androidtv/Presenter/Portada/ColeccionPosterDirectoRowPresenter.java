package com.sytenex.androidtv.Presenter.Portada;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.sytenex.androidtv.ApiObject.Estructura.Portada;
import com.sytenex.androidtv.R;

import org.joda.time.DateTime;

/**
 * Poster card of a "ColeccionPoster" row for a live item (PortadaColeccionItemDirecto): the card of
 * ColeccionSuperDirectoRowPresenter (a live half and a not-live half, one shown per bind) in the
 * poster layout.
 */
public class ColeccionPosterDirectoRowPresenter extends ColeccionSuperDirectoRowPresenter {

    private Context mContext;

    public ColeccionPosterDirectoRowPresenter(Context context, DateTime now, Portada portada) {
        super(context, now, portada);
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.coleccion_poster_directo_row_presenter, viewGroup, false));
    }
}
