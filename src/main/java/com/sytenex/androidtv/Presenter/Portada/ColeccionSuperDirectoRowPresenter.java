/*
 * Binds one card of a Leanback row from a PortadaColeccionItemDirecto, rendering the Item it wraps
 * in one of two layouts that share the same inflated view. onCreateViewHolder inflates the card
 * once. onBindViewHolder runs on every bind or rebind: it shows the live layout with an optional
 * progress bar, or the upcoming layout with a day and hour label, and hides the other. Images are
 * requested from posted runnables so they load after layout, with memory and disk caching switched
 * off. Day labels are worked out against the DateTime passed to the constructor, not the clock at
 * bind time.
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
import com.sytenex.androidtv.ApiObject.Estructura.Portada;
import com.sytenex.androidtv.CustomObject.PortadaColeccionItemDirecto;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ColeccionSuperDirectoRowPresenter extends Presenter {

    private Context mContext;
    /**
     * Reference instant for the today and tomorrow labels, set only in the constructor, so every
     * card bound by this presenter compares against the same moment.
     */
    private DateTime mNow;
    private Portada mPortada;


    public ColeccionSuperDirectoRowPresenter(Context context, DateTime now, Portada portada) {
        mContext = context;
        mPortada = portada;
        mNow = now;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {

        // attachToRoot is false because the Leanback row adds the returned view to its parent
        // itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.coleccion_super_directo_row_presenter, viewGroup, false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {

        // Views are looked up on each bind rather than cached in the holder. A bound object that
        // is not a PortadaColeccionItemDirecto leaves them as the previous bind set them.
        ImageView imageLive = viewHolder.view.findViewById(R.id.image_live);
        ImageView imageNotLive = viewHolder.view.findViewById(R.id.image_not_live);
        ImageView logoLive = viewHolder.view.findViewById(R.id.logo_live);
        ImageView logoNotLive = viewHolder.view.findViewById(R.id.logo_not_live);
        TextView titleLive = viewHolder.view.findViewById(R.id.title_live);
        TextView titleNotLive = viewHolder.view.findViewById(R.id.title_not_live);
        TextView antetitleNotLive = viewHolder.view.findViewById(R.id.antetitle_not_live);
        ProgressBar progressLive = viewHolder.view.findViewById(R.id.progress_live);
        View notLiveContainer = viewHolder.view.findViewById(R.id.not_live_container);
        TextView notLiveDay = viewHolder.view.findViewById(R.id.not_live_day);
        TextView notLiveHour = viewHolder.view.findViewById(R.id.not_live_hour);
        View liveLayout = viewHolder.view.findViewById(R.id.live_layout);
        View notLiveLayout = viewHolder.view.findViewById(R.id.not_live_layout);


        if (o instanceof PortadaColeccionItemDirecto) {

            Item item = ((PortadaColeccionItemDirecto) o).getItem();

            if (item.isLive()) {

                // Both layouts are set explicitly because holders are recycled: a card last bound
                // to an upcoming item would otherwise keep that layout visible under the live one.
                liveLayout.setVisibility(View.VISIBLE);
                notLiveLayout.setVisibility(View.GONE);

                // The vertical thumbnail is tried first. Only if that load fails does the request
                // fall back to the thumb, when isThumbnailer is true and the thumb is non-null, or
                // else to the item image. An exception thrown while building the request is
                // swallowed, and the bind carries on without the image.
                imageLive.post(() -> {
                    try {

                        RTVEPlayGlide.with(mContext)
                                .load(item.getThumbVertical())
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .error(RTVEPlayGlide.with(mContext)
                                        .load(item.isThumbnailer() && item.getThumb() != null ? item.getThumb() : item.getImagen())
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                                .into(imageLive);

                    } catch (Exception e) {
                    }
                });

                // Unlike the thumbnail above, the channel logo has no error fallback request.
                logoLive.post(() -> {
                    try {
                        RTVEPlayGlide.with(mContext)
                                .load(item.getLogo())
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(logoLive);
                    } catch (Exception e) {
                    }
                });

                titleLive.setText(item.getTitulo());

                // A percentage of 0 hides the bar instead of showing an empty one. For example, 40
                // sets progress to 40 against the bar maximum defined in the layout and makes the
                // bar visible.
                if (item.getPorcentaje() != 0) {
                    progressLive.setProgress(item.getPorcentaje());
                    progressLive.setVisibility(View.VISIBLE);
                } else {
                    progressLive.setVisibility(View.GONE);
                }

            } else {

                liveLayout.setVisibility(View.GONE);
                notLiveLayout.setVisibility(View.VISIBLE);

                imageNotLive.post(() -> {
                    try {

                        RTVEPlayGlide.with(mContext)
                                .load(item.getThumbVertical())
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .error(RTVEPlayGlide.with(mContext)
                                        .load(item.isThumbnailer() && item.getThumb() != null ? item.getThumb() : item.getImagen())
                                        .skipMemoryCache(true)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE))
                                .into(imageNotLive);


                    } catch (Exception e) {
                    }
                });

                logoNotLive.post(() -> {
                    try {
                        RTVEPlayGlide.with(mContext)
                                .load(item.getLogo())
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(logoNotLive);
                    } catch (Exception e) {
                    }
                });

                // Hidden when null or empty, but setText still runs so a recycled view does not
                // keep the previous card's text.
                antetitleNotLive.setVisibility(item.getAntetitulo() != null && !item.getAntetitulo().isEmpty() ? View.VISIBLE : View.GONE);
                antetitleNotLive.setText(item.getAntetitulo());
                titleNotLive.setText(item.getTitulo());

                // Barra con horario, mostramos siempre si es una emisión que no sea peticion
                notLiveContainer.setVisibility(item.getTipo() != null && item.getTipo().equals("peticion") ? View.GONE : View.VISIBLE);

                // Declared outside the try only to be assigned inside it; nothing reads them after
                // the catch.
                DateTime start;
                int startYear;
                int startMonth;
                int startDay;
                int nowYear;
                int nowMonth;
                int nowDay;

                // inicio must match dd-MM-yyyy HH:mm:ss and is read as Madrid local time. A null
                // or unparsable value throws, and the catch clears the day and hour views.
                try {

                    DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss");
                    start = formatter.withZone(DateTimeZone.forID("Europe/Madrid")).parseDateTime(item.getInicio());

                    startYear = start.getYear();
                    startMonth = start.getMonthOfYear();
                    startDay = start.getDayOfMonth();

                    nowYear = mNow.getYear();
                    nowMonth = mNow.getMonthOfYear();
                    nowDay = mNow.getDayOfMonth();

                    // plusDays rolls over month and year. When now is the last day of a month or
                    // year, the tomorrow check therefore matches the first day of the next one.
                    DateTime tomorrow = mNow.plusDays(1);

                    // Calendar fields are compared one by one, so the time of day never matters: a
                    // start at 23:59 on now's day is today. A start two or more days away, or on
                    // any earlier day, gets the Spanish weekday name plus the two-digit day, such
                    // as a weekday followed by 07.
                    if (startYear == nowYear && startMonth == nowMonth && startDay == nowDay) {
                        notLiveDay.setText(mContext.getString(R.string.today));
                        // The hour is printed in the start's zone, Europe/Madrid, whatever the
                        // zone of mNow.
                        notLiveHour.setText(start.toString("HH:mm"));
                    } else if (startYear == tomorrow.getYear() && startMonth == tomorrow.getMonthOfYear() && startDay == tomorrow.getDayOfMonth()) {
                        notLiveDay.setText(mContext.getString(R.string.tomorrow));
                        notLiveHour.setText(start.toString("HH:mm"));
                    } else {
                        notLiveDay.setText(start.dayOfWeek().getAsText(new Locale("es", "ES")) + " " + start.toString("dd"));
                        notLiveHour.setText(start.toString("HH:mm"));
                    }


                } catch (Exception e) {
                    notLiveDay.setText("");
                    notLiveHour.setText("");
                }

            }

        }

    }

    /**
     * Nothing is released on unbind. A recycled card stays correct because each bind of a matching
     * item resets every visibility and text and starts fresh image loads.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

}
