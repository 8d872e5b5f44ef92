/*
 * Binds a live-channel Item into a card that holds two alternative layouts, one for items on air
 * and one for upcoming items, and shows exactly one of them per bind. The on-air branch loads the
 * picture and logo through RTVEPlayGlide and sets the title, the optional antetitle and a progress
 * bar. The upcoming branch loads the same images and labels the start as today, tomorrow or a
 * Spanish weekday, relative to the DateTime given to the constructor.
 */
package com.sytenex.androidtv.Presenter.Directos;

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

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DirectosFragmentRowPresenter extends Presenter {

    private Context mContext;
    /**
     * Reference instant for the today/tomorrow labels; it is fixed at construction, so a presenter
     * kept past midnight still labels relative to the earlier day.
     */
    private DateTime mNow;

    public DirectosFragmentRowPresenter(Context context, DateTime now) {
        mContext = context;
        mNow = now;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(mContext);

        // attachToRoot is false, so the card is only inflated here and the row adds it to parent
        // itself.
        View view = inflater.inflate(R.layout.directo_fragment_row_presenter, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object o) {
        // Every child is looked up again on each bind because the plain ViewHolder caches none of
        // them.
        ImageView liveImage = viewHolder.view.findViewById(R.id.image_live);
        ImageView notLiveImage = viewHolder.view.findViewById(R.id.image_not_live);
        ImageView liveLogo = viewHolder.view.findViewById(R.id.logo_live);
        ImageView notLiveLogo = viewHolder.view.findViewById(R.id.logo_not_live);
        TextView liveTitle = viewHolder.view.findViewById(R.id.title_live);
        TextView notLiveTitle = viewHolder.view.findViewById(R.id.title_not_live);
        TextView liveAnteTitle = viewHolder.view.findViewById(R.id.antetitle_live);
        TextView notLiveAnteTitle = viewHolder.view.findViewById(R.id.antetitle_not_live);
        ProgressBar liveProgress = viewHolder.view.findViewById(R.id.progress_live);
        View notLiveContainer = viewHolder.view.findViewById(R.id.not_live_container);
        TextView notLiveDay = viewHolder.view.findViewById(R.id.not_live_day);
        TextView notLiveHour = viewHolder.view.findViewById(R.id.not_live_hour);
        View liveLayout = viewHolder.view.findViewById(R.id.live_layout);
        View notLiveLayout = viewHolder.view.findViewById(R.id.not_live_layout);

        // Anything other than an Item is ignored, so a recycled card keeps whatever the previous
        // bind left.
        if (o instanceof Item) {
            final Item item = (Item) o;

            if (item.isLive()) {
                // Both layouts get their visibility set in each branch, because a recycled card
                // may still show the other state.
                liveLayout.setVisibility(View.VISIBLE);
                notLiveLayout.setVisibility(View.GONE);
                // The thumbnail is used only when the item is a thumbnailer and its thumb is
                // non-null, else the main image; with memory cache skipped and disk caching off,
                // each bind fetches again, and exceptions while building the request are caught
                // and ignored.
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
                // The antetitle shows only for a non-null, non-empty string, but its text is set
                // every time so a previous item's text never lingers.
                liveAnteTitle.setVisibility(item.getAntetitulo() != null && !item.getAntetitulo().isEmpty() ? View.VISIBLE : View.GONE);
                liveAnteTitle.setText(item.getAntetitulo());
                // A percentage of 0 hides the bar; any other value, e.g. 45, sets the progress to
                // 45 and shows it.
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
                notLiveAnteTitle.setVisibility(item.getAntetitulo() != null && !item.getAntetitulo().isEmpty() ? View.VISIBLE : View.GONE);
                notLiveAnteTitle.setText(item.getAntetitulo());
                notLiveTitle.setText(item.getTitulo());
                // Only a tipo equal to "peticion" hides notLiveContainer; any other tipo, null
                // included, shows it.
                notLiveContainer.setVisibility(item.getTipo() != null && item.getTipo().equals("peticion") ? View.GONE : View.VISIBLE);

                try {
                    // The start string is read as Madrid local time, e.g. a time part of 21:30:00
                    // shows as 21:30. If inicio is null or doesn't match the pattern, parsing
                    // throws and both labels are cleared.
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(DateTimeZone.forID("Europe/Madrid"));
                    // The parsed DateTime is in the Madrid zone, so the year, month and day read
                    // below are Madrid calendar fields.
                    DateTime date = formatter.parseDateTime(item.getInicio());
                    int dYear = date.getYear();
                    int dMonth = date.getMonthOfYear();
                    int dDay = date.getDayOfMonth();
                    int nYear = mNow.getYear();
                    int nMonth = mNow.getMonthOfYear();
                    int nDay = mNow.getDayOfMonth();
                    // plusDays rolls over month and year, e.g. mNow on the 31st gives the 1st of
                    // the next month, which is why all three fields are compared.
                    DateTime tomorrow = mNow.plusDays(1);

                    // Only the calendar day is compared, so a start at 23:50 on mNow's day still
                    // gets the today label.
                    if (dYear == nYear && dMonth == nMonth && dDay == nDay) {
                        notLiveDay.setText(mContext.getString(R.string.today));
                        notLiveHour.setText(date.toString("HH:mm"));
                    } else if (dYear == tomorrow.getYear() && dMonth == tomorrow.getMonthOfYear() && dDay == tomorrow.getDayOfMonth()) {
                        notLiveDay.setText(mContext.getString(R.string.tomorrow));
                        notLiveHour.setText(date.toString("HH:mm"));
                    } else {
                        // Any other day, past or later, shows the Spanish weekday plus the
                        // zero-padded day, e.g. a Friday the 7th gives "viernes 07".
                        notLiveDay.setText(date.dayOfWeek().getAsText(new Locale("es", "ES")) + " " + date.toString("dd"));
                        notLiveHour.setText(date.toString("HH:mm"));
                    }
                } catch (Exception e) {
                    // Clearing both labels stops a recycled card from showing the previous item's
                    // day and hour.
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
