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
import com.sytenex.androidtv.CustomObject.PortadaColeccionItem;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;

/**
 * Landscape card of a "ColeccionApaisado" row for a non-live item (PortadaColeccionItem): image,
 * logo, antetitulo and titulo, as the not-live half of ColeccionApaisadoDirectoRowPresenter shows
 * them, without the schedule bar.
 */
public class ColeccionApaisadoRowPresenter extends Presenter {

    private Context mContext;


    public ColeccionApaisadoRowPresenter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.coleccion_apaisado_row_presenter, viewGroup, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {

        ImageView image = viewHolder.view.findViewById(R.id.image);
        ImageView logo = viewHolder.view.findViewById(R.id.logo);
        TextView antetitle = viewHolder.view.findViewById(R.id.antetitle);
        TextView title = viewHolder.view.findViewById(R.id.title);

        // Any other object type leaves the reused view unchanged.
        if (o instanceof PortadaColeccionItem) {

            Item item = ((PortadaColeccionItem) o).getItem();

            // The thumbnail for a thumbnailer with a non-null thumb, the main image otherwise, as
            // in ColeccionApaisadoDirectoRowPresenter. Caches are bypassed and exceptions dropped.
            image.post(() -> {
                try {
                    RTVEPlayGlide.with(mContext)
                            .load(item.isThumbnailer() && item.getThumb() != null ? item.getThumb() : item.getImagen())
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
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
            antetitle.setVisibility(item.getAntetitulo() != null && !item.getAntetitulo().isEmpty() ? View.VISIBLE : View.GONE);
            antetitle.setText(item.getAntetitulo());
            title.setText(item.getTitulo());

        }

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

}
