package com.sytenex.androidtv.Presenter.ProgramaFragment;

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

import java.util.List;

/**
 * Binds the text details of the programme: title, the selected video's title when the screen was
 * opened for a video, description, type, channel, age range and genres. As in
 * ProgramaArteFragmentOverviewRowPresenter, each field is a label/value pair hidden together when
 * its data is missing.
 */
public class ProgramaFragmentOverviewRowPresenter extends Presenter {

    private Context mContext;

    public ProgramaFragmentOverviewRowPresenter(Context context) {
        super();
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        // No parent is passed, as in the Arte overview, so the root's layout_ attributes are not
        // applied when inflating.
        View view = LayoutInflater.from(mContext)
                .inflate(R.layout.programa_fragment_overview_row_presenter, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        // Any other item type, or a null programme, leaves the views as the previous bind set
        // them.
        if (item instanceof ProgramaFragmentOverviewRowObj) {
            Item program = ((ProgramaFragmentOverviewRowObj) item).getProgram();
            Item video = ((ProgramaFragmentOverviewRowObj) item).getSelectedVideo();
            if (program != null) {
                ((TextView) viewHolder.view.findViewById(R.id.details_info_title)).setText(program.getTitle());

                // Only a screen opened for a video has a selected video; its title goes under the
                // programme's.
                viewHolder.view.findViewById(R.id.details_info_subtitle).setVisibility(video != null && video.getLongTitle() != null ? View.VISIBLE : View.GONE);
                ((TextView) viewHolder.view.findViewById(R.id.details_info_subtitle)).setText(video != null && video.getLongTitle() != null ? video.getLongTitle() : "");

                //DESCRIPTION
                viewHolder.view.findViewById(R.id.details_info_description).setVisibility(program.getDescription() != null ? View.VISIBLE : View.GONE);
                ((TextView) viewHolder.view.findViewById(R.id.details_info_description)).setText(program.getDescription() != null ? TextUtils.stripHtml(program.getDescription()).trim() : "");

                //TYPE
                viewHolder.view.findViewById(R.id.details_info_type_title).setVisibility(program.getProgramType() != null ? View.VISIBLE : View.GONE);
                viewHolder.view.findViewById(R.id.details_info_type).setVisibility(program.getProgramType() != null ? View.VISIBLE : View.GONE);
                ((TextView) viewHolder.view.findViewById(R.id.details_info_type)).setText(program.getProgramType() != null ? program.getProgramType().trim() : "");

                //CHANNEL
                viewHolder.view.findViewById(R.id.details_info_channel_title).setVisibility(program.getChannel() != null && program.getChannel().getTitle() != null ? View.VISIBLE : View.GONE);
                viewHolder.view.findViewById(R.id.details_info_channel).setVisibility(program.getChannel() != null && program.getChannel().getTitle() != null ? View.VISIBLE : View.GONE);
                ((TextView) viewHolder.view.findViewById(R.id.details_info_channel)).setText(program.getChannel() != null && program.getChannel().getTitle() != null ? program.getChannel().getTitle().trim() : "");

                //AGE
                viewHolder.view.findViewById(R.id.details_info_age_title).setVisibility(program.getAgeRange() != null ? View.VISIBLE : View.GONE);
                viewHolder.view.findViewById(R.id.details_info_age).setVisibility(program.getAgeRange() != null ? View.VISIBLE : View.GONE);
                ((TextView) viewHolder.view.findViewById(R.id.details_info_age)).setText(program.getAgeRange() != null ? program.getAgeRange().trim() : "");

                //GENRES
                viewHolder.view.findViewById(R.id.details_info_genre_title).setVisibility(program.getGeneros() != null && !program.getGeneros().isEmpty() ? View.VISIBLE : View.GONE);
                viewHolder.view.findViewById(R.id.details_info_genre).setVisibility(program.getGeneros() != null && !program.getGeneros().isEmpty() ? View.VISIBLE : View.GONE);
                if (program.getGeneros() != null) {
                    // One genre per line; entries with null text are skipped.
                    List<Genero> genres = program.getGeneros();
                    StringBuilder textResult = new StringBuilder();
                    for (Genero genre : genres) {
                        if (genre.getGeneroInf() != null) {
                            if (textResult.length() != 0) {
                                textResult.append("\n");
                            }
                            textResult.append(genre.getGeneroInf().trim());
                        }
                    }
                    ((TextView) viewHolder.view.findViewById(R.id.details_info_genre)).setText(textResult);
                }
            }
        }
    }

    /**
     * Nothing is cleared on unbind. Views keep their content until the next bind overwrites it.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
