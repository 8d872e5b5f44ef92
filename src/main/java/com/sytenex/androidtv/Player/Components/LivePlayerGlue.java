/*
 * Transport-control glue for live playback over LivePlayerAdapter. It routes clicks and media keys
 * either to 10-second seeks through the adapter or to LivePlayer operations: next and previous
 * video, start-over, back-to-live and the subtitle dialog. Skip buttons appear only with a
 * playlist. Start-over and back-to-live appear only when the stored structure and the selected
 * item carry the needed data. On-screen clicks on its own actions are handled only once the player
 * position is above zero; otherwise the base glue gets them.
 */
package com.sytenex.androidtv.Player.Components;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;

import com.google.android.exoplayer2.ExoPlayer;
import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.Player.LivePlayer;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.EstructuraManager;

import java.util.concurrent.TimeUnit;

public class LivePlayerGlue extends PlaybackTransportControlGlue<LivePlayerAdapter> {
    /**
     * 10000 ms, the step for both rewind and fastForward.
     */
    private static final long TEN_SECONDS = TimeUnit.SECONDS.toMillis(10);

    private PlaybackControlsRow.RewindAction mRewindAction;
    private PlaybackControlsRow.FastForwardAction mFastForwardAction;
    private PlaybackControlsRow.SkipNextAction mSkipNextAction;
    private PlaybackControlsRow.SkipPreviousAction mSkipPreviousAction;
    /**
     * Stock leanback action types are reused with custom icons; their class does not describe what
     * they do here.
     */
    private PlaybackControlsRow.PictureInPictureAction mViewFromInitAction;
    private PlaybackControlsRow.ThumbsAction mBackToLiveAction;
    private PlaybackControlsRow.ClosedCaptioningAction mClosedCaptionAction;

    private Context mContext;
    private ExoPlayer mPlayer;
    private LivePlayer mLivePlayer;
    private Item mLiveSelected;
    /**
     * Decides in onCreatePrimaryActions whether the skip previous and skip next buttons are added.
     */
    private boolean hasPlaylist;
    private boolean isViewFromInit;


