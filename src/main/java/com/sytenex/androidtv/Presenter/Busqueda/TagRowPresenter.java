package com.sytenex.androidtv.Presenter.Busqueda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.leanback.widget.Presenter;

import com.sytenex.androidtv.R;

/**
 * Tag cloud chip. The row holds the tag names as Strings; clicking one searches that tag.
 */
public class TagRowPresenter extends Presenter {
    private Context mContext;

    public TagRowPresenter(Context context) {
        this.mContext = context;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent) {
        View view = LayoutInflater.from(this.mContext).inflate(R.layout.tag_row_presenter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, Object o) {
        TextView text = viewHolder.view.findViewById(R.id.text);

        // A null name (a tag without nav-pag_name) is not a String and leaves the chip unchanged.
        if (o instanceof String) {
            text.setText((String) o);
        }
    }

    @Override
    public void onUnbindViewHolder(@NonNull ViewHolder viewHolder) {

    }
}
