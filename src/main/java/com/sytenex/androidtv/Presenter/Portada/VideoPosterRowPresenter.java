/*
 * Binds a vertical video poster card. The Item's id is turned into a vertical image request sized
 * to the ImageView after layout, and a promo label is shown according to the Portada's no-labels
 * flag.
 */
package com.sytenex.androidtv.Presenter.Portada;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Estructura.Portada;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;
import com.sytenex.androidtv.Utils.ResizerUtils;

public class VideoPosterRowPresenter extends Presenter {

    private Context mContext;
    private Portada mPortada;


    public VideoPosterRowPresenter(Context context, Portada portada) {
        mContext = context;
        mPortada = portada;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.video_poster_row_presenter, viewGroup, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {

        ImageView image = viewHolder.view.findViewById(R.id.image);
        View promoCard = viewHolder.view.findViewById(R.id.promo_card);
        TextView promoText = viewHolder.view.findViewById(R.id.promo_text);


        if (o instanceof Item) {

            Item item = (Item) o;

            image.post(() -> {
                try {

                    // No skipMemoryCache or diskCacheStrategy is set here, so unlike the sibling
                    // presenters this load uses the request builder's default caching.
                    RTVEPlayGlide.with(mContext)
                            .load(ResizerUtils.getUrlResizer(String.format("https://img.rtve.es/v/%s/vertical", item.getId()), image.getWidth(), image.getHeight()))
                            .into(image);
                } catch (Exception e) {
                }
            });

            // A promo title always shows the card. Without one, promo text shows it only when
            // isNoLabels is false; for example, text present with isNoLabels true leaves the card
            // GONE.
            promoCard.setVisibility(item.getPromoTitle() == null && (mPortada.isNoLabels() || item.getPromoText() == null) ? View.GONE : View.VISIBLE);
            promoText.setText(item.getPromoTitle() != null ? item.getPromoTitle() : item.getPromoText());

        }

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

}
