package com.sytenex.androidtv.Player.Components;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.smartadserver.android.instreamsdk.plugin.SVSContentPlayerPlugin;

/**
 * Content player for the ad manager: pauses the ExoPlayer (and hides its view) while an ad break
 * runs and resumes it afterwards. The players pass no view, so a null view is simply skipped.
 * Player calls are posted to the player's application looper.
 */
public class SVSExoPlayerPlugin implements SVSContentPlayerPlugin {

    private final ExoPlayer mPlayer;
    private final View mExoPlayerView;
    private final ViewGroup mContentPlayerContainer;
    private final boolean isLive;
    private final Handler mHandler;

    public SVSExoPlayerPlugin(ExoPlayer player, View exoPlayerView, ViewGroup contentPlayerContainer, boolean isLive) {
        this.mPlayer = player;
        this.mExoPlayerView = exoPlayerView;
        this.mContentPlayerContainer = contentPlayerContainer;
        this.isLive = isLive;
        this.mHandler = new Handler(player.getApplicationLooper());
    }

    @Override
    public void adBreakStarted() {
        mHandler.post(() -> {
            if (mExoPlayerView != null) {
                mExoPlayerView.setVisibility(View.INVISIBLE);
            }
            mPlayer.setPlayWhenReady(false);
        });
    }

    @Override
    public void adBreakEnded() {
        mHandler.post(() -> {
            if (mExoPlayerView != null) {
                mExoPlayerView.setVisibility(View.VISIBLE);
            }
            mPlayer.setPlayWhenReady(true);
        });
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.getPlayWhenReady() && mPlayer.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * -1 for live content or while the duration is unknown.
     */
    @Override
    public long getContentDuration() {
        long duration = mPlayer.getDuration();
        return isLive || duration == C.TIME_UNSET ? -1 : duration;
    }

    @Override
    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    @Override
    public ViewGroup getContentPlayerContainer() {
        return mContentPlayerContainer;
    }
}
