/*
 * Binds items to tag-category cards in search. The image is chosen by content type and loaded
 * after the view has a size. An upper-cased title caption appears only when neither a poster nor a
 * vertical preview is present. Objects other than an Item are not bound.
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

public class TagCategoryPresenter extends Presenter {
    private Context mContext;

    public TagCategoryPresenter(Context context) {
        this.mContext = context;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(this.mContext).inflate(R.layout.search_tag_category_row_presenter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, Object o) {
        ImageView image = viewHolder.view.findViewById(R.id.image);
        TextView title = viewHolder.view.findViewById(R.id.text);

        if(o instanceof Item) {
            Item item = (Item) o;
            // Deferring through post lets the measured width and height, rather than pre-layout
            // zeros, reach ResizerUtils.
            image.post(() -> {
                try {
                    // Content types are matched exactly. "video" selects the video URLs, while
                    // null or any other value selects the poster URL.
                    if (item.getContentType() != null && item.getContentType().equals("video")) {
                        // If the vertical video image fails, Glide starts the error request for
                        // the plain video image. Neither request uses a cache.
                        RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.tvapp.example/v/%s/vertical", item.getId()),image.getWidth(),image.getHeight()))
                                .error(RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.tvapp.example/v/%s", item.getId()),image.getWidth(),image.getHeight())).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                    } else {
                        RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.tvapp.example/p/%s?imgProgApi=imgPoster", item.getId()),image.getWidth(),image.getHeight())).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                    }
                } catch (Exception ignored) {
                }
            });

            // The caption rule uses different fields than the image choice. For example, a video
            // item with a non-empty imgPoster still hides its caption.
            if (item.getImgPoster() != null && !item.getImgPoster().isEmpty()) {
                title.setVisibility(View.GONE);
            } else if (item.getPreviews() != null && item.getPreviews().getVertical() != null && !item.getPreviews().getVertical().isEmpty()) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                // The caption is set to an empty string when the title is null, which replaces
                // text from the card's earlier use. Locale.ROOT keeps the casing the same on every
                // device.
                title.setText(item.getTitle() != null ? item.getTitle().toUpperCase(Locale.ROOT) : "");
            }
        }
    }

    @Override
    public void onUnbindViewHolder(@NonNull ViewHolder viewHolder) {

    }
}
