/*
 * Plays a live item in a Leanback video fragment with ExoPlayer, choosing HLS, clear DASH or
 * Widevine DASH, and adds heartbeat and Conviva analytics, preroll ads, a media session and an
 * optional playlist row. The item, playlist and start-over flag are static fields set before the
 * fragment is created. onCreate and every later switch (retry, playlist click, next, previous,
 * start-over, back to live, behind-live-window error) run prepareStatsAndPrepareVideo. That method
 * hops between worker threads and the main looper, and then prepareAndPlayVideo rebuilds the
 * player, glue and session. Player callbacks drive tracking, ad start and error dialogs, and
 * selectTrack applies audio and subtitle overrides.
 */
package com.sytenex.androidtv.Player;

import android.app.AlertDialog;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;
import androidx.leanback.media.PlaybackGlue;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.adobe.primetime.va.simple.MediaHeartbeat;
import com.adobe.primetime.va.simple.MediaHeartbeatConfig;
import com.adobe.primetime.va.simple.MediaObject;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Activity.LivePlayerActivity;
import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Estructura.Estructura;
import com.sytenex.androidtv.ApiObject.Stats.Stats;
import com.sytenex.androidtv.CustomObject.PlayerTrack;
import com.sytenex.androidtv.Dialog.VideoTrackSelectorDialogFragment;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Player.Components.LivePlayerAdapter;
import com.sytenex.androidtv.Player.Components.LivePlayerGlue;
import com.sytenex.androidtv.Player.Components.SVSExoPlayerPlugin;
import com.sytenex.androidtv.Presenter.LivePlayer.LivePlaylistPresenter;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Singleton.AdobeHeartBeatSingleton;
import com.sytenex.androidtv.Singleton.ConvivaAnalyticsSingleton;
import com.sytenex.androidtv.Storage.Constants;
import com.sytenex.androidtv.Storage.EstructuraManager;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.GigyaUtils;
import com.sytenex.androidtv.Utils.TextUtils;
import com.smartadserver.android.instreamsdk.admanager.SVSAdManager;
import com.smartadserver.android.instreamsdk.model.adplacement.SVSAdPlacement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Implements Player.Listener so this fragment receives the events of whichever player is current,
 * and MediaHeartbeatDelegate so the heartbeat library can pull QoS data and the playhead from it.
 */
