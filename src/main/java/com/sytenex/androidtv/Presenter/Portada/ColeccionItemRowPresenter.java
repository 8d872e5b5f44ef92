package com.sytenex.androidtv.Presenter.Portada;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.CustomObject.PortadaColeccionItem;
import com.sytenex.androidtv.GlideRequest;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;

/**
 * Card of a collection row for a non-live item (PortadaColeccionItem): image, logo, antetitulo and
 * titulo in the row's layout, as the not-live half of the row's live presenter shows them, without
 * the schedule bar. Each row's presenter gives its layout and, where it is not the main image, its
 * picture.
 */
abstract class ColeccionItemRowPresenter extends Presenter {

    private Context mContext;
    private int mLayout;

    ColeccionItemRowPresenter(Context context, int layout) {
        mContext = context;
        mLayout = layout;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {

        View view = LayoutInflater.from(mContext).inflate(mLayout, viewGroup, false);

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

            // Exceptions are dropped.
            image.post(() -> {
                try {
                    image(item).into(image);
                } catch (Exception e) {
                }
            });

            logo.post(() -> {
                try {
                    load(item.getLogo()).into(logo);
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

    /** The card's picture: the main image. */
    protected GlideRequest<Drawable> image(Item item) {
        return load(item.getImagen());
    }

    /** The thumbnail for a thumbnailer with a non-null thumb, the main image otherwise. */
    protected static String thumbOrImage(Item item) {
        return item.isThumbnailer() && item.getThumb() != null ? item.getThumb() : item.getImagen();
    }

    /** A request for url that bypasses the caches. */
    protected GlideRequest<Drawable> load(String url) {
        return RTVEPlayGlide.with(mContext)
                .load(url)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

}
