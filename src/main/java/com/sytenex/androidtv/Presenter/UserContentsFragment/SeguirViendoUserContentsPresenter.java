/*
 * Binds "continue watching" Items in the user-contents screen. The sentinel id "viewMore" turns
 * the card into a view-more tile, and any other item fills the program title, the episode title, a
 * thumbnail and a watched-percentage bar. The image load is posted so that it uses the laid-out
 * ImageView size. The progress computation falls back to an empty bar on any exception.
 */
package com.sytenex.androidtv.Presenter.UserContentsFragment;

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

public class SeguirViendoUserContentsPresenter extends Presenter {
    private Context mContext;

    public SeguirViendoUserContentsPresenter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View cardView = LayoutInflater.from(mContext)
                .inflate(R.layout.seguir_viendo_user_contents_presenter, parent, false);

        return new ViewHolder(cardView);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Object item) {
        final ImageView imageView = viewHolder.view.findViewById(R.id.image);
        final TextView title = viewHolder.view.findViewById(R.id.title);
        final TextView subtitle = viewHolder.view.findViewById(R.id.subtitle);
        final ProgressBar progressBar = viewHolder.view.findViewById(R.id.progress);
        // This is the only view whose visibility changes per item. In the viewMore branch, the
        // title, subtitle, image and progress keep whatever the recycled view last showed.
        View viewMore = viewHolder.view.findViewById(R.id.view_more);

        if (item instanceof Item) {
            Item video = (Item) item;

            // The id is checked for null before equals. A null id is treated as a normal video.
            if (video.getId() != null && video.getId().equals("viewMore")) {
                viewMore.setVisibility(View.VISIBLE);
            } else {
                viewMore.setVisibility(View.GONE);

                //- title - programInfo.title
                //- description (debajo en una línea más) - <title>

                title.setText(video.getProgramInfo() != null ? video.getProgramInfo().getTitle() : "");
                subtitle.setText(video.getTitle());

                // Runs after layout so that the resizer receives nonzero dimensions. The image is
                // fetched with both Glide caches disabled, and errors are ignored.
                imageView.post(() -> {
                    try {
                        String imgurl = String.format("https://img.tvplay.example/v/%s", video.getId());
                        imgurl = ResizerUtils.getUrlResizer(imgurl, imageView.getWidth(), imageView.getHeight());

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
                    // Duration in ms divided by 1000 gives seconds, and progress is divided as
                    // seconds: 600,000 ms and a progress of 150 give 25. A null media status or
                    // any other exception empties the bar.
                    duration = video.getMediaStatus().getProgress() / duration * 100;
                    // Truncating the float drops any fraction, for example 25.9 becomes 25.
                    progressBar.setProgress((int) duration);
                } catch (Exception ignored) {
                    // Clears the bar on any failure, so a recycled card does not show the previous
                    // video's progress.
                    progressBar.setProgress(0);
                }
            }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
