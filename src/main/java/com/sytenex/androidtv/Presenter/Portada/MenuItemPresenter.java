package com.sytenex.androidtv.Presenter.Portada;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.sytenex.androidtv.ApiObject.Estructura.MenuItem;
import com.sytenex.androidtv.CustomObject.MenuItemUser;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;

/**
 * Menu row tile. A MenuItem shows its title; a MenuItemUser shows the user's photo next to the
 * nickname.
 */
public class MenuItemPresenter extends Presenter {

    private Context mContext;


    public MenuItemPresenter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.menu_item_presenter, viewGroup, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {

        ImageView image = viewHolder.view.findViewById(R.id.image);
        TextView title = viewHolder.view.findViewById(R.id.title);

        if (o instanceof MenuItem) {

            // The photo view is hidden on every menu entry, because holders are reused between the
            // user entry and the others.
            image.setVisibility(View.GONE);
            title.setText(((MenuItem) o).getTitle());

        } else if (o instanceof MenuItemUser) {

            MenuItemUser user = (MenuItemUser) o;

            title.setText(user.getNickname());

            // Without a photo URL the view is hidden and only the nickname shows.
            if (user.getPhotoUrl() != null && !user.getPhotoUrl().isEmpty()) {
                image.setVisibility(View.VISIBLE);
                image.post(() -> {
                    try {
                        RTVEPlayGlide.with(mContext)
                                .load(user.getPhotoUrl())
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .circleCrop()
                                .into(image);
                    } catch (Exception e) {
                    }
                });
            } else {
                image.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

}
