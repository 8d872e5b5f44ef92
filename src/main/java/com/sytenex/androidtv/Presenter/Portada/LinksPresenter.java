package com.sytenex.androidtv.Presenter.Portada;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.Constants;

/**
 * Link tile of a "links" row: the link title over one of the link gradients. The gradient is
 * chosen by the position the fragment stored in the item, cycling through the list.
 */
public class LinksPresenter extends Presenter {

    private Context mContext;


    public LinksPresenter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.links_presenter, viewGroup, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {

        View background = viewHolder.view.findViewById(R.id.background);
        TextView title = viewHolder.view.findViewById(R.id.title);

        if (o instanceof Item) {

            Item item = (Item) o;

            // Position 6 gets the first gradient again, position 7 the second, and so on.
            background.setBackgroundResource(Constants.LINKS_GRADIENT_RESOURCES.get(item.getPortadaLinksPosition() % Constants.LINKS_GRADIENT_RESOURCES.size()));
            title.setText(item.getTitle());

        }

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

}
