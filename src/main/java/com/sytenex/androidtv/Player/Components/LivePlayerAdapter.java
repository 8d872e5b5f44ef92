/*
 * Adapts an ExoPlayer to leanback's PlayerAdapter. Player state changes reach ComponentListener,
 * and notifyListeners turns them into buffering and initialized flags plus prepared, play,
 * buffering and completion callbacks for the glue. With a SurfaceHolderGlueHost, the same listener
 * hands each created or destroyed surface to the player, and the adapter is prepared only once the
 * player has left idle and a surface exists. A handler-posted runnable repeats position callbacks
 * while progress updating is on. Play and pause are also reported to the media heartbeat through
 * AdobeHeartBeatSingleton.
 */
package com.sytenex.androidtv.Player.Components;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.media.SurfaceHolderGlueHost;

import com.adobe.primetime.va.simple.MediaHeartbeat;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.sytenex.androidtv.Player.LivePlayer;
import com.sytenex.androidtv.Singleton.AdobeHeartBeatSingleton;

import java.util.function.Supplier;

public class LivePlayerAdapter extends PlayerAdapter {

    /**
     * Registered with ExoPlayerLibraryInfo once, when the class is loaded, by the static block
     * below.
     */
    private static final String GLUE_LIBRARY_TAG = "goog.exo.leanback";

    private final Context context;
    private final ExoPlayer player;
    private final Handler handler;
    private final ComponentListener componentListener;
    private final Runnable updatePlayerRunnable;
    /**
     * isBuffering and initialized are rewritten on every notifyListeners call; hasSurface is
     * written only by setVideoSurface.
     */
    private boolean isBuffering;
    private boolean hasSurface;
    private boolean initialized;
    private SurfaceHolderGlueHost surfaceHolderGlueHost;
    /**
     * Called at each play and pause, so the heartbeat in use at that moment is reported, not one
     * fixed at construction.
     */
    private Supplier<MediaHeartbeat> mLastMediaHeartBeat;

    /**
     * Last value returned by getCurrentPosition, -1 if the player was not initialized then, and 0
     * until the first call.
     */
    private long mPlayerPosition;

    static {
        ExoPlayerLibraryInfo.registerModule(GLUE_LIBRARY_TAG);
    }

    /**
     * Wraps a {@link ExoPlayer}, makes it compatible with the leanback library by handling
     * playback events and calling the appropriate callbacks.
     *
     * @param context The {@link Context}.
     * @param player The {@link ExoPlayer} to wrap.
     * @param updatePeriodMs The delay in milliseconds between invocations of {@link
     *     Callback#onCurrentPositionChanged(PlayerAdapter)} and {@link
     *     Callback#onBufferedPositionChanged(PlayerAdapter)}.
     */
    public LivePlayerAdapter(final Context context, ExoPlayer player, final int updatePeriodMs, LivePlayer livePlayer) {
        this(context, player, updatePeriodMs, livePlayer::getLastMediaHeartBeat);
    }

    /** As above, for any player: play and pause are reported to the heartbeat lastMediaHeartBeat gives then. */
    protected LivePlayerAdapter(final Context context, ExoPlayer player, final int updatePeriodMs, Supplier<MediaHeartbeat> lastMediaHeartBeat) {
        this.context = context;
        this.player = player;
        this.mLastMediaHeartBeat = lastMediaHeartBeat;
        // The no-argument Handler binds to the current thread's Looper, so the adapter must be
        // built on a looper thread, normally the main one.
        handler = new Handler();
        componentListener = new ComponentListener();
        // Reschedules itself every updatePeriodMs, so once posted it runs until
        // setProgressUpdatingEnabled removes it.
        updatePlayerRunnable =
                new Runnable() {
                    @Override
                    public void run() {
                        Callback callback = getCallback();
                        callback.onCurrentPositionChanged(LivePlayerAdapter.this);
                        callback.onBufferedPositionChanged(LivePlayerAdapter.this);
                        handler.postDelayed(this, updatePeriodMs);
                    }
                };
    }

    @Override
    public void onAttachedToHost(PlaybackGlueHost host) {
        if (host instanceof SurfaceHolderGlueHost) {
            surfaceHolderGlueHost = ((SurfaceHolderGlueHost) host);
            surfaceHolderGlueHost.setSurfaceHolderCallback(componentListener);
        }
        // Pushes the player's current state first, so a glue attached to an already playing player
        // is in sync before any listener event arrives.
        notifyListeners();
        player.addListener(componentListener);
    }

