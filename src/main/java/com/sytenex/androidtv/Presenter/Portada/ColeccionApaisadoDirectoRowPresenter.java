/*
 * Binds a PortadaColeccionItemDirecto into a landscape live card by unwrapping its Item and
 * showing either an on-air layout or an upcoming layout, never both. On air, it loads the picture
 * and logo with RTVEPlayGlide and shows the title and a progress bar. Upcoming, it also shows an
 * optional antetitle and a day and hour label whose today/tomorrow wording is judged against the
 * DateTime passed to the constructor.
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
import com.sytenex.androidtv.CustomObject.PortadaColeccionItemDirecto;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ColeccionApaisadoDirectoRowPresenter extends Presenter {

    private Context mContext;
    /**
     * Reference instant for the today and tomorrow checks; it never changes after construction, so
     * labels stay relative to the day the presenter was built.
     */
    private DateTime mNow;

    public ColeccionApaisadoDirectoRowPresenter(Context context, DateTime now) {
        mContext = context;
        mNow = now;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Inflated without attaching, leaving the row to add the card to parent.
        View view = inflater.inflate(R.layout.coleccion_apaisado_directo_row_presenter, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        // Each bind looks the children up again since the ViewHolder stores no references to them.
        ImageView liveImage = viewHolder.view.findViewById(R.id.image_live);
        ImageView notLiveImage = viewHolder.view.findViewById(R.id.image_not_live);
        ImageView liveLogo = viewHolder.view.findViewById(R.id.logo_live);
        ImageView notLiveLogo = viewHolder.view.findViewById(R.id.logo_not_live);
        TextView liveTitle = viewHolder.view.findViewById(R.id.title_live);
        TextView notLiveTitle = viewHolder.view.findViewById(R.id.title_not_live);
        TextView notLiveAnteTitle = viewHolder.view.findViewById(R.id.antetitle_not_live);
        ProgressBar liveProgress = viewHolder.view.findViewById(R.id.progress_live);
        View notLiveContainer = viewHolder.view.findViewById(R.id.not_live_container);
        TextView notLiveDay = viewHolder.view.findViewById(R.id.not_live_day);
        TextView notLiveHour = viewHolder.view.findViewById(R.id.not_live_hour);
        View liveLayout = viewHolder.view.findViewById(R.id.live_layout);
        View notLiveLayout = viewHolder.view.findViewById(R.id.not_live_layout);
        // Other object types are skipped, leaving the recycled card as the last bind set it.
        if (o instanceof PortadaColeccionItemDirecto) {
            final PortadaColeccionItemDirecto portadaColeccionDirecto = (PortadaColeccionItemDirecto) o;
            // getItem must return non-null, since isLive is called on it straight away.
            final Item item = portadaColeccionDirecto.getItem();

            if (item.isLive()) {
                // Setting both layouts in each branch undoes the opposite state left by a recycled
                // card.
                liveLayout.setVisibility(View.VISIBLE);
                notLiveLayout.setVisibility(View.GONE);
                // A non-null thumb is preferred only when the item is a thumbnailer, otherwise the
                // main image loads; caching is fully off, so every bind refetches, and request
                // errors are swallowed.
                liveImage.post(() -> {
                    try {
                        RTVEPlayGlide.with(mContext)
                                .load(item.isThumbnailer() && item.getThumb() != null ? item.getThumb() : item.getImagen())
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(liveImage);
                    } catch (Exception ex) {
                    }
                });
                liveLogo.post(() -> {
                    try {
                        RTVEPlayGlide.with(mContext)
                                .load(item.getLogo())
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(liveLogo);
                    } catch (Exception ex) {
                    }
                });
                liveTitle.setText(item.getTitulo());
                // A zero percentage hides the bar; e.g. 70 sets the progress to 70 and shows it.
                if (item.getPorcentaje() != 0) {
                    liveProgress.setProgress(item.getPorcentaje());
                    liveProgress.setVisibility(View.VISIBLE);
                } else
                    liveProgress.setVisibility(View.GONE);
            } else {
                liveLayout.setVisibility(View.GONE);
                notLiveLayout.setVisibility(View.VISIBLE);
                notLiveImage.post(() -> {
                    try {
                        RTVEPlayGlide.with(mContext)
                                .load(item.isThumbnailer() && item.getThumb() != null ? item.getThumb() : item.getImagen())
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(notLiveImage);
                    } catch (Exception ex) {
                    }
                });
                notLiveLogo.post(() -> {
                    try {
                        RTVEPlayGlide.with(mContext)
                                .load(item.getLogo())
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(notLiveLogo);
                    } catch (Exception ex) {
                    }
                });
                // Visible only for a non-null, non-empty antetitle, yet the text is always set so
                // stale text from a prior item is replaced.
                notLiveAnteTitle.setVisibility(item.getAntetitulo() != null && !item.getAntetitulo().isEmpty() ? View.VISIBLE : View.GONE);
                notLiveAnteTitle.setText(item.getAntetitulo());
                notLiveTitle.setText(item.getTitulo());
                // A tipo of exactly "peticion" hides notLiveContainer; null or any other value
                // shows it.
                notLiveContainer.setVisibility(item.getTipo() != null && item.getTipo().equals("peticion") ? View.GONE : View.VISIBLE);
                try {
                    // The start text is read as Madrid local time, e.g. 21:30:00 displays as
                    // 21:30. A null or malformed inicio throws, and both labels are cleared.
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(DateTimeZone.forID("Europe/Madrid"));
                    // The result is a Madrid-zone DateTime, so the fields read next are its Madrid
                    // calendar fields.
                    DateTime date = formatter.parseDateTime(item.getInicio());
                    int dYear = date.getYear();
                    int dMonth = date.getMonthOfYear();
                    int dDay = date.getDayOfMonth();
                    int nYear = mNow.getYear();
                    int nMonth = mNow.getMonthOfYear();
                    int nDay = mNow.getDayOfMonth();
                    // plusDays handles month and year rollover, e.g. mNow on the last day of a
                    // year yields the 1st of the next year, hence the three-field comparison.
                    DateTime tomorrow = mNow.plusDays(1);

                    // Time of day is ignored, so a start at 00:05 on mNow's day is labelled today.
                    if (dYear == nYear && dMonth == nMonth && dDay == nDay) {
                        notLiveDay.setText(mContext.getString(R.string.today));
                        notLiveHour.setText(date.toString("HH:mm"));
                    } else if (dYear == tomorrow.getYear() && dMonth == tomorrow.getMonthOfYear() && dDay == tomorrow.getDayOfMonth()) {
                        notLiveDay.setText(mContext.getString(R.string.tomorrow));
                        notLiveHour.setText(date.toString("HH:mm"));
                    } else {
                        // Days other than today and tomorrow, earlier ones included, show the
                        // Spanish weekday and the two-digit day, e.g. a Monday the 3rd gives
                        // "lunes 03".
                        notLiveDay.setText(date.dayOfWeek().getAsText(new Locale("es", "ES")) + " " + date.toString("dd"));
                        notLiveHour.setText(date.toString("HH:mm"));
                    }
                } catch (Exception e) {
                    // Empty labels keep a reused card from showing the previous item's start.
                    notLiveDay.setText("");
                    notLiveHour.setText("");
                }
            }
        }

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
