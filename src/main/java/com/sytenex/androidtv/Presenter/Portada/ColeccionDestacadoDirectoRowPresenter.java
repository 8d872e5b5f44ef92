/*
 * Binds a PortadaColeccionItemDirecto into a featured live card, unwrapping its Item and showing
 * either the on-air layout or the upcoming layout. Both branches always load the item's main
 * image, never a thumbnail, plus its logo through RTVEPlayGlide. On air, the title and a progress
 * bar are shown; upcoming, the antetitle, title and a start label of today, tomorrow or a Spanish
 * weekday, judged against the DateTime given at construction.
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

public class ColeccionDestacadoDirectoRowPresenter extends Presenter {

    private Context mContext;
    private Portada mPortada;
    /**
     * Fixed reference instant for the today and tomorrow comparisons; a presenter that outlives
     * the day keeps comparing against it.
     */
    private DateTime mNow;

    public ColeccionDestacadoDirectoRowPresenter(Context context, DateTime now, Portada portada) {
        mContext = context;
        mPortada = portada;
        mNow = now;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(mContext);

        // attachToRoot is false, so the row attaches the inflated card itself.
        View view = inflater.inflate(R.layout.coleccion_destacado_directo_row_presenter, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        // Children are found anew on every bind because nothing is cached in the holder.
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
        // Non-PortadaColeccionItemDirecto objects are ignored, so the card keeps its previous
        // content.
        if (o instanceof PortadaColeccionItemDirecto) {
            final PortadaColeccionItemDirecto portadaColeccionDirecto = (PortadaColeccionItemDirecto) o;
            // The wrapped Item must be non-null, as isLive is called on it directly.
            final Item item = portadaColeccionDirecto.getItem();

            if (item.isLive()) {
                // Each branch sets both layouts because a reused card may still show the other
                // one.
                liveLayout.setVisibility(View.VISIBLE);
                notLiveLayout.setVisibility(View.GONE);
                // Memory cache is skipped and disk caching disabled, so the image is fetched on
                // every bind; errors while building the request are caught and dropped.
                liveImage.post(() -> {
                    try {
                        RTVEPlayGlide.with(mContext)
                                .load(item.getImagen())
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
                // Zero hides the bar; e.g. 30 sets the progress to 30 and shows it.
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
                                .load(item.getImagen())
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
                // Shown only for a non-null, non-empty antetitle; the text is still set each time
                // so an earlier item's text is replaced.
                notLiveAnteTitle.setVisibility(item.getAntetitulo() != null && !item.getAntetitulo().isEmpty() ? View.VISIBLE : View.GONE);
                notLiveAnteTitle.setText(item.getAntetitulo());
                notLiveTitle.setText(item.getTitulo());
                // notLiveContainer is hidden only when tipo equals "peticion"; a null tipo leaves
                // it visible.
                notLiveContainer.setVisibility(item.getTipo() != null && item.getTipo().equals("peticion") ? View.GONE : View.VISIBLE);
                try {
                    // inicio is parsed as Madrid local time, e.g. 21:30:00 becomes 21:30. A null
                    // or non-matching value throws, and the day and hour labels are cleared.
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(DateTimeZone.forID("Europe/Madrid"));
                    // Parsing gives a Madrid-zone DateTime, so its day fields below are Madrid
                    // calendar fields.
                    DateTime date = formatter.parseDateTime(item.getInicio());
                    int dYear = date.getYear();
                    int dMonth = date.getMonthOfYear();
                    int dDay = date.getDayOfMonth();
                    int nYear = mNow.getYear();
                    int nMonth = mNow.getMonthOfYear();
                    int nDay = mNow.getDayOfMonth();
                    // plusDays carries into the next month or year, e.g. mNow on the 30th of a
                    // 30-day month gives the 1st, so year, month and day are all compared.
                    DateTime tomorrow = mNow.plusDays(1);

                    // Comparison is by calendar day only, so any start time on mNow's day gets the
                    // today label.
                    if (dYear == nYear && dMonth == nMonth && dDay == nDay) {
                        notLiveDay.setText(mContext.getString(R.string.today));
                        notLiveHour.setText(date.toString("HH:mm"));
                    } else if (dYear == tomorrow.getYear() && dMonth == tomorrow.getMonthOfYear() && dDay == tomorrow.getDayOfMonth()) {
                        notLiveDay.setText(mContext.getString(R.string.tomorrow));
                        notLiveHour.setText(date.toString("HH:mm"));
                    } else {
                        // Every other day, past or later, shows the Spanish weekday and two-digit
                        // day, e.g. a Sunday the 9th gives "domingo 09".
                        notLiveDay.setText(date.dayOfWeek().getAsText(new Locale("es", "ES")) + " " + date.toString("dd"));
                        notLiveHour.setText(date.toString("HH:mm"));
                    }
                } catch (Exception e) {
                    // Blank labels prevent a recycled card from keeping the previous item's day
                    // and hour.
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
