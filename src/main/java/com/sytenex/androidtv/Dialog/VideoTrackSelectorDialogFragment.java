package com.sytenex.androidtv.Dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Activity.VodPlayerActivity;
import com.sytenex.androidtv.Adapter.PlayerTrackAdapter;
import com.sytenex.androidtv.CustomObject.PlayerTrack;
import com.sytenex.androidtv.R;

import java.util.List;

/**
 * Lists the audio tracks and the subtitle tracks of the current video side by side, each with
 * {@link PlayerTrackAdapter}; a click selects the track on the player and closes the dialog.
 * Closing it without a choice resumes the VOD player, which was paused to show it.
 */
public class VideoTrackSelectorDialogFragment extends DialogFragment {

    private BaseActivity mContext;
    private List<PlayerTrack> mAudioTracks;
    private List<PlayerTrack> mSubtitleTracks;
    private PlayerTrack mCurrentAudioTrack;
    private PlayerTrack mCurrentSubtitlesTrack;

    public static VideoTrackSelectorDialogFragment newInstance(BaseActivity context,
                                                               List<PlayerTrack> audioTracks,
                                                               List<PlayerTrack> subtitleTracks,
                                                               PlayerTrack currentAudioTrack,
                                                               PlayerTrack currentSubtitlesTrack) {
        VideoTrackSelectorDialogFragment fragment = new VideoTrackSelectorDialogFragment();
        fragment.mContext = context;
        fragment.mAudioTracks = audioTracks;
        fragment.mSubtitleTracks = subtitleTracks;
        fragment.mCurrentAudioTrack = currentAudioTrack;
        fragment.mCurrentSubtitlesTrack = currentSubtitlesTrack;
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
        View view = inflater.inflate(R.layout.video_track_selector_dialog_fragment, container, false);
        if (mContext != null) {
            configureList(view.findViewById(R.id.video_track_selector_audio_layout), view.findViewById(R.id.video_track_selector_audio_list), mAudioTracks);
            configureList(view.findViewById(R.id.video_track_selector_subtitles_layout), view.findViewById(R.id.video_track_selector_subtitles_list), mSubtitleTracks);
        }
        return view;
    }

    /**
     * A column shows only when it has tracks.
     */
    private void configureList(View layout, RecyclerView list, List<PlayerTrack> tracks) {
        if (tracks == null || tracks.isEmpty()) {
            layout.setVisibility(View.GONE);
            return;
        }
        list.setLayoutManager(new LinearLayoutManager(mContext));
        list.setAdapter(new PlayerTrackAdapter(mContext, tracks, mCurrentAudioTrack, mCurrentSubtitlesTrack, this));
    }

    /**
     * Back closes the dialog without a choice: the VOD player resumes. The live player has no
     * such hook and stays paused.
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
}