    public LivePlayerGlue(Context context, LivePlayerAdapter playerAdapter, ExoPlayer player, LivePlayer livePlayer, Item liveSelected, boolean hasPlaylist, boolean isViewFromInit) {
        super(context, playerAdapter);

        this.mContext = context;

        this.mPlayer = player;
        this.mLivePlayer = livePlayer;
        this.mLiveSelected = liveSelected;
        this.hasPlaylist = hasPlaylist;
        this.isViewFromInit = isViewFromInit;


        //Creamos las acciones del glue
        this.mRewindAction = new PlaybackControlsRow.RewindAction(context);
        this.mFastForwardAction = new PlaybackControlsRow.FastForwardAction(context);
        this.mSkipNextAction = new PlaybackControlsRow.SkipNextAction(context);
        this.mSkipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(context);
        this.mViewFromInitAction = new PlaybackControlsRow.PictureInPictureAction(context);
        this.mViewFromInitAction.setIcon(ContextCompat.getDrawable(mContext, R.drawable.round_history_white_36));
        this.mBackToLiveAction = new PlaybackControlsRow.ThumbsUpAction(context);
        this.mBackToLiveAction.setIcon(ContextCompat.getDrawable(mContext, R.drawable.round_update_white_36));
        this.mClosedCaptionAction = new PlaybackControlsRow.ClosedCaptioningAction(context);

        // The seek bar is enabled only when the player was opened to view from the start.
        this.setSeekEnabled(isViewFromInit);
    }

    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter primaryActionsAdapter) {
        // The base actions come first, so the skip buttons follow them.
        super.onCreatePrimaryActions(primaryActionsAdapter);

        if (hasPlaylist) {
            primaryActionsAdapter.add(mSkipPreviousAction);
            primaryActionsAdapter.add(mSkipNextAction);
        }
    }

    @Override
    protected void onCreateSecondaryActions(ArrayObjectAdapter secondaryActionsAdapter) {

        // Back-to-live and start-over need a live item, a start-over base URL from the stored
        // structure, and both of the item's identifiers; closed captions are added in every case.
        if (mLiveSelected != null) {
            String startover = null;
            if (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getSecciones() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getDirectos() != null)
                startover = EstructuraManager.getEstructura().getTelevision().getSecciones().getDirectos().getUrlbasestartover();
            String golumiid = mLiveSelected.getIdGolumi();
            String sgce = mLiveSelected.getSgce();

            if (startover != null && golumiid != null && sgce != null) {
                secondaryActionsAdapter.add(mBackToLiveAction);
                secondaryActionsAdapter.add(mViewFromInitAction);
            }
        }
        secondaryActionsAdapter.add(mClosedCaptionAction);
    }

    @Override
    public void onActionClicked(Action action) {
        if (shouldDispatchAction(action)) {
            // At position 0 or below, as before playback has begun, or when there is no player,
            // the action goes to super.onActionClicked instead.
            if (mPlayer!=null && mPlayer.getCurrentPosition()>0) {
                dispatchAction(action);
                return;
            }
        }
        super.onActionClicked(action);
    }

    private boolean shouldDispatchAction(Action action) {
        return action == mRewindAction
                || action == mFastForwardAction
                || action == mViewFromInitAction
                || action == mClosedCaptionAction
                || action == mBackToLiveAction
                || action == mSkipPreviousAction
                || action == mSkipNextAction;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        try {
            // Media keys act directly, on the press only (the release does nothing more), without the
            // position check used for on-screen actions; any exception falls back to the base glue's key handling.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                // Key releases and repeats are left to the base glue; only the press acts.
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
        } else if (action == mViewFromInitAction && mLivePlayer!=null) {
            mLivePlayer.configureViewFromInit();
        } else if (action == mBackToLiveAction && mLivePlayer!=null) {
            mLivePlayer.backToLive();
        } else if (action == mClosedCaptionAction && mLivePlayer!=null) {
            mLivePlayer.showSubtitleDialog();
        }
        // Notify that the action changed.
        else if (action instanceof PlaybackControlsRow.MultiAction) {
            PlaybackControlsRow.MultiAction multiAction = (PlaybackControlsRow.MultiAction) action;
            multiAction.nextIndex();
            notifyActionChanged(multiAction, (ArrayObjectAdapter) getControlsRow().getSecondaryActionsAdapter());
        }
    }

    private void notifyActionChanged(
            PlaybackControlsRow.MultiAction action, ArrayObjectAdapter adapter) {
        if (adapter != null) {
            // indexOf gives -1 when the action is not in this adapter, and then nothing is
            // redrawn.
            int index = adapter.indexOf(action);
            if (index >= 0) {
                adapter.notifyArrayItemRangeChanged(index, 1);
            }
        }
    }


    @Override
    public void next() {
        if (mLivePlayer!=null)
            mLivePlayer.nextVideo();
    }

    @Override
    public void previous() {
        if (mLivePlayer!=null)
            mLivePlayer.prevVideo();
    }

    public void rewind() {
        // At 4000 ms this gives -6000, which is clamped to 0, so rewind never seeks before the
        // start.
        long newPosition = getCurrentPosition() - TEN_SECONDS;
        newPosition = (newPosition < 0) ? 0 : newPosition;
        getPlayerAdapter().seekTo(newPosition);
    }

    public void fastForward() {
        // The adapter reports -1 for an unknown duration, as on a live stream, and then fast
        // forward does nothing; at 95000 ms of 100000 the target 105000 is clamped to 100000.
        if (getDuration() > -1) {
            long newPosition = getCurrentPosition() + TEN_SECONDS;
            newPosition = (newPosition > getDuration()) ? getDuration() : newPosition;
            getPlayerAdapter().seekTo(newPosition);
        }
    }


}
