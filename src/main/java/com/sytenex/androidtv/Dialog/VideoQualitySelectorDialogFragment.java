/*
 * Shows a list of video qualities for the VOD player and hands the chosen one back to it.
 * newInstance stores the activity, the track list and the current track in plain fields.
 * onCreateView builds a RecyclerView whose QualityAdapter reads those fields, and each row's click
 * goes through selectTrack to the activity's VodPlayer. Cancelling instead reaches onCancel, which
 * asks the same player to play again. The fields are not put in an arguments bundle, so the dialog
 * must be created through newInstance.
 */
package com.sytenex.androidtv.Dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Activity.VodPlayerActivity;
import com.sytenex.androidtv.CustomObject.PlayerTrack;
import com.sytenex.androidtv.R;

import java.util.List;

/**
 * Lists the video qualities of the current video. A click fixes that quality on the VOD player
 * (the current one again goes back to adaptive) and closes the dialog; closing it without a
 * choice resumes playback.
 */
public class VideoQualitySelectorDialogFragment extends DialogFragment {

    /**
     * Serves as the inflater context, the source of resources for track names, and the route to
     * the player. With any BaseActivity other than VodPlayerActivity, clicks and cancelling do
     * nothing.
     */
    private BaseActivity mContext;
    private List<PlayerTrack> mVideoTracks;
    private PlayerTrack mCurrentQualityTrack;

    public static VideoQualitySelectorDialogFragment newInstance(BaseActivity context, List<PlayerTrack> videoTracks, PlayerTrack currentQualityTrack) {
        VideoQualitySelectorDialogFragment fragment = new VideoQualitySelectorDialogFragment();
        fragment.mContext = context;
        fragment.mVideoTracks = videoTracks;
        fragment.mCurrentQualityTrack = currentQualityTrack;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracks live only in memory; a dialog recreated without them closes.
        if (mContext == null) {
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_quality_selector_dialog_fragment, container, false);
        // Without an activity or a track list, the inflated layout is shown with no list attached.
        if (mContext != null && mVideoTracks != null) {
            RecyclerView list = view.findViewById(R.id.video_quality_selector_list);
            list.setLayoutManager(new LinearLayoutManager(mContext));
            list.setAdapter(new QualityAdapter());
        }
        return view;
    }

    /**
     * Hands the track to the VOD player, which also resumes playback.
     */
    private void selectTrack(PlayerTrack track) {
        try {
            // The dialog closes only after the player has taken the track. If the activity is
            // another type, the player is null, or an exception is thrown, the dialog stays open.
            if (mContext instanceof VodPlayerActivity && ((VodPlayerActivity) mContext).getVodPlayer() != null) {
                ((VodPlayerActivity) mContext).getVodPlayer().selectTrack(track);
                dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The dialog framework calls this on back or an outside touch, not on the dismiss() in
     * selectTrack. So choosing a track does not also trigger performExternalPlay here.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        try {
            if (mContext instanceof VodPlayerActivity && ((VodPlayerActivity) mContext).getVodPlayer() != null) {
                ((VodPlayerActivity) mContext).getVodPlayer().performExternalPlay();
            }
        } catch (Exception ignored) {
        }
    }

    /*****************/
    /** ADAPTER     **/
    /*****************/

    /**
     * One row per quality, named by ExoPlayer's track name provider (e.g. "1280 × 720, 2.50 Mbps"),
     * with the check on the current one.
     */
    private class QualityAdapter extends RecyclerView.Adapter<QualityAdapter.QualityViewHolder> {

        @NonNull
        @Override
        public QualityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new QualityViewHolder(LayoutInflater.from(mContext).inflate(R.layout.player_track_viewholder, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull QualityViewHolder holder, int position) {
            holder.setData(mVideoTracks.get(position));
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows, so the empty list is still drawn without error.
            return mVideoTracks != null ? mVideoTracks.size() : 0;
        }

        class QualityViewHolder extends RecyclerView.ViewHolder {

            private final TextView mTitle;
            private final View mCheck;

            QualityViewHolder(View itemView) {
                super(itemView);
                mTitle = itemView.findViewById(R.id.title);
                mCheck = itemView.findViewById(R.id.check);
            }

            void setData(PlayerTrack track) {
                // A track with no Format gets an empty title rather than a name.
                mTitle.setText(track.getFormat() != null ? new DefaultTrackNameProvider(mContext.getResources()).getTrackName(track.getFormat()) : "");
                // Rows are matched by Format equality, not by position. Two tracks with equal
                // formats would both show the check, and a current track with a null Format checks
                // none.
                boolean isCurrent = mCurrentQualityTrack != null && track.getFormat() != null && track.getFormat().equals(mCurrentQualityTrack.getFormat());
                mCheck.setVisibility(isCurrent ? View.VISIBLE : View.GONE);
                // The listener is set again on every bind, so a recycled holder always sends the
                // track it currently shows.
                itemView.setOnClickListener(v -> selectTrack(track));
            }
        }
    }
}
