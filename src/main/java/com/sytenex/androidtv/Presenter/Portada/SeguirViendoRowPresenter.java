package com.sytenex.androidtv.Presenter.Portada;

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

/**
 * Continue-watching card of the front page: program name above the video title, the video image
 * and the watched progress. The sentinel Item with id "viewMore" at the end of the row shows the
 * see-more tile instead.
 */
public class SeguirViendoRowPresenter extends Presenter {

    private Context mContext;


    public SeguirViendoRowPresenter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.seguir_viendo_row_presenter, viewGroup, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {

        ImageView image = viewHolder.view.findViewById(R.id.image);
        TextView title = viewHolder.view.findViewById(R.id.title);
        TextView subtitle = viewHolder.view.findViewById(R.id.subtitle);
        ProgressBar progress = viewHolder.view.findViewById(R.id.progress);
        View viewMore = viewHolder.view.findViewById(R.id.view_more);

        if (o instanceof Item) {

            Item item = (Item) o;

            if (item.getId() != null && item.getId().equals("viewMore")) {

                viewMore.setVisibility(View.VISIBLE);

            } else {

                viewMore.setVisibility(View.GONE);

                title.setText(item.getProgramInfo() != null ? item.getProgramInfo().getTitle() : "");
                subtitle.setText(item.getTitle());

                // Posted so the resizer receives the measured size rather than zero.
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

                // Progress is in seconds and the duration in milliseconds: 600,000 ms and a
                // progress of 150 give 25. A missing media status leaves the bar at 0.
                try {
                    float duration = item.getDuration() / 1000;
                    progress.setProgress((int) (item.getMediaStatus().getProgress() / duration * 100));
                } catch (Exception e) {
                    progress.setProgress(0);
                }

            }

        }

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

}
