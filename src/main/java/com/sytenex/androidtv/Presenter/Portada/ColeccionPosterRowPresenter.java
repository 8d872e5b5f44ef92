package com.sytenex.androidtv.Presenter.Portada;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Estructura.Portada;
import com.sytenex.androidtv.CustomObject.PortadaColeccionItem;
import com.sytenex.androidtv.GlideRequest;
import com.sytenex.androidtv.R;

/**
 * Poster card of a "ColeccionPoster" row for a non-live item (PortadaColeccionItem): the vertical
 * image and logo, as ColeccionPosterDirectoRowPresenter shows them, and, when the row asks for
 * titles, the antetitulo and titulo under the poster.
 */
public class ColeccionPosterRowPresenter extends ColeccionItemRowPresenter {

    /**
     * False hides the text block under the poster, so the card is the image alone.
     */
    private boolean mShowTitle;

    public ColeccionPosterRowPresenter(Context context, Portada portada, boolean showTitle) {
        super(context, R.layout.coleccion_poster_row_presenter);
        mShowTitle = showTitle;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        super.onBindViewHolder(viewHolder, o);
        if (o instanceof PortadaColeccionItem) {
            viewHolder.view.findViewById(R.id.texts).setVisibility(mShowTitle ? View.VISIBLE : View.GONE);
        }
    }

    /** The vertical thumbnail first; if it fails, the thumbnail or main image. */
    @Override
    protected GlideRequest<Drawable> image(Item item) {
        return load(item.getThumbVertical()).error(load(thumbOrImage(item)));
    }
}
