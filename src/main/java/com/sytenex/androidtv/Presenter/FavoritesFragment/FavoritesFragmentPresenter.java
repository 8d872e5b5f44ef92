/*
 * Binds an Item into a poster card: the poster URL is formed from the item's id, passed through
 * ResizerUtils with the image view's size and loaded with RTVEPlayGlide. A promo card shows the
 * item's promo title or text when either is present.
 */
package com.sytenex.androidtv.Presenter.FavoritesFragment;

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

public class FavoritesFragmentPresenter extends Presenter {

    private Context mContext;


    public FavoritesFragmentPresenter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(mContext);

        View view = inflater.inflate(R.layout.favorites_fragment_presenter, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        ImageView image = viewHolder.view.findViewById(R.id.image);
        View promoCard = viewHolder.view.findViewById(R.id.promo_card);
        TextView promoText = viewHolder.view.findViewById(R.id.promo_text);

        if (o instanceof Item) {
            final Item item = (Item) o;

            // The load sits inside two nested posts, so it starts only after two passes of the
            // view's message queue; the width and height read then go into the resizer URL. Memory
            // and disk caching are off, so every bind fetches again, and exceptions at either
            // level are caught and ignored.
            image.post(() -> {
                try {
                    image.post(() -> {
                        try {
                            RTVEPlayGlide.with(mContext)
                                    .load(ResizerUtils.getUrlResizer(String.format("https://img.rtve.es/p/%s?imgProgApi=imgPoster", item.getId()), image.getWidth(), image.getHeight()))
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .into(image);
                        } catch (Exception ex) {
                        }
                    });
                } catch (Exception ex) {
                }
            });


            // The card shows if either promo field is non-null; the title wins when both are set,
            // e.g. a null title with a non-null text shows that text.
            promoCard.setVisibility(item.getPromoTitle() != null || item.getPromoText() != null ? View.VISIBLE : View.GONE);
            promoText.setText(item.getPromoTitle() != null ? item.getPromoTitle() : item.getPromoText());
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

}
