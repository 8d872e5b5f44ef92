/*
 * Fills the details text panel from the selected video of a ProgramaFragmentOverviewRowObj: a
 * title and an HTML-stripped subtitle, then label/value view pairs for emission date, expiration
 * date, channel, age range, description, duration, director, producer, showman, casting and
 * genres. Each pair is VISIBLE when its value is present and GONE otherwise; duration counts as
 * present when it is non-zero, and the others when they are non-null. Producer, director, showman
 * and casting arrive as pipe-separated strings and are written one trimmed entry per line. An item
 * of another type, or a null selected video, leaves every view as it was.
 */
package com.sytenex.androidtv.Presenter.ProgramaArteFragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.sytenex.androidtv.ApiObject.Api.Genero;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.CustomObject.ProgramaFragmentOverviewRowObj;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Utils.TextUtils;
import com.sytenex.androidtv.Utils.VideoDurationUtils;

import java.util.List;

public class ProgramaArteFragmentOverviewRowPresenter extends Presenter {

    private Context mContext;

    public ProgramaArteFragmentOverviewRowPresenter(Context context) {
        super();
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.programa_arte_fragment_overview_row_presenter, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // Any other item type skips the whole bind, so a recycled view keeps its earlier content.
        if (item instanceof ProgramaFragmentOverviewRowObj) {
            Item video = ((ProgramaFragmentOverviewRowObj)item).getSelectedVideo();
            // With no selected video nothing is written, not even the title.
            if (video != null) {
                ((TextView) viewHolder.view.findViewById(R.id.details_info_title)).setText(video.getLongTitle());
                ((TextView) viewHolder.view.findViewById(R.id.details_info_subtitle)).setText(TextUtils.stripHtml(video.getDescription()));

                // The label and its value share one null test, so they always appear or disappear
                // together; the formatted date is written even when the views end up GONE.
                viewHolder.view.findViewById(R.id.details_info_emission_title).setVisibility(video.getDateOfEmission() != null ? View.VISIBLE : View.GONE);
                viewHolder.view.findViewById(R.id.details_info_emission).setVisibility(video.getDateOfEmission() != null ? View.VISIBLE : View.GONE);
                ((TextView) viewHolder.view.findViewById(R.id.details_info_emission)).setText(TextUtils.getCorrectFormatDate(mContext, video.getDateOfEmission()));

                // Same pattern as emission: both expiration views follow one null test on the
                // expiration date.
                viewHolder.view.findViewById(R.id.details_info_expiration_date_title).setVisibility(video.getExpirationDate() != null ? View.VISIBLE : View.GONE);
                viewHolder.view.findViewById(R.id.details_info_expiration_date).setVisibility(video.getExpirationDate() != null ? View.VISIBLE : View.GONE);
                ((TextView) viewHolder.view.findViewById(R.id.details_info_expiration_date)).setText(TextUtils.getCorrectFormatDate(mContext, video.getExpirationDate()));

                // The channel needs both the channel object and its title; when either is missing
                // the value view gets an empty string, so no text from an earlier bind is left in
                // it.
                viewHolder.view.findViewById(R.id.details_info_channel_title).setVisibility(video.getChannel()!=null && video.getChannel().getTitle() != null ? View.VISIBLE : View.GONE);
                viewHolder.view.findViewById(R.id.details_info_channel).setVisibility(video.getChannel()!=null && video.getChannel().getTitle() != null ? View.VISIBLE : View.GONE);
                ((TextView) viewHolder.view.findViewById(R.id.details_info_channel)).setText(video.getChannel()!=null && video.getChannel().getTitle() != null ? video.getChannel().getTitle().trim() : "");

                // The age range is trimmed before display; when it is null the views are hidden
                // and the text is cleared to "".
                viewHolder.view.findViewById(R.id.details_info_age_title).setVisibility(video.getAgeRange() != null ? View.VISIBLE : View.GONE);
                viewHolder.view.findViewById(R.id.details_info_age).setVisibility(video.getAgeRange() != null ? View.VISIBLE : View.GONE);
                ((TextView) viewHolder.view.findViewById(R.id.details_info_age)).setText(video.getAgeRange() != null ? video.getAgeRange().trim() : "");

                //DESCRIPTION
                viewHolder.view.findViewById(R.id.details_info_description_title).setVisibility(video.getDescription() != null ? View.VISIBLE : View.GONE);
                // The value gets stripped HTML and is also trimmed, unlike the subtitle above,
                // which shows the same stripped description untrimmed.
                viewHolder.view.findViewById(R.id.details_info_description).setVisibility(video.getDescription() != null ? View.VISIBLE : View.GONE);
                ((TextView) viewHolder.view.findViewById(R.id.details_info_description)).setText(video.getDescription() != null ? TextUtils.stripHtml(video.getDescription()).trim() : "");

                //DURATION
                viewHolder.view.findViewById(R.id.details_info_duration_title).setVisibility(0 != video.getDuration()? View.VISIBLE : View.GONE);
                // A zero duration is treated as absent; any non-zero value is formatted by
                // VideoDurationUtils.
                viewHolder.view.findViewById(R.id.details_info_duration).setVisibility(0 != video.getDuration()? View.VISIBLE : View.GONE);
                ((TextView) viewHolder.view.findViewById(R.id.details_info_duration)).setText(0 != video.getDuration() ? VideoDurationUtils.getDurationWellFormed(video.getDuration()) : "");

                //DIRECTOR
                viewHolder.view.findViewById(R.id.details_info_director_title).setVisibility(video.getDirector() != null ? View.VISIBLE : View.GONE);
                viewHolder.view.findViewById(R.id.details_info_director).setVisibility(video.getDirector() != null ? View.VISIBLE : View.GONE);
                // When the director is null the text is not cleared; only the GONE visibility
                // hides any earlier value.
                if (video.getDirector() != null) {
                    // The pipe is escaped because split takes a regex, where a bare | means
                    // alternation. Example: "Ana | Luis" gives ["Ana ", " Luis"], which becomes
                    // "Ana\nLuis".
                    String[] split = video.getDirector().split("\\|");
                    if (split != null) {
                        StringBuilder textResult = new StringBuilder();
                        for (int x = 0; x < split.length; x++) {
                            // A newline goes before each entry but the first, so the result has no
                            // leading or trailing break. Java's split drops trailing empty
                            // entries, so "A|B|" gives two lines, while "A||B" gives a blank
                            // middle line.
                            if (x != 0) {
                                textResult.append("\n");
                            }
                            textResult.append(split[x].trim());
                        }
                        ((TextView) viewHolder.view.findViewById(R.id.details_info_director)).setText(textResult);
                    }
                }

                //PRODUCEDBY
                viewHolder.view.findViewById(R.id.details_info_producedby_title).setVisibility(video.getProducedBy() != null ? View.VISIBLE : View.GONE);
                viewHolder.view.findViewById(R.id.details_info_producedby).setVisibility(video.getProducedBy() != null ? View.VISIBLE : View.GONE);
                // Same pipe-to-lines conversion as the director, applied to the producer string.
                if (video.getProducedBy() != null) {
                    String[] split = video.getProducedBy().split("\\|");
                    if (split != null) {
                        StringBuilder textResult = new StringBuilder();
                        for (int x = 0; x < split.length; x++) {
                            if (x != 0) {
                                textResult.append("\n");
                            }
                            textResult.append(split[x].trim());
                        }
                        ((TextView) viewHolder.view.findViewById(R.id.details_info_producedby)).setText(textResult);
                    }
                }

                //SHOWMAN
                viewHolder.view.findViewById(R.id.details_info_showman_title).setVisibility(video.getShowMan() != null ? View.VISIBLE : View.GONE);
                viewHolder.view.findViewById(R.id.details_info_showman).setVisibility(video.getShowMan() != null ? View.VISIBLE : View.GONE);
                // Same conversion again for the showman string; a null value leaves the old text
                // in the hidden view.
                if (video.getShowMan() != null) {
                    String[] split = video.getShowMan().split("\\|");
                    if (split != null) {
                        StringBuilder textResult = new StringBuilder();
                        for (int x = 0; x < split.length; x++) {
                            if (x != 0) {
                                textResult.append("\n");
                            }
                            textResult.append(split[x].trim());
                        }
                        ((TextView) viewHolder.view.findViewById(R.id.details_info_showman)).setText(textResult);
                    }
                }

                //CASTING
                viewHolder.view.findViewById(R.id.details_info_casting_title).setVisibility(video.getCasting() != null ? View.VISIBLE : View.GONE);
                viewHolder.view.findViewById(R.id.details_info_casting).setVisibility(video.getCasting() != null ? View.VISIBLE : View.GONE);
                // Casting follows the same rule: each pipe-separated name is trimmed and placed on
                // its own line.
                if (video.getCasting() != null) {
                    String[] split = video.getCasting().split("\\|");
                    if (split != null) {
                        StringBuilder textResult = new StringBuilder();
                        for (int x = 0; x < split.length; x++) {
                            if (x != 0) {
                                textResult.append("\n");
                            }
                            textResult.append(split[x].trim());
                        }
                        ((TextView) viewHolder.view.findViewById(R.id.details_info_casting)).setText(textResult);
                    }
                }

                //GENRES
                viewHolder.view.findViewById(R.id.details_info_genre_title).setVisibility(video.getGeneros() != null ? View.VISIBLE : View.GONE);
                viewHolder.view.findViewById(R.id.details_info_genre).setVisibility(video.getGeneros() != null ? View.VISIBLE : View.GONE);
                // A null list hides both genre views, but an empty list still shows the label with
                // an empty value.
                if (video.getGeneros() != null) {
                    List<Genero> genres = video.getGeneros();
                    if (genres != null) {
                        StringBuilder textResult = new StringBuilder();
                        for (int x = 0; x < genres.size(); x++) {
                            // Entries with null text are skipped, and a separator goes only between
                            // written entries. Example: [null, "Drama"] gives "Drama".
                            if (genres.get(x).getGeneroInf() != null) {
                                if (textResult.length() != 0) {
                                    textResult.append("\n");
                                }
                                textResult.append(genres.get(x).getGeneroInf().trim());
                            }
                        }
                        ((TextView) viewHolder.view.findViewById(R.id.details_info_genre)).setText(textResult);
                    }
                }
            }
        }
    }

    /**
     * Nothing is released or cleared here; the views keep their bound text until the next bind
     * writes over it.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
