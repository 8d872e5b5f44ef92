/*
 * Binds "most searched" items to poster cards. The image request is chosen by content type and
 * deferred until the view can report a size. A caption is shown only when the item has neither a
 * poster nor a vertical preview. Non-Item objects leave the card as it was.
 */
package com.sytenex.androidtv.Presenter.Busqueda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;
import com.sytenex.androidtv.Utils.ResizerUtils;

import java.util.Locale;

public class LoMasBuscadoRowPresenter extends Presenter {
    private Context mContext;

    public LoMasBuscadoRowPresenter(Context context) {
        this.mContext = context;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(this.mContext).inflate(R.layout.search_lomasbuscado_row_presenter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, Object o) {
        ImageView image = viewHolder.view.findViewById(R.id.image);
        TextView title = viewHolder.view.findViewById(R.id.text);

        if(o instanceof Item) {
            Item item = (Item) o;
            // Posting defers the load to a later UI-thread turn, so getWidth and getHeight, which
            // are 0 before layout, usually hold the measured size handed to ResizerUtils.
            image.post(() -> {
                try {
                    // Only the exact string "video" takes this branch. A null or any other content
                    // type falls through to the poster URL.
                    if (item.getContentType() != null && item.getContentType().equals("video")) {
                        // For videos the vertical image is tried first. If that request fails,
                        // Glide runs the error request for the plain video image, which also skips
                        // both caches.
                        RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.tvapp.example/v/%s/vertical", item.getId()),image.getWidth(),image.getHeight()))
                                .error(RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.tvapp.example/v/%s", item.getId()),image.getWidth(),image.getHeight())).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                    } else {
                        RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.tvapp.example/p/%s?imgProgApi=imgPoster", item.getId()),image.getWidth(),image.getHeight())).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                    }
                } catch (Exception ignored) {
                }
            });

            // Caption visibility is decided from imgPoster and previews, not from the content type
            // used for the image. So a video that has a poster still hides its caption.
            if (item.getImgPoster() != null && !item.getImgPoster().isEmpty()) {
                title.setVisibility(View.GONE);
            } else if (item.getPreviews() != null && item.getPreviews().getVertical() != null && !item.getPreviews().getVertical().isEmpty()) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                // Locale.ROOT makes the upper-casing independent of the device language. A null
                // title sets an empty caption, which clears text left from a previous bind.
                title.setText(item.getTitle() != null ? item.getTitle().toUpperCase(Locale.ROOT) : "");
            }
        }
    }

    @Override
    public void onUnbindViewHolder(@NonNull ViewHolder viewHolder) {

    }
}
