/*
 * Binds a video card for an Item. The programme title and the video title go into two text views,
 * and the video image, looked up by the item's id, is loaded at the ImageView's laid-out size with
 * Glide caching turned off.
 */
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
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;
import com.sytenex.androidtv.Utils.ResizerUtils;

public class VideosRowPresenter extends Presenter {

    private Context mContext;


    public VideosRowPresenter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.video_row_presenter, viewGroup, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {

        ImageView image = viewHolder.view.findViewById(R.id.image);
        TextView title = viewHolder.view.findViewById(R.id.title);
        TextView subtitle = viewHolder.view.findViewById(R.id.subtitle);

        if (o instanceof Item) {

            Item item = (Item) o;

            // Missing programme info gives an empty title rather than null, so the text view is
            // cleared on recycled cards.
            title.setText(item.getProgramInfo() != null ? item.getProgramInfo().getTitle() : "");
            subtitle.setText(item.getTitle());

            // Posting waits for layout so the resizer receives the real view dimensions.
            image.post(() -> {
                try {

                    RTVEPlayGlide.with(mContext)
                            .load(ResizerUtils.getUrlResizer(String.format("https://img.rtve.es/v/%s", item.getId()), image.getWidth(), image.getHeight()))
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(image);
                } catch (Exception e) {
                }
            });

        }

    }

    /**
     * No cleanup on unbind; the next bind of an Item overwrites both texts and starts a new image
     * load.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

}
