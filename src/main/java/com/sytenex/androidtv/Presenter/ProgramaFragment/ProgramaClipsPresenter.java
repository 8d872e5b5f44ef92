package com.sytenex.androidtv.Presenter.ProgramaFragment;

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
import com.sytenex.androidtv.Utils.VideoDurationUtils;

/**
 * Card for a clip of the programme: the video image with the clip title and its duration.
 */
public class ProgramaClipsPresenter extends Presenter {

    private Context mContext;

    public ProgramaClipsPresenter(Context context) {
        super();
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.programa_clips_presenter, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (item instanceof Item) {
            Item clip = (Item)item;
            ImageView image = viewHolder.view.findViewById(R.id.image);
            TextView title = viewHolder.view.findViewById(R.id.title);
            TextView duration = viewHolder.view.findViewById(R.id.duration);

            // Posting defers the load until after layout, so getWidth() and getHeight() give real
            // sizes for the resize URL instead of 0.
            image.post(() -> {
                try {
                    RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.media.example/v/%s", clip.getId()), image.getWidth(), image.getHeight())).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                } catch (Exception e) {
                }
            });

            title.setText(clip.getTitle());
            // Zero means no duration and hides the label.
            duration.setVisibility(0 != clip.getDuration() ? View.VISIBLE : View.GONE);
            duration.setText(0 != clip.getDuration() ? VideoDurationUtils.getDurationWellFormed(clip.getDuration()) : "");
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
