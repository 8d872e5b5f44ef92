/*
 * Binds a recommendation card for an Item. Video items with a last multimedia entry show that
 * video's image, and everything else shows the programme poster, each sized to the ImageView. A
 * promo label is added under the same no-labels rule as the other poster presenters.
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
import com.sytenex.androidtv.ApiObject.Estructura.Portada;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;
import com.sytenex.androidtv.Utils.ResizerUtils;

public class RecomendacionesRowPresenter extends Presenter {

    private Context mContext;
    /**
     * Read only for isNoLabels when deciding promo visibility.
     */
    private Portada mPortada;


    public RecomendacionesRowPresenter(Context context, Portada portada) {
        mContext = context;
        mPortada = portada;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.recomendacion_row_presenter, viewGroup, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {

        ImageView image = viewHolder.view.findViewById(R.id.image);
        View promoCard = viewHolder.view.findViewById(R.id.promo_card);
        TextView promoText = viewHolder.view.findViewById(R.id.promo_text);


        if (o instanceof Item) {

            Item item = (Item) o;

            // Posted so the size handed to the resizer is the laid-out width and height rather
            // than values read before layout.
            image.post(() -> {
                try {

                    // The video branch needs a non-null last multimedia and a content type of
                    // exactly video. A null, empty or different type falls through to the
                    // programme poster built from the item's own id.
                    if (item.getLastMultimedia() != null && item.getContentType() != null && !item.getContentType().isEmpty() && item.getContentType().equals("video")) {
                        // Loads the vertical image of the last multimedia first. If that fails,
                        // the plain image of the same id is loaded, both resized to the current
                        // view size.
                        RTVEPlayGlide.with(mContext)
                                .load(ResizerUtils.getUrlResizer(String.format("https://img.rtve.es/v/%s/vertical", item.getLastMultimedia().getId()), image.getWidth(), image.getHeight()))
                                .error(RTVEPlayGlide.with(mContext)
                                        .load(ResizerUtils.getUrlResizer(String.format("https://img.rtve.es/v/%s", item.getLastMultimedia().getId()), image.getWidth(), image.getHeight()))
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(image);
                    } else {
                        RTVEPlayGlide.with(mContext)
                                .load(ResizerUtils.getUrlResizer(String.format("https://img.rtve.es/p/%s?imgProgApi=imgPoster", item.getId()), image.getWidth(), image.getHeight()))
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(image);
                    }

                } catch (Exception e) {
                }
            });

            // GONE only when there is no promo title and either labels are disabled or there is no
            // promo text. The shown text prefers the title.
            promoCard.setVisibility(item.getPromoTitle() == null && (mPortada.isNoLabels() || item.getPromoText() == null) ? View.GONE : View.VISIBLE);
            promoText.setText(item.getPromoTitle() != null ? item.getPromoTitle() : item.getPromoText());

        }

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

}
