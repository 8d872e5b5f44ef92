/*
 * Feeds a RecyclerView with player tracks and turns a tap on a row into a track switch. The
 * constructor filters the incoming list, and when the first kept track is a text track it puts a
 * "disabled" row at the top. Each bound row then shows a cleaned-up track name and a check mark
 * for the track now playing. A tap goes to whichever player activity the Context is,
 * VodPlayerActivity or LivePlayerActivity, and then closes the owning dialog fragment, so the
 * Context must be one of those two for taps to do anything.
 */
package com.sytenex.androidtv.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.sytenex.androidtv.Activity.LivePlayerActivity;
import com.sytenex.androidtv.Activity.VodPlayerActivity;
import com.sytenex.androidtv.CustomObject.PlayerTrack;
import com.sytenex.androidtv.Dialog.VideoTrackSelectorDialogFragment;
import com.sytenex.androidtv.R;

import java.util.ArrayList;
import java.util.List;

public class PlayerTrackAdapter extends RecyclerView.Adapter<PlayerTrackAdapter.TrackViewHolder> {
    private Context mContext;
    /**
     * Track shown as selected; null means no track of this kind is current, which moves the check
     * mark to the matching disabled row.
     */
    private PlayerTrack mCurrentAudioTrack;
    private PlayerTrack mCurrentSubtitlesTrack;


    /**
     * Filtered list built by the constructor; configureDisableOption may insert at index 0, so
     * subtitle rows sit one position after their place in the filtered list.
     */
    private List<PlayerTrack> mTrackList;
    /**
     * Dismissed only after a track selection call returns.
     */
    private VideoTrackSelectorDialogFragment mDialogFragment;

