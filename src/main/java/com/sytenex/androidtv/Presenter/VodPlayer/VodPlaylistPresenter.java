/*
 * Renders the episodes of a VOD playlist, with the title, an HTML-stripped description and a
 * thumbnail. It marks which entry is the video currently selected in the player. The selected Item
 * is fixed when the presenter is constructed. Each bind compares the bound Item with it to swap
 * the play icon for the "current" corner marker. Thumbnails are loaded after layout, sized to the
 * ImageView, and with Glide caching disabled.
 */
package com.sytenex.androidtv.Presenter.VodPlayer;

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
import com.sytenex.androidtv.Utils.ResizerUtils;
import com.sytenex.androidtv.Utils.TextUtils;

public class VodPlaylistPresenter extends Presenter {
    private Context mContext = null;
    /**
     * The entry treated as currently playing. When it is null, the play icon and the corner marker
     * are not touched at all.
     */
    private Item mSelectedVideo = null;

    public VodPlaylistPresenter(Context context, Item selectedVideo) {
        mContext = context;
        mSelectedVideo = selectedVideo;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View cardView = LayoutInflater.from(mContext)
                .inflate(R.layout.vod_playlist_presenter, parent, false);

        return new ViewHolder(cardView);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (item instanceof Item) {
            Item video = (Item) item;

            final TextView title = viewHolder.view.findViewById(R.id.title);
            final TextView subtitle = viewHolder.view.findViewById(R.id.subtitle);
            final ImageView image = viewHolder.view.findViewById(R.id.image);
            final ImageView play = viewHolder.view.findViewById(R.id.play);
            final View actualCorner = viewHolder.view.findViewById(R.id.actual_corner);

            title.setText(video.getTitle());
            // A null description becomes an empty string rather than being passed to stripHtml.
            subtitle.setText((video.getDescription() != null) ? TextUtils.stripHtml(video.getDescription()) : "");
            // Deferred until layout so the resizer gets the real image size. Failures leave the
            // previous image in place.
            image.post(() -> {
                try {
                    String imgurl = String.format("https://img.tvplay.example/v/%s", video.getId());
                    imgurl = ResizerUtils.getUrlResizer(imgurl, image.getWidth(), image.getHeight());

                    RTVEPlayGlide.with(mContext)
                            .load(imgurl)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(image);
                } catch (Exception ignored) {
                }
            });

            // With no selected video, both views keep their visibility from the layout or from the
            // previous bind of the recycled card.
            if (mSelectedVideo != null) {
                // The match uses Item.equals. The selected entry hides the play icon and shows the
                // corner marker, and every other entry shows the reverse.
                play.setVisibility(video.equals(mSelectedVideo) ? View.GONE : View.VISIBLE);
                actualCorner.setVisibility(video.equals(mSelectedVideo) ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
