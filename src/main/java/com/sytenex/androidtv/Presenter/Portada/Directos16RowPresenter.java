/*
 * Binds Item objects into leanback cards that show either a live layout or an upcoming layout,
 * chosen per item in onBindViewHolder. Both layouts are in one inflated view, and binding switches
 * which one is shown by toggling the visibility of live_layout and not_live_layout. Images load
 * through RTVEPlayGlide with memory and disk caching turned off, posted to each ImageView. The
 * instant passed to the constructor is kept and used on every bind, so the today and tomorrow
 * labels are relative to that instant rather than to the clock at bind time.
 */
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
import com.sytenex.androidtv.Utils.ResizerUtils;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * Item presenter de directos en portada
 */
public class Directos16RowPresenter extends Presenter {

    /**
     * Values compared against Item.getTipo(): broadcast shows the ante-title on live cards, and
     * peticion keeps a live item on the not-live layout.
     */
    static final String STR_BROADCAST  = "broadcast";
    static final String STR_PETICION   = "peticion";

    private Context mContext;
    /**
     * Reference instant for the day labels; it is fixed at construction, so a presenter kept past
     * midnight still compares against the earlier day.
     */
    private DateTime mNow;

    public Directos16RowPresenter(Context context, DateTime now) {
        mContext = context;
        mNow = now;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Inflated without attaching to parent because the leanback row adds the card view itself.
        View cardView = LayoutInflater.from(mContext).inflate(R.layout.directo16_row_presenter, parent, false);
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder( ViewHolder holder, Object o) {

        // Views for both layouts are looked up on every bind because which layout is shown is
        // decided per item.
        ImageView imagePosterLive = holder.view.findViewById(R.id.image_live);
        ImageView imagePosterNotLive = holder.view.findViewById(R.id.image_not_live);

        ImageView imageLogoLive = holder.view.findViewById(R.id.logo_live);
        ImageView imageLogoNotLive = holder.view.findViewById(R.id.logo_not_live);

        TextView textLiveName = holder.view.findViewById(R.id.title_live);
        TextView textNotLiveName = holder.view.findViewById(R.id.title_not_live);
        TextView textLiveAnteTitle = holder.view.findViewById(R.id.antetitle_live);
        TextView textNotLiveAnteTitle = holder.view.findViewById(R.id.antetitle_not_live);
        TextView textNotLiveDescrip = holder.view.findViewById(R.id.not_live_desc);
        ProgressBar progressLive = holder.view.findViewById(R.id.progress_live);

        View notLiveCardDay = holder.view.findViewById(R.id.not_live_comingsoon_card);
        TextView notLiveTextDay = holder.view.findViewById(R.id.not_live_comingsoon_text);
        TextView notLiveTextHour = holder.view.findViewById(R.id.not_live_comingsoon_text_hour);

        View viewLive = holder.view.findViewById(R.id.live_layout);
        View viewNotLive = holder.view.findViewById(R.id.not_live_layout);

        // Objects that are not Items are ignored, so the card keeps whatever it showed from its
        // last bind.
        if (o instanceof Item) { // Item.

            Item item = (Item) o;
            // Live layout only when isLive is true and tipo is not peticion; a null tipo counts as
            // not peticion. For example, a live broadcast item gets the live layout, and a live
            // peticion item gets the not-live layout.
            if (item.isLive() && (item.getTipo() == null || (item.getTipo() != null && !item.getTipo().equals(STR_PETICION))) ) {
                viewLive.setVisibility(View.VISIBLE);
                viewNotLive.setVisibility(View.GONE);

                // Any exception from the load is dropped, leaving the image as it was.
                imagePosterLive.post(() -> {
                    try {
                        RTVEPlayGlide
                                .with(mContext)
                                .load(item.getImagen())
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(imagePosterLive);
                    } catch (Exception e) {}
                });

                // Posting matters here: getWidth and getHeight return 0 before layout, and the
                // logo URL is built from the measured size.
                imageLogoLive.post(() -> {
                    try {
                        RTVEPlayGlide
                                .with(mContext)
                                .load(ResizerUtils.getUrlResizer(item.getLogo(), imageLogoLive.getWidth(), imageLogoLive.getHeight()))
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(imageLogoLive);
                    } catch (Exception e) {}
                });

                // Shown only for broadcast items; for other tipos it is hidden and cleared so a
                // recycled card does not show a previous item's text.
                textLiveAnteTitle.setVisibility(item.getTipo() != null && item.getTipo().equals(STR_BROADCAST) ? View.VISIBLE : View.GONE);
                textLiveAnteTitle.setText(item.getTipo() != null && item.getTipo().equals(STR_BROADCAST) ? item.getAntetitulo() : "");

                textLiveName.setText(item.getTitulo());
                // getPorcentaje is used directly as the progress, so its scale must match the
                // ProgressBar's max.
                progressLive.setProgress(item.getPorcentaje());

            } else {
                viewLive.setVisibility(View.GONE);
                viewNotLive.setVisibility(View.VISIBLE);

                // Same deferred, uncached load as the live branch, but into the not-live views.
                imagePosterNotLive.post(() -> {
                    try {
                        RTVEPlayGlide
                                .with(mContext)
                                .load(item.getImagen())
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(imagePosterNotLive);
                    } catch (Exception e) {}
                });

                imageLogoNotLive.post(() -> {
                    try {
                        RTVEPlayGlide
                                .with(mContext)
                                .load(ResizerUtils.getUrlResizer(item.getLogo(), imageLogoNotLive.getWidth(), imageLogoNotLive.getHeight()))
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(imageLogoNotLive);
                    } catch (Exception e) {}
                });

                textNotLiveAnteTitle.setText(item.getAntetitulo());
                textNotLiveName.setText(item.getTitulo());
                textNotLiveDescrip.setText(item.getDescripcion());

                // The day card is INVISIBLE, keeping its space, only for live peticion items;
                // items that are not live always show it.
                notLiveCardDay.setVisibility( item.isLive() && (item.getTipo() != null && item.getTipo().equals(STR_PETICION)) ? View.INVISIBLE: View.VISIBLE);

                // inicio must match "dd-MM-yyyy HH:mm:ss" in Madrid time. A null value or a parse
                // failure clears the day and hour texts.
                try {
                    // Pasamos la fecha de inicio a un objeto DateTime correctamente formateado
                    DateTime itemDate = DateTimeFormat
                                                .forPattern("dd-MM-yyyy HH:mm:ss")
                                                .withZone(DateTimeZone.forID("Europe/Madrid"))
                                                .parseDateTime(item.getInicio());
                    // Days are compared by year, month and day fields. itemDate is in Madrid time,
                    // and mNow keeps the zone it was created with, with no conversion between
                    // them.
                    int year  = itemDate.getYear();
                    int month = itemDate.getMonthOfYear();
                    int day   = itemDate.getDayOfMonth();

                    int todayYear  = mNow.getYear();
                    int todayMonth = mNow.getMonthOfYear();
                    int todayDay   = mNow.getDayOfMonth();

                    // plusDays rolls over month and year ends, so day 31 of month 12 gives day 1
                    // of month 1 of the next year.
                    DateTime tomorrow = mNow.plusDays(1);

                    // For example, an item starting at 21:30 on mNow's calendar day shows the
                    // today string and "21:30".
                    if (year == todayYear && month == todayMonth && day == todayDay) {
                        notLiveTextDay.setText(mContext.getString(R.string.today));
                        notLiveTextHour.setText(itemDate.toString("HH:mm"));

                    } else if (year == tomorrow.getYear() && month == tomorrow.getMonthOfYear() && day == tomorrow.getDayOfMonth()) {
                        notLiveTextDay.setText(mContext.getString(R.string.tomorrow));
                        notLiveTextHour.setText(itemDate.toString("HH:mm"));

                    } else {
                        // Any other day, past or future, shows the Spanish weekday name and the
                        // two-digit day, for example "martes 05".
                        notLiveTextDay.setText(itemDate.dayOfWeek().getAsText(new Locale("es", "ES")) + " " + itemDate.toString("dd"));
                        notLiveTextHour.setText(itemDate.toString("HH:mm"));
                    }

                } catch (Exception e) {
                    // Both texts are cleared so a recycled card does not keep the previous item's
                    // day and hour.
                    notLiveTextDay.setText("");
                    notLiveTextHour.setText("");
                }

            }

        }
    }

    /**
     * Nothing is released here, and views keep their content until the next bind overwrites it.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
