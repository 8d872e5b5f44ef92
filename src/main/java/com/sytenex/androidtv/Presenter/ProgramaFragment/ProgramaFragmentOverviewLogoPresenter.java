/*
 * Shows the details row's image in the logo area of a full-width details overview. For a
 * ProgramaFragmentOverviewRowObj item it adds two things: a promo card, using the program's promo
 * title or text, and an age badge, when the selected video has an age-range uid. The inner
 * ViewHolder returns the parent presenter and parent view holder fields that the full-width
 * presenter fills in. onBindViewHolder uses them to tell the parent that the logo is bound, but
 * only when the row carries an image drawable.
 */
package com.sytenex.androidtv.Presenter.ProgramaFragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;

import com.sytenex.androidtv.CustomObject.ProgramaFragmentOverviewRowObj;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Utils.AgeRangeUtils;

public class ProgramaFragmentOverviewLogoPresenter extends DetailsOverviewLogoPresenter {

    private Context mContext;

    public ProgramaFragmentOverviewLogoPresenter(Context context) {
        mContext = context;
    }


    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ProgramaFragmentOverviewLogoPresenter.ViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.programa_fragment_overview_logo_presenter, parent, false));
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {

        DetailsOverviewRow row = (DetailsOverviewRow) item;
        ImageView imageView = viewHolder.view.findViewById(R.id.image);
        imageView.setImageDrawable(row.getImageDrawable());

        ViewHolder vh = (ViewHolder) viewHolder;
        // In leanback this is true only when the row has an image drawable; only then does the
        // parent presenter get the logo callback.
        if (isBoundToImage(vh, (DetailsOverviewRow) item)) {
            vh.getParentPresenter().notifyOnBindLogo(vh.getParentViewHolder());
        }

        // Every overlay below depends on this item type; for other items, the promo card and the
        // badge keep their recycled state.
        if (row.getItem() != null && row.getItem() instanceof ProgramaFragmentOverviewRowObj) {
            ProgramaFragmentOverviewRowObj obj = (ProgramaFragmentOverviewRowObj)row.getItem();
            // The card shows when either promo field is non-null, and the text prefers the title.
            // Example: title null and text "New season" gives "New season". obj.getProgram() is
            // read with no null check, so the row object must carry a program.
            viewHolder.view.findViewById(R.id.promo_card).setVisibility(obj.getProgram().getPromoTitle() != null || obj.getProgram().getPromoText() != null ? View.VISIBLE : View.GONE);
            ((TextView)viewHolder.view.findViewById(R.id.promo_text)).setText(obj.getProgram().getPromoTitle() != null ? obj.getProgram().getPromoTitle() : obj.getProgram().getPromoText());
            // The badge needs both a selected video and its age-range uid; AgeRangeUtils turns the
            // uid into the drawable resource.
            if (obj.getSelectedVideo() != null && obj.getSelectedVideo().getAgeRangeUid() != null) {
                viewHolder.view.findViewById(R.id.age_img).setVisibility(View.VISIBLE);
                ((ImageView)viewHolder.view.findViewById(R.id.age_img)).setImageResource(AgeRangeUtils.getAgeRangeDrawable(obj.getSelectedVideo().getAgeRangeUid()));
            } else {
                // Hiding the badge clears one left over from a video bound earlier into this
                // recycled view.
                viewHolder.view.findViewById(R.id.age_img).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inner, non-static holder: its getters return the parent fields, typed as
     * FullWidthDetailsOverviewRowPresenter and its ViewHolder.
     */
    class ViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {

        public ViewHolder(View view) {
            super(view);
        }

        @Override
        public FullWidthDetailsOverviewRowPresenter getParentPresenter() {
            return mParentPresenter;
        }

        @Override
        public FullWidthDetailsOverviewRowPresenter.ViewHolder getParentViewHolder() {
            return mParentViewHolder;
        }
    };
}
