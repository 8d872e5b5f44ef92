/*
 * Shows the details row's image in the logo area of a full-width details overview. When the row's
 * item is a ProgramaFragmentOverviewRowObj whose selected video has an age-range uid, it also
 * shows an age badge. The inner ViewHolder returns the parent presenter and parent view holder
 * fields that the full-width presenter fills in. Through them, onBindViewHolder notifies the
 * parent once the image is bound, so the parent can place the logo.
 */
package com.sytenex.androidtv.Presenter.ProgramaArteFragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;

import com.sytenex.androidtv.CustomObject.ProgramaFragmentOverviewRowObj;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Utils.AgeRangeUtils;

public class ProgramaArteFragmentOverviewLogoPresenter extends DetailsOverviewLogoPresenter {

    private Context mContext;

    public ProgramaArteFragmentOverviewLogoPresenter(Context context) {
        mContext = context;
    }


    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new ProgramaArteFragmentOverviewLogoPresenter.ViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.programa_arte_fragment_overview_logo_presenter, parent, false));
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {

        DetailsOverviewRow row = (DetailsOverviewRow) item;
        ImageView imageView = viewHolder.view.findViewById(R.id.image);
        imageView.setImageDrawable(row.getImageDrawable());

        ViewHolder vh = (ViewHolder) viewHolder;
        // In leanback, isBoundToImage is true only when the holder is non-null and the row has an
        // image drawable, so a row without an image never sends the logo notification.
        if (isBoundToImage(vh, (DetailsOverviewRow) item)) {
            vh.getParentPresenter().notifyOnBindLogo(vh.getParentViewHolder());
        }

        // Only ProgramaFragmentOverviewRowObj items touch the badge; for any other item, age_img
        // keeps whatever state the recycled view had.
        if (row.getItem() != null && row.getItem() instanceof ProgramaFragmentOverviewRowObj) {
            ProgramaFragmentOverviewRowObj obj = (ProgramaFragmentOverviewRowObj)row.getItem();
            if (obj.getSelectedVideo() != null && obj.getSelectedVideo().getAgeRangeUid() != null) {
                // AgeRangeUtils maps the uid to a drawable resource, so the badge always matches
                // the selected video's rating.
                viewHolder.view.findViewById(R.id.age_img).setVisibility(View.VISIBLE);
                ((ImageView)viewHolder.view.findViewById(R.id.age_img)).setImageResource(AgeRangeUtils.getAgeRangeDrawable(obj.getSelectedVideo().getAgeRangeUid()));
            } else {
                // Hiding the badge here stops a recycled view from keeping the badge of a video
                // bound earlier.
                viewHolder.view.findViewById(R.id.age_img).setVisibility(View.GONE);
            }
        }
    }

    /**
     * An inner, non-static class, so each holder keeps a reference to its presenter; the getters
     * return the parent fields typed as the full-width presenter.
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
