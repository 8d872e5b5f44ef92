package com.sytenex.androidtv.Presenter.Portada;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Estructura.Portada;
import com.sytenex.androidtv.CustomObject.PortadaColeccionItem;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;

/**
 * Poster card of a "ColeccionPoster" row for a non-live item (PortadaColeccionItem): the vertical
 * image and logo, as ColeccionPosterDirectoRowPresenter shows them, and, when the row asks for
 * titles, the antetitulo and titulo under the poster.
 */
public class ColeccionPosterRowPresenter extends Presenter {

    private Context mContext;
    private Portada mPortada;
    /**
     * False hides the text block under the poster, so the card is the image alone.
     */
    private boolean mShowTitle;


    public ColeccionPosterRowPresenter(Context context, Portada portada, boolean showTitle) {
        mContext = context;
        mPortada = portada;
        mShowTitle = showTitle;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.coleccion_poster_row_presenter, viewGroup, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {

        ImageView image = viewHolder.view.findViewById(R.id.image);
        ImageView logo = viewHolder.view.findViewById(R.id.logo);
        TextView antetitle = viewHolder.view.findViewById(R.id.antetitle);
        TextView title = viewHolder.view.findViewById(R.id.title);
        View texts = viewHolder.view.findViewById(R.id.texts);

        // Any other object type leaves the reused view unchanged.
        if (o instanceof PortadaColeccionItem) {

            Item item = ((PortadaColeccionItem) o).getItem();

            // The vertical thumbnail first; if it fails, getThumb() for a thumbnailer with a
            // non-null thumb, getImagen() otherwise. Caches are bypassed and exceptions dropped.
            image.post(() -> {
                try {
                    RTVEPlayGlide.with(mContext)
                            .load(item.getThumbVertical())
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .error(RTVEPlayGlide.with(mContext)
                                    .load(item.isThumbnailer() && item.getThumb() != null ? item.getThumb() : item.getImagen())
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE))
                            .into(image);
                } catch (Exception e) {
                }
            });

            logo.post(() -> {
                try {
                    RTVEPlayGlide.with(mContext)
                            .load(item.getLogo())
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(logo);
                } catch (Exception e) {
                }
            });

            // A null or empty antetitulo hides the line; the text is still set so nothing from a
            // previous item stays in it.
            texts.setVisibility(mShowTitle ? View.VISIBLE : View.GONE);
            antetitle.setVisibility(item.getAntetitulo() != null && !item.getAntetitulo().isEmpty() ? View.VISIBLE : View.GONE);
            antetitle.setText(item.getAntetitulo());
            title.setText(item.getTitulo());

        }

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

}
