/*
 * Plays a live radio stream chosen through the static setAudio before the activity starts, and
 * shows the station and its current programme. onCreate starts prepareAndPlayLive only for a live
 * item. That method resolves the stream URL and the now-playing programme on a worker thread, then
 * builds and prepares an ExoPlayer on the main looper. The Player.Listener callbacks drive the
 * rest: the first READY state hides the progress dialog and starts a five-minute programme
 * refresh, and the ENDED state or the exit button runs releaseAndFinish. Any playback or setup
 * error shows a dialog whose only button leads to releaseAndFinish as well.
 */
package com.sytenex.androidtv.Player;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.ApiObject.Api.Emisiones;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Api.NowNext;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.RTVEPlayGlide;
import com.sytenex.androidtv.Utils.ResizerUtils;
import com.sytenex.ztnr.encrypt.BlowFishEncrypt;
import com.sytenex.ztnr.impl.ZtnrClient;
import com.sytenex.ztnr.model.Asset;
import com.sytenex.ztnr.model.Consumer;
import com.sytenex.ztnr.model.ContentType;
import com.sytenex.ztnr.repository.ZtnrDateTime;

import es.rtve.headinfolib.impl.HeadInfoHttpClient;
import es.rtve.headinfolib.interceptors.UserAgentInterceptor;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioPlayer extends BaseActivity implements Player.Listener {

    private ExoPlayer mPlayer;

    private DefaultTrackSelector mTrackSelector;

    private ImageView mPlay;

    private ImageView mImage1;
    private ImageView mImage2;

    private TextView mLiveText1;
    private TextView mLiveText2;
    private TextView mLiveText3;

    /**
     * These are static so they can be set before launch. releaseAndFinish clears them so a later launch
     * does not replay a stale item.
     */
    private static Item mAudio;

    private static List<Item> mPlaylist;

    /**
     * Set on the first READY after each preparation and reset by prepareAndPlayLive, so the READY
     * handling runs once per stream and an ENDED state before playback began does not close the
     * screen.
     */
    private boolean isPlayerLoaded;

    /**
     * Both are set by runLiveRefresh and cleared together by cancelLiveRefresh.
     */
    private Runnable mLiveInfoRefreshRunnable;
    private Handler mLiveInfoRefreshHandler;

    /**
     * Stream URL resolved for the current item; a null here makes the main-looper step show the
     * error dialog, and the value is also logged on playback errors.
     */
    private String mLastAudioUrl;

    private View mLiveLayout;

    /**
     * Must be called before the activity starts, because onCreate reads mAudio only once.
     */
    public static void setAudio(Item pAudio) { mAudio = pAudio; }

    public static void setPlaylist(List<Item> pPlaylist) { mPlaylist = pPlaylist; }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_player);

        mImage1 = findViewById(R.id.image1);
        mImage2 = findViewById(R.id.image2);
        mPlay = findViewById(R.id.play);
        mLiveLayout = findViewById(R.id.live_layout);
        mLiveText1 = findViewById(R.id.live_text1);
        mLiveText2 = findViewById(R.id.live_text2);
        mLiveText3 = findViewById(R.id.live_text3);

        // A null or non-live item leaves the screen with no player, and the buttons then do
        // nothing because mPlayer stays null.
        if (mAudio != null) {

            if (mAudio.isLive()) {

                prepareAndPlayLive();
            }
        }
    }

    /**
     * Runs on the main thread and resets player and refresh state first, then moves the network
     * lookups to a worker thread, since Android rejects network calls on the main thread.
     */
    private void prepareAndPlayLive() {

        try {

            // Cleared before the new stream loads, so its first READY is handled as the first one.
            isPlayerLoaded = false;

            if (mPlayer != null) {

                mPlayer.release();
            }

            mPlay.setImageResource(R.drawable.player_play);

            // Stops any pending programme refresh from the previous stream; runLiveRefresh starts
            // a new one once this stream is ready.
            cancelLiveRefresh();

            // A fresh executor on each call; shutdown right after execute still lets the submitted
            // task run to the end, and the thread then ends.
            final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
            singleThreadExecutor.execute(() -> {

                try {

                    showProgressDialog(true);

                    // Asks the ZtnrClient for the asset's URL as audio for radio playback, then
                    // passes it with the asset ID to Calls.getZotanerRedirect, whose result is the
                    // URL that is actually played.
                    mLastAudioUrl = Calls.getZotanerRedirect(this, new ZtnrClient(this,
                            new BlowFishEncrypt(),
                            new ZtnrDateTime(new HeadInfoHttpClient(this, new UserAgentInterceptor()))).getURL(new Asset(
                            mAudio.getIdAsset(), ContentType.AUDIO, Consumer.PLAY_RADIO, getString(R.string.ztnrEndpoint))), mAudio.getIdAsset(), true);

                    Item item = null;

                    // The now-next lookup is optional: without a radio URL, or with any empty
                    // level in the response, program stays null and the labels and the second
                    // image fall back to empty.
                    if (mAudio.getUrlRadio() != null && !mAudio.getUrlRadio().isEmpty()) {

                        NowNext objNowNext = Calls.getNowNext(mAudio.getUrlRadio());

                        if (objNowNext != null
                            && objNowNext.getEmisiones() != null
                            && !objNowNext.getEmisiones().isEmpty()
                            && objNowNext.getEmisiones().get(0).getProgramas() != null
                            && objNowNext.getEmisiones().get(0).getProgramas().getItems() != null
                            && !objNowNext.getEmisiones().get(0).getProgramas().getItems().isEmpty()) {

                            // The first programme of the first emission is taken as the one on
                            // air.
                            item = objNowNext.getEmisiones().get(0).getProgramas().getItems().get(0);
                        }
                    }

                    // Copied into an effectively final local so the main-looper lambda can capture
                    // it.
                    final Item program = item;

                    // ExoPlayer must be used from one thread, and building it on the main looper
                    // makes that looper its application thread, which is also where listener
                    // callbacks arrive.
                    new Handler(Looper.getMainLooper()).post(() -> {

                        try {

                            if (mLastAudioUrl != null) { // Prepare and play.

                                final DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.Parameters.Builder(this).build();

                                final AdaptiveTrackSelection.Factory trackSelectorFactory = new AdaptiveTrackSelection.Factory();

                                mTrackSelector = new DefaultTrackSelector(this, trackSelectorFactory);

                                mTrackSelector.setParameters(trackSelectorParameters);

                                // A new player replaces mPlayer each time; the previous one was
                                // already released at the start of prepareAndPlayLive.
                                mPlayer = new ExoPlayer.Builder(this).setTrackSelector(mTrackSelector).build();

                                final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build();

                                // true lets ExoPlayer handle audio focus itself, pausing or
                                // ducking when another app takes focus.
                                mPlayer.setAudioAttributes(audioAttributes, true);

                                mPlayer.addListener(this);

                                BaseMediaSource mediaSource;

                                // The URL decides the source type: a URL containing m3u8 plays as
                                // HLS and any other URL as a progressive stream; both use the same
                                // HTTP settings with cross-protocol redirects allowed, so an http
                                // to https redirect is followed.
                                if (!mLastAudioUrl.contains("m3u8")) {

                                    final ProgressiveMediaSource.Factory mediaSourceFactory = new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory()
                                            .setUserAgent(Util.getUserAgent(this, "App-RtvePlay-Android"))
                                            .setAllowCrossProtocolRedirects(true)
                                            .setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS)
                                            .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS));

                                    mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(mLastAudioUrl));
                                }

                                else {

                                    final HlsMediaSource.Factory mediaSourceFactory = new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory()
                                            .setUserAgent(Util.getUserAgent(this, "App-RtvePlay-Android"))
                                            .setAllowCrossProtocolRedirects(true)
                                            .setConnectTimeoutMs(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS)
                                            .setReadTimeoutMs(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS));

                                    mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(mLastAudioUrl));
                                }

                                // Playback starts as soon as prepare reaches READY, and
                                // onPlaybackStateChanged then switches the icon to pause.
                                mPlayer.setPlayWhenReady(true);

                                mPlayer.setMediaSource(mediaSource);

                                mPlayer.prepare();

                                // setInfoLive posts the station and programme labels and images to
                                // the main looper.
                                setInfoLive(mAudio, program);
                            }

                            else
                                showLiveErrorAndDestroy();
                        }
                        catch (Exception e) {
                            // A failure while building the player ends in the same exit-only
                            // dialog as a null URL.
                            showLiveErrorAndDestroy();
                        }
                    });
                }
                catch (Exception e) {
                    showLiveErrorAndDestroy();
                }
            });
            singleThreadExecutor.shutdown();
        }
        catch (Exception e) {
            showLiveErrorAndDestroy();
        }
    }

    /**
     * Pausing keeps the loaded media, and the play icon is shown so that the button offers to
     * resume.
     */
    private void pausePlayer() {

        try {

            if (mPlayer != null) {

                mPlay.setImageResource(R.drawable.player_play);
                mPlayer.setPlayWhenReady(false);
            }
        }
        catch (Exception ignore) {}
    }

    private void playPlayer() {

        try {

            if (mPlayer != null) {

                mPlay.setImageResource(R.drawable.player_pause);

                mPlayer.setPlayWhenReady(true);
            }
        }
        catch (Exception ignore) {}
    }

    /**
     * Called from the main thread on first load and from a worker thread on each refresh, so it
     * always posts its view updates to the main looper.
     */
    private void setInfoLive(Item audio, Item item) {

        new Handler(Looper.getMainLooper()).post(() -> {

            try {

                mLiveLayout.setVisibility(View.VISIBLE);
                mImage2.setVisibility(View.VISIBLE);

                // Missing titles, names or presenters show as empty text instead of throwing.
                mLiveText1.setText(audio != null && audio.getTitulo() != null ? audio.getTitulo() : "");
                mLiveText2.setText(item != null && item.getNombre() != null ? item.getNombre() : "");
                mLiveText3.setText(item != null && item.getPresentador() != null ? item.getPresentador() : "");

                // The images load inside view.post, so getWidth and getHeight return laid-out
                // sizes, which ResizerUtils uses to request a picture of that size; caching is off
                // in memory and on disk, so each refresh fetches the picture again.
                mImage1.post(() -> {

                    try {

                        RTVEPlayGlide.with(this)
                                .load(audio != null ? ResizerUtils.getUrlResizer(audio.getImagen(), mImage1.getWidth(), mImage1.getHeight()) : "")
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(mImage1);
                    }
                    catch (Exception e) {}
                });

                mImage2.post(() -> {

                    try {

                        RTVEPlayGlide.with(this)
                                .load(item != null ? ResizerUtils.getUrlResizer(item.getImagen(), mImage2.getWidth(), mImage2.getHeight()) : "")
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(mImage2);
                    }
                    catch (Exception e) {}
                });
            }
            catch (Exception e) {}
        });
    }

    private void setInfoVod(Item item) {

        new Handler(Looper.getMainLooper()).post(() -> {

            mLiveLayout.setVisibility(View.GONE);

            mImage2.setVisibility(View.GONE);
        });
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {

        try {

            // ENDED closes the screen only after the stream has been READY. The READY branch runs
            // once per preparation, because isPlayerLoaded is then true, so later rebuffering does
            // not restart the refresh.
            if (mPlayer != null && Player.STATE_ENDED == playbackState && isPlayerLoaded) {

                releaseAndFinish();
            }

            else if (mPlayer != null && Player.STATE_READY == playbackState && !isPlayerLoaded) {

                isPlayerLoaded = true;

                mPlay.setImageResource(R.drawable.player_pause);

                showProgressDialog(false);

                // Only live items get the periodic programme refresh.
                if (mAudio.isLive()) {
                    runLiveRefresh();
                }
            }
        }
        catch (Exception ignore) {}
    }

    @Override
    public void onPlayerError(PlaybackException error) {

        try {

            // Wraps the URL, cause and message into one exception, so the Crashlytics report shows
            // which stream failed.
            Exception myException = new Exception(
                    "Error Audio Player - Url: " + mLastAudioUrl + " - Cause: " + error.getCause() + " - Message: " + error.getMessage());

            FirebaseCrashlytics.getInstance().recordException(myException);
        }
        catch (Exception ignore) {}

        // Reached even if logging throws.
        showLiveErrorAndDestroy();
    }

    /**
     * Shows a non-cancellable alert whose exit button is the only way out, so the user is not left
     * on a screen without a working player.
     */
    private void showLiveErrorAndDestroy() {

        try {

            showProgressDialog(false);

            new Handler(Looper.getMainLooper()).post(() -> {

                try {

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.alert)
                            .setMessage(R.string.live_error_exit)
                            .setPositiveButton(R.string.exit, (dialog, which) -> releaseAndFinish())
                            .setCancelable(false)
                            .show();
                }
                catch (Exception e) {}
            });
        }
        catch (Exception e) {}
    }

    /**
     * The one cleanup path for the exit button, stream end, the error dialog and onDestroy: it
     * releases the player and stops the refresh timer before finishing.
     */
    private void releaseAndFinish() {

        try {

            setAudio(null);

            setPlaylist(null);

            if (mPlayer != null) {

                mPlayer.release();
            }

            cancelLiveRefresh();

            finish();
        }
        catch (Exception ignore) {}
    }

    private void cancelLiveRefresh() {

        try {

            // Does nothing unless a refresh was started; nulling both afterwards makes a second
            // call a no-op.
            if (mLiveInfoRefreshHandler != null && mLiveInfoRefreshRunnable != null) {

                mLiveInfoRefreshHandler.removeCallbacks(mLiveInfoRefreshRunnable);

                mLiveInfoRefreshHandler = null;
                mLiveInfoRefreshRunnable = null;
            }
        }
        catch (Exception e) {}
    }

    /**
     * Schedules a refresh every 5 * 60 * 1000 = 300000 ms; the first one runs five minutes after
     * READY, because setInfoLive has already shown the current programme.
     */
    private void runLiveRefresh() {

        try {

            mLiveInfoRefreshRunnable = () -> {

                try {

                    // The now-next lookup is a network call, so it runs off this looper;
                    // setInfoLive posts the labels back to the main looper.
                    final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
                    singleThreadExecutor.execute(() -> {

                        try {

                            // mAudio is checked again on each tick, because releaseAndFinish may
                            // have set it to null in the meantime.
                            if (mAudio != null
                                && mAudio.getUrlRadio() != null
                                && !mAudio.getUrlRadio().isEmpty()) {

                                NowNext objNowNext = Calls.getNowNext(mAudio.getUrlRadio());

                                if (objNowNext != null
                                        && objNowNext.getEmisiones() != null
                                        && !objNowNext.getEmisiones().isEmpty()
                                        && objNowNext.getEmisiones().get(0).getProgramas() != null
                                        && objNowNext.getEmisiones().get(0).getProgramas().getItems() != null
                                        && !objNowNext.getEmisiones().get(0).getProgramas().getItems().isEmpty()) {

                                    setInfoLive(mAudio, objNowNext.getEmisiones().get(0).getProgramas().getItems().get(0));
                                }
                            }
                        }
                        catch (Exception e) {}
                    });
                    singleThreadExecutor.shutdown();

                    // The runnable reposts itself right after handing off the lookup, so ticks
                    // stay five minutes apart however long the network takes.
                    mLiveInfoRefreshHandler.postDelayed(mLiveInfoRefreshRunnable, 5 * 60 * 1000);
                }
                catch (Exception e) {}
            };

            // Uses the looper of the calling thread, which is the player's callback thread here,
            // so each tick runs there and only the lookup leaves it.
            mLiveInfoRefreshHandler = new Handler(Looper.myLooper());

            mLiveInfoRefreshHandler.postDelayed(mLiveInfoRefreshRunnable, 5 * 60 * 1000);
        }
        catch (Exception e) {}
    }

    /**
     * Public with a View parameter, the signature that a layout's android:onClick needs. It
     * toggles on getPlayWhenReady, so a paused player resumes and a playing or buffering one
     * pauses.
     */
    public void clickPlayPause(View view) {

        try {

            if (mPlayer != null) {

                if (mPlayer.getPlayWhenReady()) {

                    pausePlayer();
                }
                else {

                    playPlayer();
                }
            }
        }
        catch (Exception ignore) {}
    }

    public void clickExit(View view) {

        releaseAndFinish();
    }

    /**
     * Leaving the screen pauses playback but keeps the player. Only releaseAndFinish releases it.
     */
    @Override
    protected void onPause() {

        pausePlayer();

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // releaseAndFinish also clears the static item, so leaving by Back or by system
        // destruction resets it just like the exit button does.
        releaseAndFinish();

        super.onDestroy();
    }
}
