/*
 * Binds favorite Items into poster cards, or into a "view more" tile when an item carries the
 * sentinel id "viewMore". For a real favorite, onBindViewHolder shows the favorite layout and
 * loads a poster image sized to the ImageView once it is laid out. It shows a promo strip only
 * when the item has a promo title or promo text. Both branches set the visibility of the tile and
 * of the layout, so a recycled card never keeps the previous item's mode.
 */
package com.sytenex.androidtv.Presenter.UserContentsFragment;

import android.annotation.SuppressLint;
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

public class FavoritesUserContentsPresenter extends Presenter {
    private Context mContext = null;

    public FavoritesUserContentsPresenter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View cardView = LayoutInflater.from(mContext)
                .inflate(R.layout.favorites_user_contents_presenter, parent, false);

        return new ViewHolder(cardView);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Object item) {
        final ImageView imageView = viewHolder.view.findViewById(R.id.image);
        final View promoCard = viewHolder.view.findViewById(R.id.promo_card);
        final TextView promoText = viewHolder.view.findViewById(R.id.promo_text);
        final View viewMore = viewHolder.view.findViewById(R.id.view_more);
        final View favLayout = viewHolder.view.findViewById(R.id.fav_layout);

        if (item instanceof Item) {
            Item favorite = (Item) item;

            // The null check comes first so that equals is never called on a null id. Any item
            // with a null id falls through to the favorite branch and builds its URL with "null".
            if (favorite.getId() != null && favorite.getId().equals("viewMore")) {
                viewMore.setVisibility(View.VISIBLE);
                favLayout.setVisibility(View.GONE);
            } else {
                viewMore.setVisibility(View.GONE);
                favLayout.setVisibility(View.VISIBLE);

                // The load is posted twice, outer then inner, so it runs one more message-loop
                // turn after layout than a single post would. By then the ImageView has its
                // measured width and height.
                imageView.post(() -> {
                    try {

                        imageView.post(() -> {
                            try {
                                // Posters use the program image path with the poster query flag,
                                // unlike the video thumbnails used by the other presenters.
                                String imgurl = String.format("https://img.tvplay.example/p/%s?imgProgApi=imgPoster", favorite.getId());
                                imgurl = ResizerUtils.getUrlResizer(imgurl, imageView.getWidth(), imageView.getHeight());

                                RTVEPlayGlide.with(mContext)
                                        .load(imgurl)
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .into(imageView);
                            } catch (Exception ignored) {
                            }
                        });

                    } catch (Exception ignored) {
                    }
                });

                // promo_card
                promoCard.setVisibility((favorite.getPromoTitle() != null || favorite.getPromoText() != null) ? View.VISIBLE : View.GONE);
                // promoTitle takes precedence over promoText. When both are null, the card is GONE
                // and its text is set to null, which clears any text left over from a recycled
                // view.
                promoText.setText(favorite.getPromoTitle() != null ? favorite.getPromoTitle() : favorite.getPromoText());
            }
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