public class LivePlayer extends VideoSupportFragment
        implements Player.Listener, MediaHeartbeat.MediaHeartbeatDelegate {
    
    
    /**
     * Item being played. It is static so launching code can set it before the fragment exists, and
     * playlist navigation replaces it in place. onDestroy resets it to null, and onCreate shows
     * the retry dialog when it is still null.
     */
    private static Item mLive = null;
    /**
     * Playlist shown as a row under the controls and used by next and previous. Null means no row
     * is built, and the glue is told there is no playlist.
     */
    private static List<Item> mPlaylist = null;

    /**
     * When true, the start-over URL is used and the player seeks to 0 once ready.
     * configureViewFromInit sets it; backToLive, every playlist switch and onDestroy clear it.
     */
    private static boolean mViewLiveFromInit = false;

    /**
     * Passed to LivePlayerAdapter as its update delay.
     */
    private static final int UPDATE_DELAY = 16;

    /**
     * Host activity, cast in onCreate. It is used for dialogs, window flags and the fragment
     * manager, and as the context for every builder.
     */
    private BaseActivity mContext = null;
    /**
     * Current player. Each play method assigns a new one, and prepareAndPlayVideo releases the
     * previous one first.
     */
    private ExoPlayer mPlayer = null;

    /**
     * Heartbeat objects from the last session started in prepareStatsAndPrepareVideo. They keep
     * the previous item's values when the stats call fails or returns no heartbeat metadata.
     */
    private MediaHeartbeat mLastMediaHeartBeat = null;
    private MediaObject mLastMediaInfo = null;
    private MediaHeartbeatConfig mLastMediaHeartbeatConfig = null;

    /**
     * Final URL handed to the player, including any subscriber query parameters. onPlayerError
     * reads it for the crash report and for the HTTP status check.
     */
    private String mLastVideoUrl = null;
    private HashMap<String, String> mLastVideoMetadata = null;

    private LivePlayerAdapter mPlayerAdapter = null;
    private LivePlayerGlue mPlayerGlue = null;

    /**
     * Track selector of the current player. configurePlayerTrackAdapter reads mapped tracks from
     * it, and selectTrack writes overrides to it.
     */
    private DefaultTrackSelector mTrackSelector = null;

    /**
     * Tracks the user last chose; null means no override of that type. They are passed to the
     * dialog to show the current choice, and selectTrack compares them by format to toggle a
     * choice off.
     */
    private PlayerTrack mCurrentAudioTrack = null;
    private PlayerTrack mCurrentSubtitlesTrack = null;

    /**
     * Media session objects, rebuilt by createMediaSession for every new player.
     * mMediaDescriptionCompat caches the description derived from mLive metadata.
     */
    private MediaSessionConnector mSessionConnector = null;
    private MediaSessionCompat mSession = null;
    private MediaSessionCallback mSessionCallback = null;
    private MediaDescriptionCompat mMediaDescriptionCompat = null;

    /**
     * Preroll ad manager. It is reset to null for each new item and is only built on the
     * non-subscriber path when ads are enabled for lives.
     */
    private SVSAdManager mAdManager = null;

    /**
     * Set on the first STATE_READY after a load so that play tracking and ad start happen once per
     * load. prepareAndPlayVideo and STATE_ENDED clear it.
     */
    private boolean isPlayerLoaded = false;
    /**
     * Guards startAdManager so the ads plugin is attached at most once per item.
     */
    private boolean isAdManagerStarted = false;

    // Init
    public static void setPlaylist(List<Item> playList) {
        mPlaylist = playList;
    }

    public static void setLive(Item live) {
        mLive = live;
    }

    public static void setViewFromInit(boolean from) {
        mViewLiveFromInit = from;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() returns null when the fragment is not attached. Both null cases end in the
        // retry dialog, whose retry button reruns the whole load.
        mContext = (BaseActivity) getActivity();
        if (mContext != null) {
            if (mLive != null) {
                // Keeps the screen on while the stream is shown; onDestroy clears the flag.
                setKeepScreen(true);
                prepareStatsAndPrepareVideo();
            } else {
                showLiveErrorWithRetry();
            }
        } else {
            showLiveErrorWithRetry();
        }
    }

    /**
     * Entry point for loading mLive. The blocking stats request runs on a one-off worker thread,
     * then control returns to the main looper to choose between the ad path and the direct play
     * path. Any exception in the stats block is swallowed, so playback still starts without
     * heartbeat tracking.
     */
    private void prepareStatsAndPrepareVideo() {

        // Clears ad state from the previous item so a new placement can be built and started for
        // this one.
        mAdManager = null;
        isAdManagerStarted = false;

        final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        singleThreadExecutor.execute(() -> {
            try {
                Estructura estructura = EstructuraManager.getEstructura();

                if (mLive != null) {

                    // Stats are fetched only when at least one analytics option is enabled in the
                    // structure.
                    if (estructura != null && estructura.getStats() != null && (estructura.getStats().getAdobe() || estructura.getStats().getConviva() || estructura.getStats().getUserTracker())) {

                        Stats stats = Calls.getVideoStats(mLive.getIdAsset());

                        // The heartbeat session starts only when the response has a first item
                        // with heartbeat metadata. Otherwise the heartbeat fields keep their
                        // earlier values.
                        if (stats != null && estructura.getStats() != null && estructura.getStats().getAdobe() && stats.getPage() != null && stats.getPage().getItems() != null && !stats.getPage().getItems().isEmpty() && stats.getPage().getItems().get(0).getHeartbeat() != null && stats.getPage().getItems().get(0).getHeartbeat().getMetadata() != null) {

                            mLastMediaHeartbeatConfig = AdobeHeartBeatSingleton.getInstance().getMediaHeartbeatConfig("heartbeat.tvplatform.example", "", "7.3.2", "", "RTVE_Play_AndroidTV_Player", true, false);

                            mLastMediaHeartBeat = AdobeHeartBeatSingleton.getInstance().getMediaHeartbeat(LivePlayer.this, mLastMediaHeartbeatConfig);

                            // Tracking name. For type "broadcast" it is a fixed prefix plus the
                            // channel. Otherwise it is "DIRECTO", the optional antetitulo, then
                            // the title, separated by spaces. For example, antetitulo "A" and
                            // title "B" give "DIRECTO A B", and an empty antetitulo gives "DIRECTO
                            // B".
                            String assetName = mLive.getTipo() != null && mLive.getTipo().equals("broadcast") ? "Retransmision en directo - " + mLive.getCanal() : "DIRECTO" + (mLive.getAntetitulo() != null && !mLive.getAntetitulo().isEmpty() ? " " + mLive.getAntetitulo() : "") + " " + mLive.getTitulo();

                            mLastMediaInfo = AdobeHeartBeatSingleton.getInstance().getVideoMediaInfo(TextUtils.normalize(assetName), mLive.getIdAsset(), 0.0, true);

                            mLastVideoMetadata = AdobeHeartBeatSingleton.getInstance().getLiveMetaData(mContext, stats.getPage().getItems().get(0).getHeartbeat().getMetadata());

                            // The session start is reported before the player exists; trackPlay
                            // follows later, on the first READY.
                            AdobeHeartBeatSingleton.getInstance().trackSessionStart(mLastMediaHeartBeat, mLastMediaInfo, mLastVideoMetadata);
                        }
                    }

                }

            } catch (Exception ignored) {
            }

            // Player setup must run on the main thread, so it is posted there whether or not the
            // stats block succeeded. Logged-in users with a UID and an active subscription skip
            // the ad path.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().getUID() != null && GigyaUtils.getUserInfo().isActiveSubscription()) {
                    prepareAndPlayVideo();
                } else {
                    prepareAdsAndPrepareAndPlayVideo();
                }
            });

        });
        // shutdown lets the one submitted task finish and then lets the thread end, so each call
        // creates and discards its own executor.
        singleThreadExecutor.shutdown();

    }

    /**
     * Fetches the ad configuration on a worker thread when ads are enabled for lives, builds an
     * SVSAdManager on the main thread, and then starts playback. When ads are disabled or any step
     * throws, the code falls back to prepareAndPlayVideo, so ad errors do not stop the video.
     */
    private void prepareAdsAndPrepareAndPlayVideo() {
        try {
            if (mLive != null && mLive.getIdAsset() != null && EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().isAdsLive()) {
                final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
                singleThreadExecutor.execute(() -> {
                    try {
                        if (mLive != null) {
                            String adsUrlCompleted = null;
                            String tgt = null;

                            Api publicidad = Calls.getPublicidad(mLive.getIdAsset());
                            if (publicidad != null) {
                                for (Item iter : publicidad.getPage().getItems()) {
                                    // Only Preroll entries count, and the last one in the list
                                    // wins because each overwrites both values. tgt is the text
                                    // after the "tgt=" marker, skipping
                                    // Constants.ADS_PARAMETER_TGT_SIZE characters from where the
                                    // marker starts, or the whole URL when the marker is absent.
                                    if ("Preroll".equals(iter.getType().getName())) {
                                        tgt = iter.getUrl().contains("tgt=") ? iter.getUrl().substring(iter.getUrl().indexOf("tgt=") + Constants.ADS_PARAMETER_TGT_SIZE) : iter.getUrl();
                                        adsUrlCompleted = iter.getUrl();
                                    }
                                }
                            }

                            // Effectively final copies, so the posted lambda can capture them.
                            String finalAdsUrlCompleted = adsUrlCompleted;
                            String finalTgt = tgt;
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    // If building the placement or the manager throws, mAdManager
                                    // stays null and the video plays without ads.
                                    SVSAdPlacement adPlacement = instantiateAdPlacement(finalAdsUrlCompleted, finalTgt);
                                    mAdManager = new SVSAdManager(mContext, adPlacement, null, null, null);
                                } catch (Exception ignored) {
                                }

                                // Playback starts whether or not ad setup succeeded. The manager
                                // is attached later, on the first READY, once the player exists.
                                prepareAndPlayVideo();
                            });
                        }

                    } catch (Exception ignored) {
                        // Network or parsing errors in the worker still start playback, on the
                        // main thread.
                        new Handler(Looper.getMainLooper()).post(this::prepareAndPlayVideo);
                    }

                });
                singleThreadExecutor.shutdown();
            } else {
                prepareAndPlayVideo();
            }
        } catch (Exception ignored) {
            prepareAndPlayVideo();
        }
    }

    /**
     * Builds the placement from the site id resource and the pgid and fmtid query parameters of
     * the ad URL. The "//www8" prefix is rewritten so Uri.parse sees a full https URL with a
     * query. For example, a query "pgid=12&fmtid=34" gives 12 and 34. A missing or non-numeric
     * parameter, or a null URL, throws; the rest of the try is then skipped, leaving 0 for any
     * value not yet parsed.
     */
    private SVSAdPlacement instantiateAdPlacement(String adsUrlCompleted, String tgt) {
        int pgid = 0;
        int fmtid = 0;
        try {
            pgid = Integer.parseInt(Uri.parse(adsUrlCompleted.replace("//www8", "https://www.")).getQueryParameter("pgid"));
            fmtid = Integer.parseInt(Uri.parse(adsUrlCompleted.replace("//www8", "https://www.")).getQueryParameter("fmtid"));
            try {
                // Cuts the targeting string at "&tmstp", so "a=1&b=2&tmstp=99" becomes "a=1&b=2".
                // Without the marker, indexOf returns -1, substring throws, and tgt is kept whole.
                tgt = tgt.substring(0, tgt.indexOf("&tmstp"));
            } catch (Exception ignored) {
            }

        } catch (Exception ignore) {
        }
        // The site id resource must parse as an int. If it does not, the exception reaches the
        // caller's try and no manager is built.
        SVSAdPlacement adPlacement = new SVSAdPlacement(Integer.parseInt(getString(R.string.smart_instream_android_site_id)), pgid, fmtid);
        adPlacement.setPrerollTargetingString(tgt);
        return adPlacement;
    }

    /**
     * Attaches the ad manager to the current player through the plugin, which uses the activity's
     * root view. The flag is set before start, so a start that throws is not retried for this
     * item. A host that is not a LivePlayerActivity throws inside the condition, and the exception
     * is swallowed.
     */
    private void startAdManager() {
        try {
            if (mAdManager != null && !isAdManagerStarted && mPlayer != null && ((LivePlayerActivity) mContext).getRoot() != null) {
                isAdManagerStarted = true;
                SVSExoPlayerPlugin playerPlugin = new SVSExoPlayerPlugin(mPlayer, null, ((LivePlayerActivity) mContext).getRoot(), true);
                mAdManager.start(playerPlugin);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Tears down the previous player and media session, resets analytics, and starts one of three
     * loaders. The DRM path first needs a license URL. The clear paths resolve the stream redirect
     * on a plain Thread because the Calls methods block. The resolved URL is only a candidate, and
     * the play method may replace it.
     */
    private void prepareAndPlayVideo() {
        try {
            // Cleared so the next READY is treated as the first one for this load.
            isPlayerLoaded = false;

            // Conviva Init
            ConvivaAnalyticsSingleton.getInstance().release();
            // The old player is released before a new one is built, so two players never decode at
            // once. The field itself is reassigned later, by the play method.
            if (null != mPlayer) {
                mPlayer.release();
            }
            if (null != mSession) {
                mSession.release();
            }
            // Analytics is released before the player and re-initialized after it, so each load
            // starts from a fresh Conviva state.
            ConvivaAnalyticsSingleton.getInstance().initConvivaAnalytics(mContext.getApplicationContext());

            // The DRM path is taken only when the structure enables it and the item is flagged as
            // protected.
            if (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().isDigitaLIVE() && mLive.isHasDRM()) {
                getDrmPlayTokenAndPlayVideo();
            } else {
                Thread getUrlVideo = new Thread(() -> {
                    try {

                        // DASH is used only for items of type "peticion" while DASH is enabled;
                        // everything else goes through HLS.
                        if (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().isDashOn() && mLive.getTipo() != null && mLive.getTipo().equals("peticion")) {

                            // Resolves the redirect of the direct .mpd address built from the
                            // asset id. A null result makes the play method fall back to the
                            // direct address.
                            String url = Calls.getLiveDVRDashRedirect(String.format("https://stream.tvplatform.example/ztnr/%s.mpd", mLive.getIdAsset()));

                            new Handler(Looper.getMainLooper()).post(() -> playMPDVideo(url));
                        } else {

                            String url = Calls.getLiveDVRRedirect(String.format("https://stream.tvplatform.example/ztnr/%s.m3u8", mLive.getIdAsset()));

                            new Handler(Looper.getMainLooper()).post(() -> playM3U8Video(url));
                        }
                    } catch (Exception e) {
                        // showLiveErrorWithRetry posts to the main looper, so it can be called
                        // from this worker thread.
                        showLiveErrorWithRetry();
                    }
                });

                getUrlVideo.start();
            }

        } catch (Exception e) {
            showLiveErrorWithRetry();
        }
    }

    /**
     * Builds the rows adapter: the glue's controls row first, then a ListRow holding every item of
     * mPlaylist. It must run after mPlayerGlue is created. The result is null only if an exception
     * occurs before the adapter exists; a later failure returns the partly filled adapter.
     */
    private ArrayObjectAdapter initializePlaylistVideosRow() {

        ArrayObjectAdapter rowsAdapter = null;
        try {

            ClassPresenterSelector ps = new ClassPresenterSelector();
            ps.addClassPresenter(mPlayerGlue.getControlsRow().getClass(), mPlayerGlue.getPlaybackRowPresenter());
            ps.addClassPresenter(ListRow.class, new ListRowPresenter());
            rowsAdapter = new ArrayObjectAdapter(ps);
            rowsAdapter.add(mPlayerGlue.getControlsRow());

            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new LivePlaylistPresenter(mContext, mLive));

            for (Item live : mPlaylist) {
                listRowAdapter.add(live);
            }

            HeaderItem header = new HeaderItem(mContext.getString(R.string.playlist));
            rowsAdapter.add(new ListRow(header, listRowAdapter));

            // Clicking a card ends the current heartbeat and Conviva sessions, switches mLive to
            // the clicked item in live mode, and reloads through the full pipeline. That reload
            // also rebuilds this row.
            setOnItemViewClickedListener((Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row) -> {

                if (item instanceof Item) {
                    AdobeHeartBeatSingleton.getInstance().trackSessionEnd(mLastMediaHeartBeat);

                    ConvivaAnalyticsSingleton.getInstance().reportPlaybackEnded();

                    setViewFromInit(false);
                    setLive((Item) item);
                    prepareStatsAndPrepareVideo();
                }
            });

        } catch (Exception ignored) {
        }

        return rowsAdapter;

    }

    /**
     * Picks the final HLS URL, builds a fresh player, glue and session around it, and starts
     * playback. URL choice, in order: the start-over URL when mViewLiveFromInit is set and the
     * base, golumi id and sgce are all present; otherwise the direct address for subscribers, the
     * resolved redirect for other users, or the direct address when the redirect came back null.
     */
    private void playM3U8Video(String videoUrl) {
        try {

            String startOverBase = null;

            if (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getSecciones() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getDirectos() != null) {
                startOverBase = EstructuraManager.getEstructura().getTelevision().getSecciones().getDirectos().getUrlbasestartover();
            }

            String golumiId = mLive.getIdGolumi();
            String sgce = mLive.getSgce();

            if (mViewLiveFromInit && startOverBase != null && golumiId != null && sgce != null) {
                // The parts are joined with no separator. For example, base "B/", golumi "G" and
                // sgce "S" give "B/GS.m3u8".
                videoUrl = startOverBase + golumiId + sgce + ".m3u8";
            } else {
                if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().getUID() != null && GigyaUtils.getUserInfo().isActiveSubscription()) {
                    videoUrl = String.format("https://stream.tvplatform.example/ztnr/%s.m3u8", mLive.getIdAsset());
                } else if (videoUrl == null) {
                    videoUrl = String.format("https://stream.tvplatform.example/ztnr/%s.m3u8", mLive.getIdAsset());
                }
            }

            // Subscribers get two query parameters: uid, which is the Base64 of the UID bytes
            // without line breaks, and tvtoken, built by GigyaUtils from the current time in the
            // Europe/Madrid zone. If the URL does not parse, HttpUrl.parse returns null and the
            // call throws, so the URL is used without them.
            if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().getUID() != null && GigyaUtils.getUserInfo().isActiveSubscription()) {
                try {
                    videoUrl = HttpUrl.parse(videoUrl).newBuilder().addQueryParameter("uid", Base64.encodeToString(GigyaUtils.getUserInfo().getUID().getBytes(), Base64.NO_WRAP)).addQueryParameter("tvtoken", GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid"))))).build().toString();
                } catch (Exception ignored) {
                }
            }

            // Stored before playback starts so onPlayerError reports and re-checks this exact URL.
            mLastVideoUrl = videoUrl;

            // The data source follows redirects between http and https and uses
            // Constants.EXOPLAYER_TIMEOUT_MILLIS for both the connect and the read timeout.
            MediaSource mediaSource = new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory().setUserAgent((Util.getUserAgent(mContext, "App-RtvePlay-Android"))).setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(Constants.EXOPLAYER_TIMEOUT_MILLIS).setReadTimeoutMs(Constants.EXOPLAYER_TIMEOUT_MILLIS)).createMediaSource(MediaItem.fromUri(mLastVideoUrl));

            // The selector starts from default parameters with adaptive selection; selectTrack
            // later adds overrides on top of them.
            DefaultTrackSelector.Parameters customTrackSelectionParameters = new DefaultTrackSelector.Parameters.Builder(mContext).build();
            AdaptiveTrackSelection.Factory adaptativeFactory = new AdaptiveTrackSelection.Factory();
            mTrackSelector = new DefaultTrackSelector(mContext, adaptativeFactory);
            mTrackSelector.setParameters(customTrackSelectionParameters);
            mPlayer = new ExoPlayer.Builder(mContext).setTrackSelector(mTrackSelector).build();

            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
            // Passing true makes ExoPlayer manage audio focus for this player.
            mPlayer.setAudioAttributes(audioAttributes, true);

            // Conviva Analytics
            ConvivaAnalyticsSingleton.getInstance().buildVideoAnalytics(mContext.getApplicationContext(), mPlayer);

            // The fragment is registered before prepare, so the first READY and any early error
            // reach onPlaybackStateChanged and onPlayerError.
            mPlayer.addListener(LivePlayer.this);

            mPlayerAdapter = new LivePlayerAdapter(mContext, mPlayer, UPDATE_DELAY, LivePlayer.this);

            // The glue also receives whether a playlist exists and whether start-over mode is on.
            mPlayerGlue = new LivePlayerGlue(mContext, mPlayerAdapter, mPlayer, LivePlayer.this, mLive, mPlaylist != null, mViewLiveFromInit);

            // Must come after the glue is built, because MediaSessionCallback keeps the glue that
            // exists at construction.
            createMediaSession();

            mPlayerGlue.setHost(new VideoSupportFragmentGlueHost(LivePlayer.this));

            // Mirrors each play or pause change of the glue into the media session state, with the
            // glue's current position.
            mPlayerGlue.addPlayerCallback(new PlaybackGlue.PlayerCallback() {
                @Override
                public void onPlayStateChanged(@NonNull PlaybackGlue glue) {
                    super.onPlayStateChanged(glue);
                    try {

                        if (mSessionCallback != null) {
                            int state = glue.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
                            mSessionCallback.updatePlaybackState(state, mPlayerGlue.getCurrentPosition());
                        }

                    } catch (Exception ignored) {
                    }
                }
            });

            // A null title or description shows as empty text.
            mPlayerGlue.setTitle(mLive.getTitulo() != null ? mLive.getTitulo() : "");
            mPlayerGlue.setSubtitle(mLive.getDescripcion() != null ? mLive.getDescripcion() : "");

            // The row is rebuilt on every load so that the new glue's controls row is the one
            // displayed.
            if (mPlaylist != null) {
                ArrayObjectAdapter rowsAdapter = initializePlaylistVideosRow();

                if (rowsAdapter != null) {
                    setAdapter(rowsAdapter);
                }
            }

            // Conviva Analytics
            ConvivaAnalyticsSingleton.getInstance().reportPlaybackRequested(mContext.getApplicationContext(), mLastVideoUrl, mLive, true);

            // Play-when-ready is set before prepare, so playback begins as soon as the player
            // reaches READY.
            mPlayer.setPlayWhenReady(true);
            mPlayer.setMediaSource(mediaSource);
            mPlayer.prepare();

        } catch (Exception e) {
            showLiveErrorWithRetry();
        }
    }

    /**
     * Same steps as playM3U8Video, but for DASH. The URL is chosen by the same rules, with an .mpd
     * suffix, and the media source comes from DashMediaSource.
     */
    private void playMPDVideo(String videoUrl) {
        try {

            String startOverBase = null;

            if (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getSecciones() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getDirectos() != null) {
                startOverBase = EstructuraManager.getEstructura().getTelevision().getSecciones().getDirectos().getUrlbasestartover();
            }

            String golumiId = mLive.getIdGolumi();
            String sgce = mLive.getSgce();

            if (mViewLiveFromInit && startOverBase != null && golumiId != null && sgce != null) {
                videoUrl = startOverBase + golumiId + sgce + ".mpd";
            } else {
                if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().getUID() != null && GigyaUtils.getUserInfo().isActiveSubscription()) {
                    videoUrl = String.format("https://stream.tvplatform.example/ztnr/%s.mpd", mLive.getIdAsset());
                } else if (videoUrl == null) {
                    videoUrl = String.format("https://stream.tvplatform.example/ztnr/%s.mpd", mLive.getIdAsset());
                }
            }

            if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().getUID() != null && GigyaUtils.getUserInfo().isActiveSubscription()) {
                try {
                    videoUrl = HttpUrl.parse(videoUrl).newBuilder().addQueryParameter("uid", Base64.encodeToString(GigyaUtils.getUserInfo().getUID().getBytes(), Base64.NO_WRAP)).addQueryParameter("tvtoken", GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid"))))).build().toString();
                } catch (Exception ignored) {
                }
            }

            mLastVideoUrl = videoUrl;

            // The media item carries no DRM configuration; protected streams go through
            // playDrmVideo instead.
            MediaSource mediaSource = new DashMediaSource.Factory(new DefaultHttpDataSource.Factory().setUserAgent((Util.getUserAgent(mContext, "App-RtvePlay-Android"))).setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(Constants.EXOPLAYER_TIMEOUT_MILLIS).setReadTimeoutMs(Constants.EXOPLAYER_TIMEOUT_MILLIS)).createMediaSource(MediaItem.fromUri(mLastVideoUrl));

            DefaultTrackSelector.Parameters customTrackSelectionParameters = new DefaultTrackSelector.Parameters.Builder(mContext).build();
            AdaptiveTrackSelection.Factory adaptativeFactory = new AdaptiveTrackSelection.Factory();
            mTrackSelector = new DefaultTrackSelector(mContext, adaptativeFactory);
            mTrackSelector.setParameters(customTrackSelectionParameters);
            mPlayer = new ExoPlayer.Builder(mContext).setTrackSelector(mTrackSelector).build();

            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
            mPlayer.setAudioAttributes(audioAttributes, true);

            // Conviva Analytics
            ConvivaAnalyticsSingleton.getInstance().buildVideoAnalytics(mContext.getApplicationContext(), mPlayer);

            mPlayer.addListener(LivePlayer.this);

            mPlayerAdapter = new LivePlayerAdapter(mContext, mPlayer, UPDATE_DELAY, LivePlayer.this);

            mPlayerGlue = new LivePlayerGlue(mContext, mPlayerAdapter, mPlayer, LivePlayer.this, mLive, mPlaylist != null, mViewLiveFromInit);

            createMediaSession();

            mPlayerGlue.setHost(new VideoSupportFragmentGlueHost(LivePlayer.this));

            mPlayerGlue.addPlayerCallback(new PlaybackGlue.PlayerCallback() {
                @Override
                public void onPlayStateChanged(@NonNull PlaybackGlue glue) {
                    super.onPlayStateChanged(glue);
                    try {

                        if (mSessionCallback != null) {
                            int state = glue.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
                            mSessionCallback.updatePlaybackState(state, mPlayerGlue.getCurrentPosition());
                        }

                    } catch (Exception ignored) {
                    }
                }
            });

            mPlayerGlue.setTitle(mLive.getTitulo() != null ? mLive.getTitulo() : "");
            mPlayerGlue.setSubtitle(mLive.getDescripcion() != null ? mLive.getDescripcion() : "");

            if (mPlaylist != null) {
                ArrayObjectAdapter rowsAdapter = initializePlaylistVideosRow();

                if (rowsAdapter != null) {
                    setAdapter(rowsAdapter);
                }
            }

            // Conviva Analytics
            ConvivaAnalyticsSingleton.getInstance().reportPlaybackRequested(mContext.getApplicationContext(), mLastVideoUrl, mLive, true);

            mPlayer.setPlayWhenReady(true);
            mPlayer.setMediaSource(mediaSource);
            mPlayer.prepare();

        } catch (Exception e) {
            showLiveErrorWithRetry();
        }
    }

    /**
     * Fetches the license URL on a worker thread and continues on the main thread. A null URL, or
     * a failure while building the player, shows the retry dialog.
     */
    private void getDrmPlayTokenAndPlayVideo() {
        final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        singleThreadExecutor.execute(() -> {
            String url = Calls.getDRMLicenseUrl(mLive.getIdAsset());

            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    if (url != null) {
                        playDrmVideo(url);
                    } else {
                        showLiveErrorWithRetry();
                    }
                } catch (Exception ignored) {
                    showLiveErrorWithRetry();
                }
            });
        });
        singleThreadExecutor.shutdown();
    }

    /**
     * Builds a Widevine DASH player. Unlike the clear paths, it gets no resolved redirect: the URL
     * starts as the direct .mpd address and is replaced by the start-over URL under the same three
     * conditions. Subscribers then get the uid and tvtoken parameters as in the other paths.
     */
    private void playDrmVideo(String drmUrl) {
        try {

            String startOverBase = null;

            if (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getSecciones() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getDirectos() != null) {
                startOverBase = EstructuraManager.getEstructura().getTelevision().getSecciones().getDirectos().getUrlbasestartover();
            }

            String golumiId = mLive.getIdGolumi();
            String sgce = mLive.getSgce();

            String videoUrl = String.format("https://stream.tvplatform.example/ztnr/%s.mpd", mLive.getIdAsset());

            if (mViewLiveFromInit && startOverBase != null && golumiId != null && sgce != null) {
                videoUrl = startOverBase + golumiId + sgce + ".mpd";
            }

            if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().getUID() != null && GigyaUtils.getUserInfo().isActiveSubscription()) {
                try {
                    videoUrl = HttpUrl.parse(videoUrl).newBuilder().addQueryParameter("uid", Base64.encodeToString(GigyaUtils.getUserInfo().getUID().getBytes(), Base64.NO_WRAP)).addQueryParameter("tvtoken", GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid"))))).build().toString();
                } catch (Exception ignored) {
                }
            }

            mLastVideoUrl = videoUrl;

            DefaultTrackSelector.Parameters customTrackSelectionParameters = new DefaultTrackSelector.Parameters.Builder(mContext).build();
            AdaptiveTrackSelection.Factory adaptativeFactory = new AdaptiveTrackSelection.Factory();
            mTrackSelector = new DefaultTrackSelector(mContext, adaptativeFactory);
            mTrackSelector.setParameters(customTrackSelectionParameters);
            mPlayer = new ExoPlayer.Builder(mContext).setTrackSelector(mTrackSelector).build();

            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
            mPlayer.setAudioAttributes(audioAttributes, true);

            // Conviva Analytics
            ConvivaAnalyticsSingleton.getInstance().buildVideoAnalytics(mContext.getApplicationContext(), mPlayer);

            mPlayer.addListener(LivePlayer.this);

            mPlayerAdapter = new LivePlayerAdapter(mContext, mPlayer, UPDATE_DELAY, LivePlayer.this);

            mPlayerGlue = new LivePlayerGlue(mContext, mPlayerAdapter, mPlayer, LivePlayer.this, mLive, mPlaylist != null, mViewLiveFromInit);

            createMediaSession();

            mPlayerGlue.setHost(new VideoSupportFragmentGlueHost(LivePlayer.this));

            mPlayerGlue.addPlayerCallback(new PlaybackGlue.PlayerCallback() {
                @Override
                public void onPlayStateChanged(@NonNull PlaybackGlue glue) {
                    super.onPlayStateChanged(glue);
                    try {

                        if (mSessionCallback != null) {
                            int state = glue.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
                            mSessionCallback.updatePlaybackState(state, mPlayerGlue.getCurrentPosition());
                        }

                    } catch (Exception ignored) {
                    }
                }
            });

            mPlayerGlue.setTitle(mLive.getTitulo() != null ? mLive.getTitulo() : "");
            mPlayerGlue.setSubtitle(mLive.getDescripcion() != null ? mLive.getDescripcion() : "");

            // The DRM session manager provider builds its manager through
            // buildOnlineDrmSessionManager, so license requests go to drmUrl.
            MediaSource mediaSource = new DashMediaSource.Factory(new DefaultHttpDataSource.Factory().setUserAgent((Util.getUserAgent(mContext, "App-RtvePlay-Android"))).setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(Constants.EXOPLAYER_TIMEOUT_MILLIS).setReadTimeoutMs(Constants.EXOPLAYER_TIMEOUT_MILLIS)).setDrmSessionManagerProvider(mediaItem -> buildOnlineDrmSessionManager(drmUrl)).setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), Collections.emptyList())).createMediaSource(MediaItem.fromUri(videoUrl));

            if (mPlaylist != null) {
                ArrayObjectAdapter rowsAdapter = initializePlaylistVideosRow();

                if (rowsAdapter != null) {
                    setAdapter(rowsAdapter);
                }
            }

            // Conviva Analytics
            ConvivaAnalyticsSingleton.getInstance().reportPlaybackRequested(mContext.getApplicationContext(), videoUrl, mLive, true);

            mPlayer.setPlayWhenReady(true);
            mPlayer.setMediaSource(mediaSource);
            mPlayer.prepare();

        } catch (Exception e) {
            showLiveErrorWithRetry();
        }
    }

    /**
     * Creates a media session that MediaSessionConnector binds to the current mPlayer, publishes
     * metadata from mLive, and installs a queue navigator and a MediaSessionCallback. It must be
     * called after mPlayer and mPlayerGlue are assigned. An exception leaves the session partly
     * built and is swallowed.
     */
    private void createMediaSession() {
        try {

            mSession = new MediaSessionCompat(mContext, "RTVE_PLAY_TV_PLAYER");
            mSessionConnector = new MediaSessionConnector(mSession);
            mSessionConnector.setPlayer(mPlayer);

            if (mLive != null) {
                // HTML is stripped from the description, and a null image becomes an empty art
                // URI.
                MediaMetadataCompat mediaMetadataCompat = new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, mLive.getTitulo()).putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mLive.getTitulo()).putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, getString(R.string.app_name)).putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, TextUtils.stripHtml(mLive.getDescripcion())).putString(MediaMetadataCompat.METADATA_KEY_ART_URI, mLive.getImagen() != null ? mLive.getImagen() : "").build();

                mMediaDescriptionCompat = mediaMetadataCompat.getDescription();

                mSession.setMetadata(mediaMetadataCompat);
            }

            // The navigator ignores the window index and describes only mLive. It returns the
            // cached description when metadata was built; otherwise it builds one from mLive with
            // empty or null fallbacks.
            mSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mSession) {
                @Override
                public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {

                    if (mMediaDescriptionCompat != null) {
                        return mMediaDescriptionCompat;
                    }

                    return new MediaDescriptionCompat.Builder().setTitle(mLive != null ? mLive.getTitulo() : "").setMediaId(mLive != null ? mLive.getIdAsset() : "").setIconUri(mLive != null && mLive.getImagen() != null ? Uri.parse(mLive.getImagen()) : null).setDescription(mLive != null && mLive.getDescripcion() != null ? TextUtils.stripHtml(mLive.getDescripcion()) : "").setSubtitle(getString(R.string.app_name)).build();
                }
            });

            // The callback binds to the glue that exists at this moment; each later load creates a
            // new callback with its new glue.
            mSessionCallback = new MediaSessionCallback(mPlayerGlue);

            mSession.setCallback(mSessionCallback);
            mSession.setActive(true);

        } catch (Exception ignored) {
        }
    }

    // Helpers
    private void setKeepScreen(boolean enable) {
        try {
            if (enable) {
                mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts a non-cancelable dialog to the main looper, so it can be called from any thread. Retry
     * reruns the full load for the current mLive, and exit finishes the activity.
     */
    private void showLiveErrorWithRetry() {

        new Handler(Looper.getMainLooper()).post(() -> {
            try {

                new AlertDialog.Builder(mContext).setTitle(R.string.alert).setMessage(R.string.video_error_exit).setPositiveButton(R.string.retry, (dialog, which) -> {
                    try {
                        prepareStatsAndPrepareVideo();
                        dialog.cancel();
                    } catch (Exception ignored) {
                    }
                }).setNegativeButton(R.string.exit, (dialog, which) -> {
                    try {
                        mContext.finish();
                    } catch (Exception ignored) {
                    }
                }).setCancelable(false).show();

            } catch (Exception ignored) {
            }
        });

    }

    /**
     * Shown when the stream URL answers with Constants.WS_FORBIDDEN. Logged-in users with an
     * active subscription get error_content_only_subscription, everyone else error_video_rights.
     * The single button finishes the activity.
     */
    public void showVideoErrorRightsAndExit() {

        new Handler(Looper.getMainLooper()).post(() -> {
            try {

                new AlertDialog.Builder(mContext).setTitle(R.string.alert).setMessage((GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().isActiveSubscription()) ? R.string.error_content_only_subscription : R.string.error_video_rights).setPositiveButton(R.string.exit, (dialog, which) -> {
                    try {
                        mContext.finish();
                    } catch (Exception ignored) {
                    }
                }).setCancelable(false).show();

            } catch (Exception ignored) {
            }
        });

    }

    /**
     * Shown when the item is no longer live; its only button closes the activity.
     */
    public void showNotEmissionLiveError() {

        new Handler(Looper.getMainLooper()).post(() -> {
            try {

                new AlertDialog.Builder(mContext).setTitle(R.string.alert).setMessage(R.string.not_emission_live).setPositiveButton(R.string.exit, (dialog, which) -> {
                    try {
                        mContext.finish();
                    } catch (Exception ignored) {
                    }
                }).setCancelable(false).show();

            } catch (Exception ignored) {
            }
        });

    }

    /**
     * Playback is paused before the tracks are listed; selectTrack resumes it after a choice.
     */
    public void showSubtitleDialog() {

        if (mPlayerAdapter != null) {
            mPlayerAdapter.pause();
        }

        configurePlayerTrackAdapter(null);
    }

    /**
     * Lists the audio and text tracks of the current player and shows the selector dialog when at
     * least one exists. An audio format whose id equals idAudio is flagged with setAudioPurpose.
     * The work is posted to the main looper, so the method can be called from any thread.
     */
    public void configurePlayerTrackAdapter(String idAudio) {

        new Handler(Looper.getMainLooper()).post(() -> {
            try {

                int audioTrack = -1;
                int subtitlesTrack = -1;
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();

                if (mappedTrackInfo != null) {
                    // Finds one renderer index per type. Renderers without track groups are
                    // skipped, and when several renderers of one type have groups, the last one
                    // wins. For example, video at 0, audio at 1 and text at 2 give audioTrack 1
                    // and subtitlesTrack 2.
                    for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                        TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(i);

                        if (trackGroups == null || trackGroups.length == 0) {
                            continue;
                        }

                        if (C.TRACK_TYPE_TEXT == mPlayer.getRendererType(i)) {
                            subtitlesTrack = i;
                        } else if (C.TRACK_TYPE_AUDIO == mPlayer.getRendererType(i)) {
                            audioTrack = i;
                        }

                    }
                }

                List<PlayerTrack> audioTracks = new ArrayList<>();
                PlayerTrack audioTrackItem;

                // One PlayerTrack is made per format in every group, keeping its renderer, group
                // and track indices so selectTrack can rebuild the exact override.
                if (-1 != audioTrack) {
                    TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(audioTrack);
                    for (int i = 0; i < trackGroups.length; i++) {
                        for (int j = 0; j < trackGroups.get(i).length; j++) {
                            audioTrackItem = new PlayerTrack();
                            audioTrackItem.setFormat(trackGroups.get(i).getFormat(j));
                            audioTrackItem.setGroupIndex(i);
                            audioTrackItem.setRendererIndex(audioTrack);
                            audioTrackItem.setTrackIndex(j);
                            audioTrackItem.setTrackType(C.TRACK_TYPE_AUDIO);
                            audioTrackItem.setAudioPurpose(idAudio != null && trackGroups.get(i).getFormat(j).id != null && trackGroups.get(i).getFormat(j).id.equals(idAudio));
                            audioTracks.add(audioTrackItem);
                        }

                    }
                }

                List<PlayerTrack> subtitleTracks = new ArrayList<>();
                PlayerTrack subtitleTrackItem;

                if (-1 != subtitlesTrack) {

                    TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(subtitlesTrack);
                    for (int i = 0; i < trackGroups.length; i++) {
                        for (int j = 0; j < trackGroups.get(i).length; j++) {
                            subtitleTrackItem = new PlayerTrack();
                            subtitleTrackItem.setFormat(trackGroups.get(i).getFormat(j));
                            subtitleTrackItem.setGroupIndex(i);
                            subtitleTrackItem.setRendererIndex(subtitlesTrack);
                            subtitleTrackItem.setTrackIndex(j);
                            subtitleTrackItem.setTrackType(C.TRACK_TYPE_TEXT);
                            subtitleTracks.add(subtitleTrackItem);
                        }

                    }

                }

                // With no audio or text tracks, no dialog appears and playback stays paused from
                // showSubtitleDialog.
                if (!audioTracks.isEmpty() || !subtitleTracks.isEmpty()) {
                    VideoTrackSelectorDialogFragment.newInstance(mContext, audioTracks, subtitleTracks, mCurrentAudioTrack, mCurrentSubtitlesTrack).show(mContext.getSupportFragmentManager(), "VideoTrackSelectorDialogFragment");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Applies the dialog's choice to the track selector, records it as the current audio or
     * subtitle track, stores an on/off flag in preferences, and resumes playback. Choosing the
     * currently selected track again clears that type's override, so picking the same subtitle
     * twice turns it off. A null track does nothing, including no resume.
     */
    public void selectTrack(PlayerTrack track) {

        if (null != track) {
            try {

                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
                DefaultTrackSelector.Parameters.Builder parametersBuilder = mTrackSelector.getParameters().buildUpon();

                // The disable options change something only when a track of that kind is currently
                // selected.
                if (track.isDisableOptionAudio()) {
                    if (null != mCurrentAudioTrack && null != mappedTrackInfo) {
                        parametersBuilder.clearOverridesOfType(mCurrentAudioTrack.getTrackType());
                        mTrackSelector.setParameters(parametersBuilder);
                        mCurrentAudioTrack = null;
                        PreferencesManager.setBoolean("com.sytenex.androidtv.vod_player_is_audio_active", false);
                    }
                } else if (track.isDisableOptionSubtitle()) {
                    if (null != mCurrentSubtitlesTrack && null != mappedTrackInfo) {
                        parametersBuilder.clearOverridesOfType(mCurrentSubtitlesTrack.getTrackType());
                        mTrackSelector.setParameters(parametersBuilder);
                        mCurrentSubtitlesTrack = null;
                        PreferencesManager.setBoolean("com.sytenex.androidtv.vod_player_is_subtitle_active", false);
                    }
                } else {
                    if (null != mappedTrackInfo) {
                        // Formats are compared with equals, so re-selecting the current track is
                        // recognized and turns it off.
                        if (null != mCurrentAudioTrack && track.getFormat().equals(mCurrentAudioTrack.getFormat())) {
                            parametersBuilder.clearOverridesOfType(mCurrentAudioTrack.getTrackType());
                            mCurrentAudioTrack = null;
                            PreferencesManager.setBoolean("com.sytenex.androidtv.vod_player_is_audio_active", false);
                            mTrackSelector.setParameters(parametersBuilder);
                        } else if (null != mCurrentSubtitlesTrack && track.getFormat().equals(mCurrentSubtitlesTrack.getFormat())) {
                            parametersBuilder.clearOverridesOfType(mCurrentSubtitlesTrack.getTrackType());
                            mCurrentSubtitlesTrack = null;
                            PreferencesManager.setBoolean("com.sytenex.androidtv.vod_player_is_subtitle_active", false);
                            mTrackSelector.setParameters(parametersBuilder);
                        } else {

                            // Existing overrides of the chosen type are cleared first, so only one
                            // override per type remains.
                            if (track.getTrackType() == C.TRACK_TYPE_AUDIO) {
                                parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
                                mCurrentAudioTrack = track;
                                PreferencesManager.setBoolean("com.sytenex.androidtv.vod_player_is_audio_active", true);
                            } else if (track.getTrackType() == C.TRACK_TYPE_TEXT) {
                                parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                                mCurrentSubtitlesTrack = track;
                                PreferencesManager.setBoolean("com.sytenex.androidtv.vod_player_is_subtitle_active", true);
                            }

                            // The override pins the group at the stored renderer and group index
                            // to the single stored track index. For a type that is neither audio
                            // nor text, the override is still added, but no current track is
                            // recorded.
                            parametersBuilder.addOverride(new TrackSelectionOverride(mappedTrackInfo.getTrackGroups(track.getRendererIndex()).get(track.getGroupIndex()), track.getTrackIndex()));
                            mTrackSelector.setParameters(parametersBuilder);
                        }
                    }
                }

                if (mPlayerAdapter != null) {
                    mPlayerAdapter.play();
                }

            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Builds a Widevine session manager on the framework MediaDrm, sending license requests over
     * HTTP to drmUrl with the app user agent. It returns null if construction throws.
     */
    private DefaultDrmSessionManager buildOnlineDrmSessionManager(String drmUrl) {
        DefaultDrmSessionManager drmSessionManager;

        try {

            HttpMediaDrmCallback httpMediaDrmCallback = new HttpMediaDrmCallback(drmUrl, new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(mContext, "App-RtvePlay-Android")));
            ExoMediaDrm.Provider frameworkMediaDrm = FrameworkMediaDrm.DEFAULT_PROVIDER;
            DefaultDrmSessionManager.Builder builder = new DefaultDrmSessionManager.Builder();
            drmSessionManager = builder.setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, frameworkMediaDrm).build(httpMediaDrmCallback);

        } catch (Exception e) {

            drmSessionManager = null;
        }

        return drmSessionManager;
    }

    @Override
    public void onCues(@NonNull CueGroup cueGroup) {
        try {

            ((LivePlayerActivity) mContext).getSubtitleView().setCues(cueGroup.cues);

        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        try {

            if (mPlayer != null) {
                if (Player.STATE_ENDED == playbackState && isPlayerLoaded) {
                    AdobeHeartBeatSingleton.getInstance().trackComplete(mLastMediaHeartBeat);
                    isPlayerLoaded = false;
                    mPlayerAdapter.pause();
                } else if (Player.STATE_READY == playbackState && !isPlayerLoaded) {
                    isPlayerLoaded = true;

                    if (mViewLiveFromInit) {
                        // seekTo(0) moves to the start of the current window, so start-over
                        // playback begins there instead of at the default position.
                        mPlayer.seekTo(0);
                    }

                    AdobeHeartBeatSingleton.getInstance().trackPlay(mLastMediaHeartBeat);

                    if (!isAdManagerStarted) {
                        startAdManager();
                    }
                }
            }

        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {
        try {

            // The query carries the user id and the tv token, so it is left out of the report
            String reportedUrl = mLastVideoUrl != null && mLastVideoUrl.contains("?") ? mLastVideoUrl.substring(0, mLastVideoUrl.indexOf("?")) : mLastVideoUrl;
            Exception exception = new Exception("Error Live Player - Url: " + reportedUrl + " - Cause: " + error.getCause() + " - Message: " + error.getMessage());
            FirebaseCrashlytics.getInstance().recordException(exception);

        } catch (Exception ignored) {
        }
        if (isBehindLiveWindow(error)) {
            prepareStatsAndPrepareVideo();
        } else {
            // The heartbeat error carries the asset id, or null when no item is set.
            AdobeHeartBeatSingleton.getInstance().trackError(mLastMediaHeartBeat, mLive != null ? mLive.getIdAsset() : null);

            // When the rating banner is active, the counter stored under this key is decremented.
            // It starts from 1 when absent, so the first error stores 0.
            if ((EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getBannerPuntua() != null && EstructuraManager.getEstructura().getBannerPuntua().isActive())) {
                int cont = PreferencesManager.getInt("rtve.tablet.android.app_execution_succesdull", 1);
                cont--;
                PreferencesManager.setInt("rtve.tablet.android.app_execution_succesdull", cont);
            }

            Thread checkLiveError = new Thread(() -> {
                try {

                    // Requests the HTTP status of the last URL. A forbidden status is treated as a
                    // rights problem and ends in the exit-only dialog.
                    int codeResolved = Calls.getCodeVideoResolved(mLastVideoUrl);

                    if (Constants.WS_FORBIDDEN == codeResolved) {
                        showVideoErrorRightsAndExit();
                    } else {
                        // Otherwise the item's current state is fetched by its id. Still live
                        // gives the retry dialog, and not live gives the no-emission dialog. A
                        // null answer or any exception gives the retry dialog.
                        Item live = Calls.getItem(String.format("https://api.tvplatform.example/api/lives/peticiones/%s.json", mLive.getId()));
                        if (live != null) {
                            if (live.isLive()) {
                                showLiveErrorWithRetry();
                            } else {
                                showNotEmissionLiveError();
                            }
                        } else {
                            showLiveErrorWithRetry();
                        }
                    }

                } catch (Exception ignored) {
                    showLiveErrorWithRetry();
                }
            });

            checkLiveError.start();
        }
    }

    /**
     * True only for ExoPlayer's behind-live-window code, raised when the playback position has
     * fallen out of the stream's available live window.
     */
    private boolean isBehindLiveWindow(PlaybackException e) {
        boolean result = false;
        try {
            if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                result = true;
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Enables start-over mode and reloads. The start-over URL and the seek to 0 both follow from
     * mViewLiveFromInit.
     */
    public void configureViewFromInit() {
        try {
            setViewFromInit(true);
            prepareStatsAndPrepareVideo();
        } catch (Exception ignored) {
        }
    }

    /**
     * Leaves start-over mode and reloads with the normal live URL.
     */
    public void backToLive() {
        try {
            setViewFromInit(false);
            prepareStatsAndPrepareVideo();
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves to the next playlist item. It ends the current heartbeat and Conviva sessions, leaves
     * start-over mode, and reloads. The position comes from indexOf, which relies on Item.equals.
     */
    public void nextVideo() {
        try {
            if (mPlayer != null && mLive != null && mPlaylist != null && !mPlaylist.isEmpty() && hasNextVideo()) {
                AdobeHeartBeatSingleton.getInstance().trackSessionEnd(mLastMediaHeartBeat);

                // Conviva Analytics
                ConvivaAnalyticsSingleton.getInstance().reportPlaybackEnded();

                // idx + 1 is a valid index because hasNextVideo has already returned true.
                int idx = mPlaylist.indexOf(mLive);
                setViewFromInit(false);
                setLive(mPlaylist.get(idx + 1));
                prepareStatsAndPrepareVideo();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * True unless mLive is the last element. For example, with size 3, index 1 gives 2 != 1 and so
     * true, while index 2 gives false. An item that is not in the list gives indexOf -1 and true,
     * and nextVideo then moves to index 0.
     */
    private boolean hasNextVideo() {
        boolean result = false;
        try {
            if (mLive != null && mPlaylist != null && !mPlaylist.isEmpty()) {
                int idx = mPlaylist.indexOf(mLive);
                if ((mPlaylist.size() - 1) != idx) {
                    result = true;
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Mirror of nextVideo for the previous item. The index must be above 0, so the first item, or
     * one not in the list, leaves everything unchanged.
     */
    public void prevVideo() {
        try {
            if (mPlayer != null && mLive != null && mPlaylist != null && !mPlaylist.isEmpty() && mPlaylist.indexOf(mLive) > 0) {
                AdobeHeartBeatSingleton.getInstance().trackSessionEnd(mLastMediaHeartBeat);

                // Conviva Analytics
                ConvivaAnalyticsSingleton.getInstance().reportPlaybackEnded();

                int idx = mPlaylist.indexOf(mLive);
                setViewFromInit(false);
                setLive(mPlaylist.get(idx - 1));
                prepareStatsAndPrepareVideo();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        // Conviva Analytics
        ConvivaAnalyticsSingleton.getInstance().reportAppForegrounded();

        if (mAdManager != null) {
            mAdManager.onResume();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        try {

            // Conviva Analytics
            ConvivaAnalyticsSingleton.getInstance().reportAppBackgrounded();

            // Playback is paused whenever the fragment pauses, and onResume does not restart it.
            if (mPlayerAdapter != null) {
                mPlayerAdapter.pause();
            }

            if (mAdManager != null) {
                mAdManager.onPause();
            }

        } catch (Exception ignored) {
        }

        super.onPause();
    }

    @Override
    public void onStart() {
        // The session is active between onStart and onStop; createMediaSession also activates each
        // new session.
        if (null != mSession)
            mSession.setActive(true);
        super.onStart();
    }

    @Override
    public void onStop() {
        if (mSession != null)
            mSession.setActive(false);
        super.onStop();
    }

    /**
     * Releases the player and session, ends the analytics sessions, and clears the static item,
     * playlist and start-over flag. A later instance therefore starts only from what the caller
     * sets next.
     */
    @Override
    public void onDestroy() {
        try {

            // Conviva Analytics
            ConvivaAnalyticsSingleton.getInstance().release();

            AdobeHeartBeatSingleton.getInstance().trackSessionEnd(mLastMediaHeartBeat);

            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
                mPlayerGlue = null;
                mPlayerAdapter = null;
            }

            if (mSession != null) {
                mSession.release();
            }

            setKeepScreen(false);
            setLive(null);
            setPlaylist(null);
            setViewFromInit(false);

            if (mAdManager != null) {
                mAdManager.onDestroy();
            }

        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    public MediaHeartbeat getLastMediaHeartBeat() {
        return mLastMediaHeartBeat;
    }

    @Override
    public MediaObject getQoSObject() {
        MediaObject qosInfo = null;
        try {

            long bitrate = 0;
            double fps = 60;
            long droppedFrames = 0;

            if (mPlayer != null && mPlayer.getVideoFormat() != null) {
                bitrate = mPlayer.getVideoFormat().bitrate;
            }
            if (mPlayer != null && mPlayer.getVideoFormat() != null && Format.NO_VALUE != mPlayer.getVideoFormat().frameRate) {
                fps = mPlayer.getVideoFormat().frameRate;
            }
            if (mPlayer != null && null != mPlayer.getVideoDecoderCounters()) {
                droppedFrames = mPlayer.getVideoDecoderCounters().droppedToKeyframeCount;
            }

            qosInfo = MediaHeartbeat.createQoSObject(bitrate, 5.0, fps, droppedFrames);

        } catch (Exception e) {
            qosInfo = MediaHeartbeat.createQoSObject(0, 5.0, 0.0, 0);
        }
        return qosInfo;
    }

    @Override
    public Double getCurrentPlaybackTime() {
        double currentPlaybackTime = 0;
        try {

            long position = 0;

            if (mPlayerAdapter != null) {
                position = mPlayerAdapter.getPlayerPosition() / 1000;
            }

            currentPlaybackTime = position;

        } catch (Exception ignored) {
        }
        return currentPlaybackTime;
    }

    /**
     * Turns media session commands into adapter and playlist calls and publishes the resulting
     * PlaybackStateCompat. It reads the outer mPlayerAdapter, mLive and mSession directly, so it
     * always uses the current ones, while the glue is the one captured at construction.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {

        private PlaybackTransportControlGlue<?> mGlue;

        public MediaSessionCallback(PlaybackTransportControlGlue<?> glue) {
            this.mGlue = glue;
        }

        @Override
        public void onPlay() {
            try {
                if (mPlayerAdapter != null && mGlue != null) {
                    mPlayerAdapter.play();
                    updatePlaybackStateToPlaying(mGlue.getCurrentPosition());
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onPause() {
            try {
                if (mPlayerAdapter != null && mGlue != null) {
                    mPlayerAdapter.pause();
                    updatePlaybackState(PlaybackState.STATE_PAUSED, mGlue.getCurrentPosition());
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * A stop command closes the whole activity instead of only stopping playback.
         */
        @Override
        public void onStop() {
            try {
                if (mContext != null) {
                    mContext.finish();
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * The state is published as playing at position 0 before nextVideo runs, even when there
         * is no next item.
         */
        @Override
        public void onSkipToNext() {
            try {
                updatePlaybackStateToPlaying(0L);
                nextVideo();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onSkipToPrevious() {
            try {
                updatePlaybackStateToPlaying(0L);
                prevVideo();
            } catch (Exception ignored) {
            }
        }

        private void updatePlaybackStateToPlaying(long position) {
            try {
                updatePlaybackState(PlaybackState.STATE_PLAYING, position);
            } catch (Exception ignored) {
            }
        }

        /**
         * Publishes the state with six actions at speed 1.0. The active queue item id is the asset
         * id parsed as a long. If the id is null or not numeric, parsing throws and no state is
         * published.
         */
        private void updatePlaybackState(int state, long position) {
            try {
                PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS).setState(state, position, 1.0f);
                stateBuilder.setActiveQueueItemId(Long.parseLong(mLive.getIdAsset()));

                if (mSession != null) {
                    mSession.setPlaybackState(stateBuilder.build());
                }

            } catch (Exception ignored) {
            }
        }
    }

}
