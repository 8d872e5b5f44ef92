/*
 * Binds program search results to cards. The image URL depends on whether the item is a video, and
 * the load waits for the view to be sized. The text caption appears only as a fallback when the
 * item has no poster and no vertical preview.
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

public class ProgramRowPresenter extends Presenter {
    private Context mContext;

    public ProgramRowPresenter(Context context) {
        this.mContext = context;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(this.mContext).inflate(R.layout.search_programa_row_presenter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, Object o) {
        ImageView image = viewHolder.view.findViewById(R.id.image);
        TextView title = viewHolder.view.findViewById(R.id.text);

        if(o instanceof Item) {
            Item item = (Item) o;
            // Reading the size inside the posted runnable avoids the zero width and height a view
            // reports before its first layout pass.
            image.post(() -> {
                try {
                    // The equals call is on a null-checked value, so a missing content type simply
                    // selects the poster path.
                    if (item.getContentType() != null && item.getContentType().equals("video")) {
                        // The chained error request means a failed vertical video image falls back
                        // to the plain video image. A second failure leaves the view without an
                        // image.
                        RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.tvapp.example/v/%s/vertical", item.getId()),image.getWidth(),image.getHeight()))
                                .error(RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.tvapp.example/v/%s", item.getId()),image.getWidth(),image.getHeight())).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                    } else {
                        // Non-video items get only the poster URL, with no fallback. Exceptions
                        // thrown while building either request are caught and dropped.
                        RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.tvapp.example/p/%s?imgProgApi=imgPoster", item.getId()),image.getWidth(),image.getHeight())).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                    }
                } catch (Exception ignored) {
                }
            });

            // The first non-empty source wins: poster, then vertical preview. Either one hides the
            // caption, and the caption is shown only when both are absent or empty.
            if (item.getImgPoster() != null && !item.getImgPoster().isEmpty()) {
                title.setVisibility(View.GONE);
            } else if (item.getPreviews() != null && item.getPreviews().getVertical() != null && !item.getPreviews().getVertical().isEmpty()) {
                title.setVisibility(View.GONE);
            } else {
                title.setVisibility(View.VISIBLE);
                // A null title gives an empty string, so a reused card never keeps an earlier
                // title. Root-locale upper-casing gives the same result on every device language.
                title.setText(item.getTitle() != null ? item.getTitle().toUpperCase(Locale.ROOT) : "");
            }
        }
    }

    @Override
    public void onUnbindViewHolder(@NonNull ViewHolder viewHolder) {

    }
}