    public PlayerTrackAdapter(Context context,
                              List<PlayerTrack> trackList,
                              PlayerTrack currentAudioTrack,
                              PlayerTrack currentSubtitlesTrack,
                              VideoTrackSelectorDialogFragment dialogFragment) {
        mContext = context;
        // CEA-608 closed captions are left out of the selectable tracks
        List<PlayerTrack> filteredTracks = new ArrayList<>();
        // An exception part way through the scan keeps the tracks added before it and drops the
        // rest.
        try {
            if (trackList != null && !trackList.isEmpty()) {
                for (int i = 0; i < trackList.size(); i++) {
                    // Tracks with no Format or no sample MIME type are dropped as well, e.g. [aac,
                    // cea-608, no-format] keeps only aac.
                    if (trackList.get(i).getFormat() != null && trackList.get(i).getFormat().sampleMimeType != null
                            && !trackList.get(i).getFormat().sampleMimeType.equalsIgnoreCase("application/cea-608")) {
                        filteredTracks.add(trackList.get(i));
                    }
                }
            }
        } catch (Exception ex) {
        }
        // A new list, so the insertion done by configureDisableOption never changes the caller's
        // list.
        mTrackList = filteredTracks;
        mCurrentAudioTrack = currentAudioTrack;
        mCurrentSubtitlesTrack = currentSubtitlesTrack;
        mDialogFragment = dialogFragment;
        // Must run after mTrackList is assigned, since it reads and modifies that list.
        configureDisableOption();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflate(R.layout.player_track_viewholder, parent));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.setData(mTrackList.get(position));
    }

    private View inflate(int layout, ViewGroup container) {
        return LayoutInflater.from(mContext).inflate(
                layout, container, false);
    }

    @Override
    public int getItemCount() {
        return mTrackList != null ? mTrackList.size() : 0;
    }

    // For subtitle lists, prepend an entry that turns subtitles off
    private void configureDisableOption() {
        // Only the first element's type is checked, so the list counts as subtitles when it starts
        // with a text track; audio lists get no entry added here.
        if (mTrackList != null && !mTrackList.isEmpty() && mTrackList.get(0).getTrackType() == C.TRACK_TYPE_TEXT) {
            PlayerTrack track = new PlayerTrack();
            track.setDisableOptionSubtitle(true);
            mTrackList.add(0, track);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitle;
        private View mCheck;
        private PlayerTrack mTrack;

        public TrackViewHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mCheck = itemView.findViewById(R.id.check);
        }

        /**
         * Picks one of three row kinds: audio off, subtitles off, or a real track.
         */
        public void setData(PlayerTrack track) {
            mTrack = track;
            if (mTrack.isDisableOptionAudio()) {
                mTitle.setText(R.string.disabled);
                // The check shows on this row exactly when no audio track is current.
                mCheck.setVisibility(mCurrentAudioTrack == null ? View.VISIBLE : View.GONE);

            } else if (mTrack.isDisableOptionSubtitle()) {
                mTitle.setText(R.string.disabled);
                mCheck.setVisibility(mCurrentSubtitlesTrack == null ? View.VISIBLE : View.GONE);
            } else {
                if (mTrack.isAudioPurpose()) {
                    // DefaultTrackNameProvider builds a label from the Format, then fixed
                    // substrings are swapped for other string resources.
                    String title = new DefaultTrackNameProvider(mContext.getResources()).getTrackName(mTrack.getFormat());
                    if (title != null) {
                        // The replacements run in this order on the whole label, so a later
                        // pattern also sees text produced by an earlier one.
                        title = title.replace(mContext.getString(R.string.spanish_exotrack), mContext.getString(R.string.castilian));
                        title = title.replace(mContext.getString(R.string.spanish_exotrack2), mContext.getString(R.string.spanish_exotrack3));
                        title = title.replace(mContext.getString(R.string.qaa), mContext.getString(R.string.original_version));
                        title = title.replace(mContext.getString(R.string.unknown_exotrack), mContext.getString(R.string.by_default_exotrack));
                    } else {
                        title = "";
                    }
                    // Upper-cases only the first character, e.g. "english" becomes "English".
                    title = title.substring(0, 1).toUpperCase() + title.substring(1);
                    mTitle.setText(title);
                } else {
                    String title = new DefaultTrackNameProvider(mContext.getResources()).getTrackName(mTrack.getFormat());

                    // If any step throws, title keeps the value it had at that point and that
                    // value is still shown.
                    try {
                        if (title != null) {
                            title = title.replace(mContext.getString(R.string.spanish_exotrack), mContext.getString(R.string.castilian));
                            title = title.replace(mContext.getString(R.string.spanish_exotrack2), mContext.getString(R.string.spanish_exotrack3));
                            title = title.replace(mContext.getString(R.string.qaa), mContext.getString(R.string.original_version));
                            title = title.replace(mContext.getString(R.string.unknown_exotrack), mContext.getString(R.string.by_default_exotrack));
                        }
                        title = title.substring(0, 1).toUpperCase() + title.substring(1);
                        // Keep only the part before the first comma
                        if (title.contains(",")) {
                            // For "English, SDH" the split gives "English" and " SDH", and only
                            // "English" is kept.
                            String[] split = title.split(",");
                            title = split[0];
                        }
                    } catch (Exception ex) {
                    }
                    mTitle.setText(title);
                }
                // Matches on Format equality rather than object identity, so an equal Format in a
                // different PlayerTrack still gets the check; audio is tested before subtitles.
                if (mCurrentAudioTrack != null && mTrack.getFormat().equals(mCurrentAudioTrack.getFormat())) {
                    mCheck.setVisibility(View.VISIBLE);
                } else if (mCurrentSubtitlesTrack != null && mTrack.getFormat().equals(mCurrentSubtitlesTrack.getFormat())) {
                    mCheck.setVisibility(View.VISIBLE);
                } else {
                    mCheck.setVisibility(View.GONE);
                }
            }
            // The listener is set again on every bind, so a recycled holder acts on the track it
            // was last given.
            this.itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            try {
                if (mTrack != null && mContext != null && mContext instanceof VodPlayerActivity && ((VodPlayerActivity) mContext).getVodPlayer() != null) {
                    ((VodPlayerActivity) mContext).getVodPlayer().selectTrack(mTrack);
                    // Comes after selectTrack, so a selection that throws leaves the dialog open.
                    mDialogFragment.dismiss();
                } else if (mTrack != null && mContext != null && mContext instanceof LivePlayerActivity && ((LivePlayerActivity) mContext).getLivePlayer() != null) {
                    ((LivePlayerActivity) mContext).getLivePlayer().selectTrack(mTrack);
                    mDialogFragment.dismiss();
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the item id.
        return position;
    }
}
