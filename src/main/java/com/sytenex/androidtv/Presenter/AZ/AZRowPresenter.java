/*
 * Binds catalogue items to A–Z cards. It inflates the card layout, loads the item's poster sized
 * from the image view, and shows a promo banner when the item has promo text. Objects that are not
 * an Item leave the card untouched.
 */
package com.sytenex.androidtv.Presenter.AZ;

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

public class AZRowPresenter extends Presenter {
    private Context mContext;

    public AZRowPresenter(Context context) {
        this.mContext = context;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(this.mContext).inflate(R.layout.az_row_presenter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, Object o) {
        ImageView image = viewHolder.view.findViewById(R.id.image);
        View promoCard = viewHolder.view.findViewById(R.id.promo_card);
        TextView promoText = viewHolder.view.findViewById(R.id.promo_text);
        if(o instanceof Item) {
            Item item = (Item) o;
            // The load is posted twice, so it runs two message-queue turns later. By then the view
            // has usually been measured; before layout, getWidth and getHeight read 0 and would be
            // passed on as the size.
            image.post(() -> {
                try {
                    image.post(() -> {
                        try {
                            // Both Glide caches are bypassed, so every bind fetches again. Any
                            // exception while building the request is swallowed and the image
                            // keeps its old content.
                            RTVEPlayGlide.with(mContext).load(ResizerUtils.getUrlResizer(String.format("https://img.tvapp.example/p/%s?imgProgApi=imgPoster", item.getId()),image.getWidth(),image.getHeight())).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(image);
                        } catch (Exception ignored) {
                        }
                    });
                } catch (Exception ignored) {
                }
            });

            // The card is hidden only when both promo fields are null. For example, title null and
            // text "Nuevo" shows the card with "Nuevo", and an empty non-null title still shows
            // the card, empty.
            promoCard.setVisibility(item.getPromoTitle() == null && item.getPromoText() == null ? View.GONE : View.VISIBLE);
            promoText.setText(item.getPromoTitle() != null ? item.getPromoTitle() : item.getPromoText());
        }
    }

    @Override
    public void onUnbindViewHolder(@NonNull ViewHolder viewHolder) {

    }
}
