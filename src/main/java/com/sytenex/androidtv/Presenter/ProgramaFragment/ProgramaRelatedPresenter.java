/*
 * Binds a related-content card for an Item. It loads an image into the card, with the image URL
 * built from the item's id and the ImageView's current size. The item's content type decides
 * between a video image path and a program poster path. When the item has neither a poster nor a
 * vertical preview, it shows the item's title in upper case instead.
 */
package com.sytenex.androidtv.Presenter.ProgramaFragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;
import com.sytenex.androidtv.Utils.ResizerUtils;

import java.util.Locale;

public class ProgramaRelatedPresenter extends Presenter {

    private Context mContext;

    public ProgramaRelatedPresenter(Context context) {
        super();
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.programa_related_presenter, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (item instanceof Item) {
            Item related = (Item)item;
            ImageView background = viewHolder.view.findViewById(R.id.image);
            TextView text = viewHolder.view.findViewById(R.id.text);

            // The load is posted, and posted again inside, so it runs after layout has been
            // queued; getWidth and getHeight, which ResizerUtils puts into the resized URL, may
            // still be 0 before layout.
            background.post(() -> {
                try {
                    background.post(() -> {
                        try {
                            // Only the exact content type "video" picks the video image path; any
                            // other type, including null, uses the program poster path. Either way
                            // the id is placed into the path with String.format.
                            if (related.getContentType() != null && related.getContentType().equals("video")) {
                                RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.media.example/v/%s/vertical", related.getId()), background.getWidth(), background.getHeight())).into(background);
                            } else {
                                RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.media.example/p/%s?imgProgApi=imgPoster", related.getId()), background.getWidth(), background.getHeight())).into(background);
                            }
                        } catch (Exception e) {

                        }
                    });
                } catch (Exception e) {}
            });

            // The caption is hidden when a poster string or a vertical preview is present, even
            // though the image loaded above does not use either field.
            if (related.getImgPoster() != null && !related.getImgPoster().isEmpty()) {
                text.setVisibility(View.GONE);
            } else if (related.getPreviews() != null && related.getPreviews().getVertical() != null && !related.getPreviews().getVertical().isEmpty()) {
                text.setVisibility(View.GONE);
            } else {
                text.setVisibility(View.VISIBLE);
                // Locale.ROOT keeps the upper-casing the same on any device locale, for example an
                // "i" does not turn into a dotted capital under Turkish rules; a null title gives
                // an empty caption.
                text.setText(related.getTitle() != null ? related.getTitle().toUpperCase(Locale.ROOT) : "");
            }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
