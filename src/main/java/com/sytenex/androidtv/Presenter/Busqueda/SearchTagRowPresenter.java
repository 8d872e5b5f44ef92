/*
 * Binds search-tag items to image-only cards. On bind it picks a video or poster URL from the
 * item's content type and loads it once the image view can report its size. Nothing else on the
 * card changes.
 */
package com.sytenex.androidtv.Presenter.Busqueda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;
import com.sytenex.androidtv.Utils.ResizerUtils;

public class SearchTagRowPresenter extends Presenter {
    private Context mContext;

    public SearchTagRowPresenter(Context context) {
        this.mContext = context;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(this.mContext).inflate(R.layout.search_tag_row_presenter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, Object o) {
        ImageView image = viewHolder.view.findViewById(R.id.image);
        if(o instanceof Item) {
            Item item = (Item) o;
            // The request is queued on the view rather than run at once, because the width and
            // height passed to ResizerUtils are 0 until layout has run.
            image.post(() -> {
                try {
                    // A null content type, or any value other than exactly "video", uses the
                    // poster branch below.
                    if (item.getContentType() != null && item.getContentType().equals("video")) {
                        // The vertical video image is requested first, and the plain video image
                        // is attached as Glide's error request. Both requests skip the memory and
                        // disk caches, so each bind fetches anew.
                        RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.tvapp.example/v/%s/vertical", item.getId()),image.getWidth(),image.getHeight()))
                                .error(RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.tvapp.example/v/%s", item.getId()),image.getWidth(),image.getHeight())).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                                .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                    } else {
                        // The poster request has no error fallback. If it fails, or an exception
                        // is swallowed by the catch, the view keeps whatever it showed before.
                        RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.tvapp.example/p/%s?imgProgApi=imgPoster", item.getId()),image.getWidth(),image.getHeight())).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                    }
                } catch (Exception ignored) {
                }
            });
        }
    }

    @Override
    public void onUnbindViewHolder(@NonNull ViewHolder viewHolder) {

    }
}
