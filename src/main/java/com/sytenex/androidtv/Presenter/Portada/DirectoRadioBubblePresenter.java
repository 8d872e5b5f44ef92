package com.sytenex.androidtv.Presenter.Portada;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Radio channel bubble: the channel logo, and the programme on air now with its name, presenter,
 * hours and how far it has run. The channel's image fills the bubble.
 */
public class DirectoRadioBubblePresenter extends Presenter {

    private Context mContext;
    private DateTime mNow;


    /**
     * now is fixed here, so the progress of each programme is measured at this moment, not at
     * bind time.
     */
    public DirectoRadioBubblePresenter(Context context, DateTime now) {
        mContext = context;
        mNow = now;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.directo_radio_bubble_presenter, viewGroup, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {

        ImageView image = viewHolder.view.findViewById(R.id.image);
        ImageView logo = viewHolder.view.findViewById(R.id.logo);
        TextView title = viewHolder.view.findViewById(R.id.title);
        TextView subtitle = viewHolder.view.findViewById(R.id.subtitle);
        TextView hour = viewHolder.view.findViewById(R.id.hour);
        ProgressBar progress = viewHolder.view.findViewById(R.id.progress);

        if (o instanceof DirectoRadioBubblePresenterObj) {

            Item channel = ((DirectoRadioBubblePresenterObj) o).getItem();
            Item programa = ((DirectoRadioBubblePresenterObj) o).getPrograma();

            // Posted so the load runs after layout. Caches are bypassed and exceptions dropped.
            image.post(() -> {
                try {
                    RTVEPlayGlide.with(mContext)
                            .load(channel.getImagen())
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(image);
                } catch (Exception e) {
                }
            });

            logo.post(() -> {
                try {
                    RTVEPlayGlide.with(mContext)
                            .load(channel.getLogo())
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(logo);
                } catch (Exception e) {
                }
            });

            title.setText(programa.getNombre());

            // A null or empty presenter hides the line; the text is still set so nothing from a
            // previous bubble stays in it.
            subtitle.setVisibility(programa.getPresentador() != null && !programa.getPresentador().isEmpty() ? View.VISIBLE : View.GONE);
            subtitle.setText(programa.getPresentador());

            // "10:00 - 12:00"; without an end hour only the start shows.
            hour.setText(programa.getHora() != null ? programa.getHora() + (programa.getHoraFin() != null ? " - " + programa.getHoraFin() : "") : "");

            // inicio and fin are "dd-MM-yyyy HH:mm:ss" in Madrid time. The bar shows the share of
            // the programme already on air; a missing or unparsable value hides it.
            try {
                DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(DateTimeZone.forID("Europe/Madrid"));
                long start = formatter.parseDateTime(programa.getInicio()).getMillis();
                long end = formatter.parseDateTime(programa.getFin()).getMillis();
                progress.setProgress((int) ((mNow.getMillis() - start) * 100 / (end - start)));
                progress.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                progress.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

}
