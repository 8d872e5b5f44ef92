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

/**
 * Binds a video search result to a landscape card: the video image with the program name above
 * the video title. SearchFragment tells the videos row apart by this presenter's class, for
 * clicks and for loading the next page.
 */
public class VideoRowPresenter extends Presenter {
    private Context mContext;

    public VideoRowPresenter(Context context) {
        this.mContext = context;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(this.mContext).inflate(R.layout.search_video_row_presenter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, Object o) {
        ImageView image = viewHolder.view.findViewById(R.id.image);
        TextView title = viewHolder.view.findViewById(R.id.title);
        TextView subtitle = viewHolder.view.findViewById(R.id.subtitle);

        if(o instanceof Item) {
            Item item = (Item) o;
            // Deferred until layout so the resizer receives the view's real width and height
            // instead of zero.
            image.post(() -> {
                try {
                    RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.tvapp.example/v/%s", item.getId()),image.getWidth(),image.getHeight()))
                            .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                } catch (Exception ignored) {
                }
            });

            // Without program info the line is emptied, so a recycled card keeps no old text.
            title.setText(item.getProgramInfo() != null ? item.getProgramInfo().getTitle() : "");
            subtitle.setText(item.getTitle());
        }
    }

    @Override
    public void onUnbindViewHolder(@NonNull ViewHolder viewHolder) {

    }
}
