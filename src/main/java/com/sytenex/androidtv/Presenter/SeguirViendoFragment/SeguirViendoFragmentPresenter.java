/*
 * Binds each "continue watching" Item into a card that shows the program title, the episode title,
 * a thumbnail and a watched-percentage bar. Leanback calls onCreateViewHolder once per recycled
 * card, and onBindViewHolder each time an Item is shown in it. The image request is posted to the
 * ImageView so that it runs once the view has a size. The bar's value comes from the item's
 * duration and its media-status progress.
 */
package com.sytenex.androidtv.Presenter.SeguirViendoFragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;
import com.sytenex.androidtv.Utils.ResizerUtils;

public class SeguirViendoFragmentPresenter extends Presenter {
    /**
     * Used both to inflate the card layout and as the Glide context, so it must outlive the row
     * that uses this presenter.
     */
    private Context mContext = null;

    public SeguirViendoFragmentPresenter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View cardView = LayoutInflater.from(mContext).inflate(R.layout.seguir_viendo_fragment_presenter, parent, false);

        return new ViewHolder(cardView);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Views are looked up again on every bind rather than cached in the ViewHolder. Objects
        // that are not Items leave these recycled views exactly as the last bind left them.
        final ImageView imageView = viewHolder.view.findViewById(R.id.image);
        final TextView textTitle = viewHolder.view.findViewById(R.id.title);
        final TextView textSubtitle = viewHolder.view.findViewById(R.id.subtitle);
        final ProgressBar progressBar = viewHolder.view.findViewById(R.id.progress);

        if (item instanceof Item) {
            Item video = (Item) item;

            //- title - programInfo.title
            //- description (debajo en una línea más) - <title>

            textTitle.setText(video.getProgramInfo() != null ? video.getProgramInfo().getTitle() : "");
            textSubtitle.setText(video.getTitle());

            // Posting defers the load until after layout, because getWidth and getHeight return 0
            // on a view that has not been measured yet. The resizer needs the real size.
            imageView.post(() -> {
                try {
                    String imgurl = String.format("https://img.tvplay.example/v/%s", video.getId());
                    imgurl = ResizerUtils.getUrlResizer(imgurl, imageView.getWidth(), imageView.getHeight());

                    // Both the memory cache and the disk cache are bypassed, so every bind fetches
                    // the image again at the current view size. Any failure in building or loading
                    // the image is swallowed, and the previous image stays in place.
                    RTVEPlayGlide.with(mContext)
                            .load(imgurl)
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(imageView);
                } catch (Exception ignored) {
                }
            });

            // Watched percentage; the duration comes in milliseconds
            try {
                // Duration
                float duration = video.getDuration() / 1000;
                // Treats progress as seconds: 1,800,000 ms gives 1800 s, and a progress of 900
                // gives 50. Any failure, such as a null media status, empties the bar.
                duration = video.getMediaStatus().getProgress() / duration * 100;
                // The cast truncates toward zero, so 66.9 is drawn as 66.
                progressBar.setProgress((int) duration);
            } catch (Exception ignored) {
                // Resetting to 0 matters because this view is recycled: without it, a card would
                // keep the previous item's percentage.
                progressBar.setProgress(0);
            }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }

}