    private void notifyListeners() {
        // Read before the flags change, so onPreparedStateChanged fires only when isPrepared
        // actually flips.
        boolean wasPrepared = isPrepared();
        int state = player.getPlaybackState();
        isBuffering = state == Player.STATE_BUFFERING;
        boolean complete = state == Player.STATE_ENDED;
        initialized = state != Player.STATE_IDLE;
        Callback callback = getCallback();
        if (wasPrepared != isPrepared()) {
            callback.onPreparedStateChanged(this);
        }
        callback.onPlayStateChanged(this);
        // Buffering is also reported while the player is idle, so the glue shows loading before
        // preparation.
        callback.onBufferingStateChanged(this, isBuffering || !initialized);
        if (complete) {
            callback.onPlayCompleted(this);
        }
    }

    @Override
    public void onDetachedFromHost() {
        player.removeListener(componentListener);
        if (surfaceHolderGlueHost != null) {
            surfaceHolderGlueHost.setSurfaceHolderCallback(null);
            surfaceHolderGlueHost = null;
        }
        // Flags are cleared before the callbacks so the glue reads not prepared, not playing and
        // not buffering.
        initialized = false;
        hasSurface = false;
        Callback callback = getCallback();
        callback.onBufferingStateChanged(this, false);
        callback.onPlayStateChanged(this);
        callback.onPreparedStateChanged(this);
    }


    @Override
    public void setProgressUpdatingEnabled(boolean enabled) {
        // Removing first keeps repeated enable calls from starting a second update loop.
        handler.removeCallbacks(updatePlayerRunnable);
        if (enabled) {
            handler.post(updatePlayerRunnable);
        }
    }

    @Override
    public boolean isPlaying() {
        // The ended state counts as not playing even though playWhenReady may still be true.
        return this.initialized && player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
    }

    @Override
    public long getDuration() {
        long duration = player.getDuration();
        // An unknown duration, as on a live stream or before a VOD manifest is read, is returned as -1,
        // which LivePlayerGlue.fastForward and VodPlayerGlue.fastForward check before seeking.
        if (duration == C.TIME_UNSET) {
            duration = -1;
        }
        return duration;
    }

    @Override
    public long getCurrentPosition() {
        // -1 before initialization, which rewind clamps to 0.
        long pos =  this.initialized ? player.getCurrentPosition() : -1;

        mPlayerPosition = pos;
        return pos;
    }

    public long getPlayerPosition() {
        return mPlayerPosition;
    }

    @Override
    public void play() {
        try {
            // After the end, playback restarts from the default position instead of leaving the
            // player in the ended state.
            if (player.getPlaybackState() == Player.STATE_ENDED) {
                player.seekToDefaultPosition();
            }
            // The player changes first, so onPlayStateChanged reads the new isPlaying; an
            // exception here skips both the callback and the heartbeat report.
            player.setPlayWhenReady(true);
            getCallback().onPlayStateChanged(this);

            //ADOBE TrackPlay
            AdobeHeartBeatSingleton.getInstance().trackPlay(mLastMediaHeartBeat.get());
        }catch (Exception ignore){}
    }

    @Override
    public void pause() {
        try {
            player.setPlayWhenReady(false);
            getCallback().onPlayStateChanged(this);

            //ADOBE TrackPause
            AdobeHeartBeatSingleton.getInstance().trackPause(mLastMediaHeartBeat.get());
        }catch (Exception ignore){}
    }

    @Override
    public void seekTo(long positionInMs) {
        try {
            player.seekTo(positionInMs);
        }catch (Exception ignore){}
    }

    @Override
    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }

    @Override
    public boolean isPrepared() {
        // Without a surface host, initialization alone is enough to count as prepared.
        return this.initialized && (surfaceHolderGlueHost == null || hasSurface);
    }

    private void setVideoSurface(Surface surface) {
        // Set before the player call so the prepared callback sees the new state; it stays set
        // even if the call throws.
        hasSurface = surface != null;
        try {
            player.setVideoSurface(surface);
            getCallback().onPreparedStateChanged(this);
        }catch (Exception ignore){}
    }

    /**
     * One object serves as both surface and player listener; it is registered in onAttachedToHost
     * and removed in onDetachedFromHost.
     */
    private final class ComponentListener implements SurfaceHolder.Callback, Player.Listener {

        // SurfaceHolder.Callback implementation.

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            LivePlayerAdapter.this.setVideoSurface(surfaceHolder.getSurface());
        }

        @Override
        public void surfaceChanged (
                final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {}

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            LivePlayerAdapter.this.setVideoSurface(null);
        }

        // Player.Listener implementation.

        @Override
        public void onPlaybackStateChanged(@Player.State int state) {
            // Every playback state change goes through notifyListeners, which recomputes the flags
            // from the player itself.
            notifyListeners();
        }


        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onPlayerError(PlaybackException error) {

        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            // A new or changed timeline, as when a live window moves, pushes the duration and both
            // positions to the glue at once.
            Callback callback = getCallback();
            callback.onDurationChanged(LivePlayerAdapter.this);
            callback.onCurrentPositionChanged(LivePlayerAdapter.this);
            callback.onBufferedPositionChanged(LivePlayerAdapter.this);
        }

    }
}
