package com.sytenex.androidtv.Presenter.Portada;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.sytenex.androidtv.R;

import org.joda.time.DateTime;

/**
 * The single wide tile of a "ColeccionSuperDestacado" row for a live item
 * (PortadaColeccionItemDirecto): the card of ColeccionDestacadoDirectoRowPresenter (a live half with
 * progress or a scheduled half with day and time, never both) in the wide layout. Its callers give
 * no portada, which the featured card does not read.
 */
public class ColeccionSuperDestacadoDirectoRowPresenter extends ColeccionDestacadoDirectoRowPresenter {

    private Context mContext;

    public ColeccionSuperDestacadoDirectoRowPresenter(Context context, DateTime now) {
        super(context, now, null);
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.coleccion_super_destacado_directo_row_presenter, parent, false));
    }
}
