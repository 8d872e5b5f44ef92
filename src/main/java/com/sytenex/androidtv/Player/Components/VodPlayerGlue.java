package com.sytenex.androidtv.Player.Components;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;

import com.google.android.exoplayer2.ExoPlayer;
import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Player.VodPlayer;

import java.util.concurrent.TimeUnit;

/**
 * Transport controls of the VOD player, in the manner of {@link LivePlayerGlue}: rewind and fast
 * forward by 10 s, previous/next video when there is a playlist, closed captions (audio and
 * subtitle dialog) and settings (quality dialog). The seek bar is always enabled.
 */
public class VodPlayerGlue extends PlaybackTransportControlGlue<VodPlayerAdapter> {
    /**
     * 10000 ms step used by rewind and fastForward.
     */
    private static final long TEN_SECONDS = TimeUnit.SECONDS.toMillis(10);

    private PlaybackControlsRow.RewindAction mRewindAction;
    private PlaybackControlsRow.FastForwardAction mFastForwardAction;
    private PlaybackControlsRow.SkipNextAction mSkipNextAction;
    private PlaybackControlsRow.SkipPreviousAction mSkipPreviousAction;
    private PlaybackControlsRow.ClosedCaptioningAction mClosedCaptionAction;
    private PlaybackControlsRow.MoreActions mSettingsAction;

    private Context mContext;
    private ExoPlayer mPlayer;
    private VodPlayer mVodPlayer;
    private boolean hasPlaylist;


    public VodPlayerGlue(Context context, VodPlayerAdapter playerAdapter, ExoPlayer player, VodPlayer vodPlayer, boolean hasPlaylist) {
        super(context, playerAdapter);

        this.mContext = context;

        this.mPlayer = player;
        this.mVodPlayer = vodPlayer;
        this.hasPlaylist = hasPlaylist;

        //Creamos las acciones del glue
        this.mRewindAction = new PlaybackControlsRow.RewindAction(context);
        this.mFastForwardAction = new PlaybackControlsRow.FastForwardAction(context);
        this.mSkipNextAction = new PlaybackControlsRow.SkipNextAction(context);
        this.mSkipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(context);
        this.mClosedCaptionAction = new PlaybackControlsRow.ClosedCaptioningAction(context);
        this.mSettingsAction = new PlaybackControlsRow.MoreActions(context);

        this.setSeekEnabled(true);
    }

    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter primaryActionsAdapter) {
        // Order: [previous] rewind play/pause fast-forward [next]; skips only with a playlist.
        if (hasPlaylist) {
            primaryActionsAdapter.add(mSkipPreviousAction);
        }
        primaryActionsAdapter.add(mRewindAction);
        super.onCreatePrimaryActions(primaryActionsAdapter);
        primaryActionsAdapter.add(mFastForwardAction);
        if (hasPlaylist) {
            primaryActionsAdapter.add(mSkipNextAction);
        }
    }

    @Override
    protected void onCreateSecondaryActions(ArrayObjectAdapter secondaryActionsAdapter) {
        secondaryActionsAdapter.add(mClosedCaptionAction);
        secondaryActionsAdapter.add(mSettingsAction);
    }

    @Override
    public void onActionClicked(Action action) {
        if (shouldDispatchAction(action)) {
            // As in the live glue, custom actions run only once playback has a position above 0;
            // before that the click goes to the base glue.
            if (mPlayer != null && mPlayer.getCurrentPosition() > 0) {
                dispatchAction(action);
                return;
            }
        }
        super.onActionClicked(action);
    }

    /**
     * Compared by identity; the play/pause action is not listed, so it always goes to the base
     * glue.
     */
    private boolean shouldDispatchAction(Action action) {
        return action == mRewindAction
                || action == mFastForwardAction
                || action == mClosedCaptionAction
                || action == mSettingsAction
                || action == mSkipPreviousAction
                || action == mSkipNextAction;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        try {
            // Media keys act directly, on the press only (the release does nothing more), without the
            // position check used for on-screen actions; any exception falls back to the base glue's key handling.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return super.onKey(view, keyCode, event);
            }
            if (KeyEvent.KEYCODE_MEDIA_FAST_FORWARD == keyCode) { //90
                fastForward();
                return true;
            } else if (KeyEvent.KEYCODE_MEDIA_REWIND == keyCode){ //89
                rewind();
                return true;
            } else if (KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD == keyCode){ //273
                previous();
                return true;
            } else if (KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD == keyCode){ //272
                next();
                return true;
            } else if (KeyEvent.KEYCODE_MEDIA_PAUSE == keyCode){ //127
                getPlayerAdapter().pause();
                return true;
            } else if (KeyEvent.KEYCODE_MEDIA_PLAY == keyCode){ //126
                getPlayerAdapter().play();
                return true;
            } else if (KeyEvent.KEYCODE_MEDIA_STOP == keyCode){ //86
                ((BaseActivity)mContext).finish();
                return true;
            }
            return super.onKey(view, keyCode, event);

        } catch (Exception e) {
            return super.onKey(view, keyCode, event);
        }
    }


    private void dispatchAction(Action action) {
        if (action == mRewindAction) {
            rewind();
        } else if (action == mFastForwardAction) {
            fastForward();
        } else if (action == mSkipPreviousAction) {
            previous();
        } else if (action == mSkipNextAction) {
            next();
        } else if (action == mClosedCaptionAction && mVodPlayer != null) {
            mVodPlayer.showSubtitleOrAudioDialog();
        } else if (action == mSettingsAction && mVodPlayer != null) {
            mVodPlayer.showSettingsDialog();
        }
    }


    @Override
    public void next() {
        if (mVodPlayer != null)
            mVodPlayer.nextVideo();
    }

    @Override
    public void previous() {
        if (mVodPlayer != null)
            mVodPlayer.prevVideo();
    }

    public void rewind() {
        long newPosition = getCurrentPosition() - TEN_SECONDS;
        // Clamped at the start, e.g. 4000 ms minus 10000 ms seeks to 0.
        newPosition = (newPosition < 0) ? 0 : newPosition;
        getPlayerAdapter().seekTo(newPosition);
    }

    public void fastForward() {
        // A duration of -1 means unknown, so fast forward does nothing; otherwise it is clamped at
        // the end.
        if (getDuration() > -1) {
            long newPosition = getCurrentPosition() + TEN_SECONDS;
            newPosition = (newPosition > getDuration()) ? getDuration() : newPosition;
            getPlayerAdapter().seekTo(newPosition);
        }
    }


}
