package com.sytenex.androidtv.Presenter.LivePlayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;

/**
 * Channel row of the live player: one card per live channel of the playlist (image, logo and the
 * title on air). The channel passed at construction, the one playing, is marked as the current
 * one.
 */
public class LivePlaylistPresenter extends Presenter {
    private Context mContext = null;
    /**
     * May be null. In that case the play icon and current-channel corner keep their inflated or
     * previously bound visibility.
     */
    private Item mSelectedLive = null;

    public LivePlaylistPresenter(Context context, Item selectedLive) {
        mContext = context;
        mSelectedLive = selectedLive;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View cardView = LayoutInflater.from(mContext)
                .inflate(R.layout.live_playlist_presenter, parent, false);

        return new ViewHolder(cardView);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (item instanceof Item) {
            Item live = (Item) item;

            final TextView title = viewHolder.view.findViewById(R.id.title);
            final TextView subtitle = viewHolder.view.findViewById(R.id.subtitle);
            final ImageView image = viewHolder.view.findViewById(R.id.image);
            final ImageView logo = viewHolder.view.findViewById(R.id.logo);
            final ImageView play = viewHolder.view.findViewById(R.id.play);
            final View actualCorner = viewHolder.view.findViewById(R.id.actual_corner);

            // antetitulo over titulo, as on the live cards; a null antetitulo gives an empty line.
            title.setText(live.getAntetitulo() != null ? live.getAntetitulo() : "");
            subtitle.setText(live.getTitulo());

            // The thumbnail for a thumbnailer with a non-null thumb, the main image otherwise, as
            // on the live cards. Posted so the load runs after layout.
            image.post(() -> {
                try {
                    RTVEPlayGlide.with(mContext)
                            .load(live.isThumbnailer() && live.getThumb() != null ? live.getThumb() : live.getImagen())
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(image);
                } catch (Exception ignored) {
                }
            });

            logo.post(() -> {
                try {
                    RTVEPlayGlide.with(mContext)
                            .load(live.getLogo())
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(logo);
                } catch (Exception ignored) {
                }
            });

            if (mSelectedLive != null) {
                // Channels are matched by idAsset, the id the player streams. The current channel
                // hides the play icon and shows the corner; every other one does the opposite.
                boolean isCurrent = live.getIdAsset() != null && live.getIdAsset().equals(mSelectedLive.getIdAsset());
                play.setVisibility(isCurrent ? View.GONE : View.VISIBLE);
                actualCorner.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
