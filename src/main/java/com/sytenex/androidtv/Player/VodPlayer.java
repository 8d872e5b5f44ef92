/*
 * Plays one on-demand video inside a Leanback video fragment. Background executors fetch analytics
 * settings, an optional pre-roll ad placement and a DRM license URL, and the ExoPlayer is then
 * built on the main looper. The item, its program, the playlist and the seasons live in static
 * fields that callers set before the fragment is created and that onDestroy clears. A load starts
 * at prepareStatsAndPrepareVideo and continues either straight to prepareAndPlayVideo for
 * signed-in subscribers or through the ad request first, then to getDrmPlayTokenAndPlayVideo and
 * playDrmVideo; playlist clicks, next/previous, retries and behind-live-window errors re-enter at
 * the same first step. Player callbacks drive the resume prompt, automatic track choice, ad start,
 * history saving and autoplay, while dialogs and a media session let users and remote controls
 * change tracks and transport state.
 */
package com.sytenex.androidtv.Player;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.view.WindowManager;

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
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.offline.FilteringManifestParser;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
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
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Activity.VodPlayerActivity;
import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Estructura.Estructura;
import com.sytenex.androidtv.ApiObject.Gigya.SetHistoricBody;
import com.sytenex.androidtv.ApiObject.Stats.Stats;
import com.sytenex.androidtv.Channels.WatchNextJobService;
import com.sytenex.androidtv.CustomObject.PlayerTrack;
import com.sytenex.androidtv.Dialog.VideoQualitySelectorDialogFragment;
import com.sytenex.androidtv.Dialog.VideoTrackSelectorDialogFragment;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Player.Components.SVSExoPlayerPlugin;
import com.sytenex.androidtv.Player.Components.VodPlayerAdapter;
import com.sytenex.androidtv.Player.Components.VodPlayerGlue;
import com.sytenex.androidtv.Player.Components.VodPlayerGlueSeekDataProvider;
import com.sytenex.androidtv.Presenter.VodPlayer.VodPlaylistPresenter;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Singleton.AdobeHeartBeatSingleton;
import com.sytenex.androidtv.Singleton.ConvivaAnalyticsSingleton;
import com.sytenex.androidtv.Storage.Constants;
import com.sytenex.androidtv.Storage.EstructuraManager;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.DeviceUtils;
import com.sytenex.androidtv.Utils.GigyaUtils;
import com.sytenex.androidtv.Utils.TextUtils;
import com.sytenex.ztnr.encrypt.BlowFishEncrypt;
import com.sytenex.ztnr.impl.ZtnrClient;
import com.sytenex.ztnr.model.Asset;
import com.sytenex.ztnr.model.Consumer;
import com.sytenex.ztnr.model.ContentType;
import com.sytenex.ztnr.repository.ZtnrDateTime;
import com.smartadserver.android.instreamsdk.admanager.SVSAdManager;
import com.smartadserver.android.instreamsdk.model.adplacement.SVSAdPlacement;

import es.rtve.headinfolib.impl.HeadInfoHttpClient;
import es.rtve.headinfolib.interceptors.UserAgentInterceptor;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * VodPlayer enables automatic advertising insertion into video content by using exoplayer.
 */
public class VodPlayer extends VideoSupportFragment implements Player.Listener, MediaHeartbeat.MediaHeartbeatDelegate {

    /**
     * The Constant UPDATE_DELAY.
     */
    private static final int UPDATE_DELAY = 16;

    /**
     * The playlist.
     */
    private static List<Item> mPlaylist;

    /**
     * The program.
     */
    private static Item mProgram;

    /**
     * The video.
     */
    private static Item mVideo;

    /**
     * The seasons.
     */
    private static List<Item> mSeasons;

    /**
     * The season selected.
     */
    private static Item mSeasonSelected;

    /**
     * The is player loaded.
     */
    private boolean isPlayerLoaded;

    /**
     * The m player glue.
     */
    private VodPlayerGlue mPlayerGlue;

    /**
     * The m player adapter.
     */
    private VodPlayerAdapter mPlayerAdapter;

    /**
     * The m player.
     */
    private ExoPlayer mPlayer;

    /**
     * The m context.
     */
    private BaseActivity mContext;

    /**
     * The m track selector.
     */
    private DefaultTrackSelector mTrackSelector;

    /**
     * The m current audio track.
     */
    private PlayerTrack mCurrentAudioTrack;

    /**
     * The m current subtitles track.
     */
    private PlayerTrack mCurrentSubtitlesTrack;

    /**
     * The m current quality track.
     */
    private PlayerTrack mCurrentQualityTrack;

    /**
     * The m last video metadata.
     */
    private HashMap<String, String> mLastVideoMetadata;

    /**
     * The m last media object.
     */
    private MediaObject mLastMediaInfo;

    /**
     * The last media heartbeat config.
     */
    private MediaHeartbeatConfig mLastMediaHeartbeatConfig;

    /**
     * The m last video url.
     */
    private String mLastVideoUrl;

    /**
     * The last media heart beat.
     */
    private MediaHeartbeat mLastMediaHeartBeat;

    /**
     * The m session connector.
     */
    private MediaSessionConnector mSessionConnector;

    /**
     * The m media description compat.
     */
    private MediaDescriptionCompat mMediaDescriptionCompat;

    /**
     * The m session.
     */
    private MediaSessionCompat mSession;

    /**
     * The m session callback.
     */
    private MediaSessionCallback mSessionCallback;

    /**
     * The ad manager used to display ads on the player.
     */
    private SVSAdManager mAdManager;

    /**
     * The is adManager started.
     */
    private boolean isAdManagerStarted;

    /**
     * The is resume_historico indicator.
     */
    private boolean resumeHistoric = true;

    /**
     * Sets the program.
     *
     * @param program the new program
     */
    public static void setProgram(Item program) {
        // Static, so one value is shared by every VodPlayer instance and stays set until onDestroy
        // passes null; the program title, when present, becomes the glue title, and its type can
        // block autoplay at the end.
        mProgram = program;

    }

    /**
     * Sets the playlist.
     *
     * @param playlist the new playlist
     */
    public static void setPlaylist(List<Item> playlist) {
        // A non-null playlist turns on the playlist row under the controls, the next/previous
        // logic and autoplay at the end of an item; null leaves all three off.
        mPlaylist = playlist;
    }

    /**
     * Sets the video.
     *
     * @param video the new video
     */
    public static void setVideo(Item video) {
        // Must be set before the fragment is created: onCreate shows the error dialog instead of
        // loading when this is still null. Playlist clicks and next/previous also switch items
        // through this setter.
        mVideo = video;
    }

    /**
     * Sets the season selected.
     *
     * @param seasons the new season selected
     */
    public static void setSeasonSelected(Item seasons) {
        // Kept in a static field and reset to null in onDestroy together with the other static
        // inputs.
        mSeasonSelected = seasons;
    }

    /**
     * Sets the seasons.
     *
     * @param seasons the new seasons
     */
    public static void setSeasons(List<Item> seasons) {
        // Kept in a static field and reset to null in onDestroy together with the other static
        // inputs.
        mSeasons = seasons;
    }

    /**
     * @param savedInstanceState
     * @see Fragment#onCreate(Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity returns null when the fragment is not attached; both null paths below end in
        // the retry/exit dialog rather than a load.
        mContext = (BaseActivity) getActivity();
        if (mContext != null) {
            if (mVideo != null) {
                // The keep-screen-on flag is cleared again in onDestroy.
                setKeepScreen(true);
                // Analytics is set up here for the first load; prepareAndPlayVideo releases it and
                // sets it up again, so each load starts with a fresh analytics instance.
                ConvivaAnalyticsSingleton.getInstance().initConvivaAnalytics(mContext.getApplicationContext());
                prepareStatsAndPrepareVideo();
            } else {
                showVideoErrorAndExit();
            }
        } else {
            showVideoErrorAndExit();
        }
    }

    /**
     * Prepare stats and prepare video.
     */
    private void prepareStatsAndPrepareVideo() {
        // Ad state is reset for every load, so a new item gets its own ad manager and
        // startAdManager may run once more after the next READY event.
        mAdManager = null;
        isAdManagerStarted = false;
        // A new single-thread executor per call; shutdown right after execute still lets the
        // queued task run to the end, then the thread exits and nothing else can be submitted.
        final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        singleThreadExecutor.execute(() -> {
            try {
                final Estructura estructura = EstructuraManager.getEstructura();
                // The stats request is made only when the structure enables at least one of the
                // three trackers; otherwise the heartbeat fields keep whatever an earlier load
                // left in them.
                if (mVideo != null && estructura != null && estructura.getStats() != null &&
                        (estructura.getStats().getAdobe() || estructura.getStats().getConviva() || estructura.getStats().getUserTracker())) {
                    final Stats statsResult = Calls.getVideoStats(mVideo.getId());

                    // Adobe
                    if (statsResult != null && estructura.getStats() != null && estructura.getStats().getAdobe() &&
                            statsResult.getPage() != null && statsResult.getPage().getItems() != null && !statsResult.getPage().getItems().isEmpty() && statsResult.getPage().getItems().get(0).getHeartbeat() != null && statsResult.getPage().getItems().get(0).getHeartbeat().getMetadata() != null) {
                        // A heartbeat session is configured only when Adobe is enabled and the
                        // first item of the stats page carries heartbeat metadata; that first item
                        // supplies both the channel and the metadata map.
                        mLastMediaHeartbeatConfig = AdobeHeartBeatSingleton.getInstance().getMediaHeartbeatConfig("rtve.hb.omtrdc.net", statsResult.getPage().getItems().get(0).getHeartbeat().getChannel(), "7.3.2", "", "RTVE_Play_AndroidTV_Player", true, false);
                        mLastMediaHeartBeat = AdobeHeartBeatSingleton.getInstance().getMediaHeartbeat(this, mLastMediaHeartbeatConfig);
                        String title = TextUtils.normalize(mVideo.getLongTitle() != null ? mVideo.getLongTitle() : mVideo.getTitle());
                        // Item duration is in milliseconds and the media info takes whole seconds:
                        // 1,805,400 ms becomes 1805.
                        mLastMediaInfo = AdobeHeartBeatSingleton.getInstance().getVideoMediaInfo(title, mVideo.getId(), mVideo.getDuration() / 1000L, false);
                        mLastVideoMetadata = AdobeHeartBeatSingleton.getInstance().getVODMetaData(mContext, statsResult.getPage().getItems().get(0).getHeartbeat().getMetadata());
                        // Starts the heartbeat session now; trackPlay follows on the first READY
                        // state and trackSessionEnd on item change or destroy.
                        AdobeHeartBeatSingleton.getInstance().trackSessionStart(mLastMediaHeartBeat, mLastMediaInfo, mLastVideoMetadata);
                    }
                }
            } catch (Exception ignored) {
            }
            // The result here is discarded; the same subscription check is repeated on the main
            // looper, where it chooses between the ad path and direct playback.
            if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().getUID() != null) {
                GigyaUtils.getUserInfo().isActiveSubscription();
            }
            // The next step builds the player and UI objects, so it is handed back to the main
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Signed-in users with an active subscription skip the ad request entirely.
                if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().getUID() != null && GigyaUtils.getUserInfo().isActiveSubscription()) {
                    prepareAndPlayVideo();
                } else {
                    prepareAdsAndPrepareAndPlayVideo();
                }
            });
        });
        singleThreadExecutor.shutdown();
    }

    /**
     * Prepare ads and prepare and play video.
     */
    private void prepareAdsAndPrepareAndPlayVideo() {
        try {
            // Because && binds tighter than ||, ads are requested when either the program id is
            // listed in AdsEnabled with isAdstv true, or AdsEnabled contains "*"; the wildcard
            // branch does not look at isAdstv or at mProgram.
            if (mProgram != null && mProgram.getId() != null && EstructuraManager.getEstructura() != null &&
                    EstructuraManager.getEstructura().getTelevision() != null && EstructuraManager.getEstructura().getTelevision().getSecciones() != null
                    && EstructuraManager.getEstructura().getTelevision().getSecciones().getAdsEnabled() != null && EstructuraManager.getEstructura().isAdstv() &&
                    EstructuraManager.getEstructura().getTelevision().getSecciones().getAdsEnabled().contains(mProgram.getId()) || EstructuraManager.getEstructura() != null &&
                    EstructuraManager.getEstructura().getTelevision() != null
                    && EstructuraManager.getEstructura().getTelevision().getSecciones() != null
                    && EstructuraManager.getEstructura().getTelevision().getSecciones().getAdsEnabled() != null && EstructuraManager.getEstructura().getTelevision().getSecciones().getAdsEnabled().contains("*")) {
                final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
                singleThreadExecutor.execute(() -> {
                    try {
                        if (mVideo != null) {
                            // Fetched on the worker thread because it is a network call.
                            final Api adsResult = Calls.getPublicidad(mVideo.getId());
                            String targeting = null;
                            String adsPreTagUrl = null;

                            // Look for the preroll entry
                            if (adsResult != null) {
                                // If several items are of type Preroll, the last one in the page
                                // wins for both the targeting string and the tag URL.
                                for (Item item : adsResult.getPage().getItems()) {
                                    if ("Preroll".equals(item.getType().getName())) {
                                        targeting = item.getUrl();
                                        // When the URL contains "tgt=", everything up to that
                                        // marker, plus Constants.ADS_PARAMETER_TGT_SIZE characters
                                        // from its start, is dropped; without the marker the whole
                                        // URL is passed on as targeting.
                                        if (targeting.contains("tgt=")) {
                                            targeting = targeting.substring(targeting.indexOf("tgt=") + Constants.ADS_PARAMETER_TGT_SIZE);
                                        }
                                        adsPreTagUrl = item.getUrl();
                                    }
                                }
                            }

                            // Variables
                            final String finalAdsPreTagUrl = adsPreTagUrl;
                            final String finalTargeting = targeting;

                            // Ad manager creation runs on the main thread; if it throws,
                            // mAdManager stays null and playback still starts, only without ads.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                try {
                                    SVSAdPlacement adPlacement = instantiateAdPlacement(finalAdsPreTagUrl, finalTargeting);
                                    // The manager is only created here; startAdManager starts it
                                    // once the player first reports READY.
                                    mAdManager = new SVSAdManager(mContext, adPlacement, null, null, null);
                                } catch (Exception ignored) {
                                }
                                prepareAndPlayVideo();
                            });
                        }
                    } catch (Exception e) {
                        // A failed ads request still starts playback, on the main looper.
                        new Handler(Looper.getMainLooper()).post(this::prepareAndPlayVideo);
                    }
                });
                singleThreadExecutor.shutdown();
            } else {
                // No ad rule matches, so playback starts without an ad manager.
                prepareAndPlayVideo();
            }
        } catch (Exception e) {
            // Any exception while reading the structure also falls through to plain playback.
            prepareAndPlayVideo();
        }
    }

    /**
     * Instantiate ad placement.
     *
     * @param adsPreTagUrl  the ads pre tag url
     * @param targeting the preroll targeting string
     * @return the sVSAdPlacement
     */
    private SVSAdPlacement instantiateAdPlacement(String adsPreTagUrl, String targeting) {

        // Placement ids, zero when missing
        int pageId = 0;
        // Both ids stay 0 when the tag URL is null or a parameter is missing or not numeric.
        int formatId = 0;

        // For a tag URL ending in ?pgid=123&fmtid=45, pageId becomes 123 and formatId 45. If pgid
        // fails, formatId is not parsed at all; if only fmtid fails, pageId keeps its value. In
        // both cases the targeting trim below is skipped.
        try {
            // Extract needed params from url
            pageId = Integer.parseInt(Uri.parse(adsPreTagUrl.replace("//www8", "https://www.")).getQueryParameter("pgid"));
            formatId = Integer.parseInt(Uri.parse(adsPreTagUrl.replace("//www8", "https://www.")).getQueryParameter("fmtid"));

            try {
                // Keeps only the part before "&tmstp": "k=v;x=y&tmstp=99" becomes "k=v;x=y".
                // Without the marker, indexOf gives -1, substring throws, and the string stays
                // whole.
                targeting = targeting.substring(0, targeting.indexOf("&tmstp"));
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            // Ignored
        }

        // The site id is read from a string resource and must parse as an int; a failure here is
        // not caught in this method and propagates to the caller's catch.
        SVSAdPlacement placement = new SVSAdPlacement(Integer.parseInt(getString(R.string.smart_instream_android_site_id)), pageId, formatId);

        // Fills targeting info
        placement.setPrerollTargetingString(targeting);

        // Return the newly created placement
        return placement;
    }

    /**
     * Start adManager.
     */
    private void startAdManager() {
        try {
            // Starts at most once per load, and only after the player exists and the host
            // VodPlayerActivity has a root view to draw ads into.
            if (mAdManager != null && !isAdManagerStarted && mPlayer != null && ((VodPlayerActivity) mContext).getRoot() != null) {
                // The flag is set before start, so a start that throws is not retried during this
                // load.
                isAdManagerStarted = true;
                // Setup ad display target
                SVSExoPlayerPlugin adVideoPlugin =
                        new SVSExoPlayerPlugin(mPlayer, null, ((VodPlayerActivity) mContext).getRoot(), false);

                // Start adManager, once
                mAdManager.start(adVideoPlugin);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Prepare and play video.
     */
    private void prepareAndPlayVideo() {
        try {
            // Cleared so the next READY event runs the one-time load handling in
            // onPlaybackStateChanged again.
            isPlayerLoaded = false;

            // Player
            ConvivaAnalyticsSingleton.getInstance().release();
            if (mPlayer != null) {
                // The old player and session are released before a new pair is built; mPlayer
                // itself is not nulled here and is replaced in playDrmVideo.
                mPlayer.release();
            }
            if (mSession != null) {
                mSession.release();
            }
            // Analytics must be set up again after the release above, before buildVideoAnalytics
            // binds it to the new player.
            ConvivaAnalyticsSingleton.getInstance().initConvivaAnalytics(mContext.getApplicationContext());

            // Play Method
            getDrmPlayTokenAndPlayVideo();
        } catch (Exception e) {
            // Errors thrown before the DRM request starts lead to the retry/exit dialog.
            showVideoErrorAndExit();
        }
    }

    /**
     * Initialize playlist videos row.
     */
    private ArrayObjectAdapter initializePlaylistVideosRow() {
        ArrayObjectAdapter rowsAdapter = null;
        try {
            // Controls
            ClassPresenterSelector classPresenterSelector = new ClassPresenterSelector();
            // The selector maps each row class to its presenter: the glue's controls-row class to
            // the playback row presenter and ListRow to a plain list presenter.
            Presenter playbackRowPresenter = mPlayerGlue.getPlaybackRowPresenter();
            classPresenterSelector.addClassPresenter(mPlayerGlue.getControlsRow().getClass(), playbackRowPresenter);
            classPresenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
            rowsAdapter = new ArrayObjectAdapter(classPresenterSelector);
            // The controls row is added first, so it sits above the playlist row.
            rowsAdapter.add(mPlayerGlue.getControlsRow());

            // The presenter receives the item that is current while the row is built, and the row
            // is rebuilt on every load.
            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new VodPlaylistPresenter(mContext, mVideo));
            for (Item item : mPlaylist) {
                listRowAdapter.add(item);
            }
            HeaderItem header = new HeaderItem(mContext.getString(R.string.playlist));
            rowsAdapter.add(new ListRow(header, listRowAdapter));

            // Playlist Click
            setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // Only Item clicks switch video; the current heartbeat and analytics sessions end
                // before the static video changes and the whole load pipeline restarts.
                if (item instanceof Item) {
                    AdobeHeartBeatSingleton.getInstance().trackSessionEnd(mLastMediaHeartBeat);
                    ConvivaAnalyticsSingleton.getInstance().reportPlaybackEnded();
                    setVideo((Item) item);
                    prepareStatsAndPrepareVideo();
                }
            });
        } catch (Exception ignored) {
        }
        // Stays null only if building the controls presenter threw; the caller then keeps the
        // fragment's current adapter.
        return rowsAdapter;
    }

    /**
     * Gets the drm license url and plays the video.
     */
    private void getDrmPlayTokenAndPlayVideo() {
        // Executors
        final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        // The license URL is a network call, so it runs on a worker thread; when mVideo is null
        // nothing is posted and no player is built.
        singleThreadExecutor.execute(() -> {
            try {
                if (mVideo != null) {
                    final String drmLicensePlayToken = Calls.getDRMLicenseUrl(mVideo.getId());
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            // Runs on the main thread; a failure while building playback shows the
                            // retry/exit dialog.
                            playDrmVideo(drmLicensePlayToken);
                        } catch (Exception ignored) {
                            showVideoErrorAndExit();
                        }
                    });
                }
            } catch (Exception ignored) {
            }
        });
        singleThreadExecutor.shutdown();
    }

    /**
     * Plays the DRM protected video.
     *
     * @param playToken the drm license url
     */
    private void playDrmVideo(String playToken) {
        try {
            // Default DASH manifest address, built from the video id.
            String url = String.format("https://ztnr.vodplayer.example/ztnr/%s.mpd", mVideo.getId());
            try {
                // Check the Widevine version to decide whether to use the TV manifest
                String widevineVersion = "1.0.0";
                try {
                    MediaDrm mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
                    widevineVersion = mediaDrm.getPropertyString("version");
                } catch (Exception ignored) {
                }

                // The major version is the text before the first dot: "16.1.0" gives 16. A version
                // string without a dot makes substring throw, and the default manifest address is
                // kept.
                int widevineMajorVersion = Integer.parseInt(widevineVersion.substring(0, widevineVersion.indexOf(".")));
                // The tv manifest is chosen when the major version does not exceed getVw(): with
                // Vw 14, major 14 picks it and major 16 keeps the default.
                if (-1 != widevineMajorVersion && EstructuraManager.getEstructura() != null && widevineMajorVersion <= EstructuraManager.getEstructura().getVw()) {
                    url = String.format("https://ztnr.vodplayer.example/ztnr/tv/%s.mpd", mVideo.getId());
                }
            } catch (Exception ignored) {
            }
            // For subscribers, the URL gets uid (the UID bytes Base64-encoded without line
            // wrapping) and a tvtoken computed from the current Madrid time. HttpUrl.parse returns
            // null for an unparsable URL; the exception is caught and the URL is left unchanged.
            if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().getUID() != null && GigyaUtils.getUserInfo().isActiveSubscription()) {
                try {
                    HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
                    String uid = Base64.encodeToString(GigyaUtils.getUserInfo().getUID().getBytes(), Base64.NO_WRAP);
                    builder.addQueryParameter("uid", uid);
                    DateTime madridNow = DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")));
                    String xTVToken = GigyaUtils.getXTVToken(madridNow);
                    builder.addQueryParameter("tvtoken", xTVToken);
                    url = builder.build().toString();
                } catch (Exception ignored) {
                }
            }
            // Kept for onPlayerError, which logs it without its query and asks the server how the
            // URL resolves.
            mLastVideoUrl = url;

            // Current track selection.
            DefaultTrackSelector.Parameters trackSelectorParameters =
                    new DefaultTrackSelector.Parameters.Builder(mContext).build();
            // A fresh selector per load drops every earlier override; performAutoSelectSubtitles
            // and performAutoSelectAudio reapply remembered choices after READY.
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            mTrackSelector = new DefaultTrackSelector(mContext, trackSelectionFactory);
            mTrackSelector.setParameters(trackSelectorParameters);

            // Exoplayer
            mPlayer = new ExoPlayer.Builder(mContext).setTrackSelector(mTrackSelector).build();
            // Passing true to setAudioAttributes below lets the player handle audio focus itself.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build();
            mPlayer.setAudioAttributes(audioAttributes, true);
            // Binds the analytics instance set up in prepareAndPlayVideo to this new player.
            ConvivaAnalyticsSingleton.getInstance().buildVideoAnalytics(mContext.getApplicationContext(), mPlayer);

            // Registers this fragment for state changes, errors and cues from the new player.
            mPlayer.addListener(this);
            mPlayerAdapter = new VodPlayerAdapter(mContext, mPlayer, UPDATE_DELAY, this);
            // The last argument tells the glue whether a playlist exists.
            mPlayerGlue = new VodPlayerGlue(mContext, mPlayerAdapter, mPlayer, this, mPlaylist != null);
            // Must follow the player and glue creation: the session connector needs mPlayer, and
            // the session callback captures mPlayerGlue.
            createMediaSession();
            mPlayerGlue.setHost(new VideoSupportFragmentGlueHost(VodPlayer.this));

            // Mirrors every glue play/pause change into the media session state, with the glue's
            // current position.
            mPlayerGlue.addPlayerCallback(new PlaybackGlue.PlayerCallback() {
                @Override
                public void onPlayStateChanged(PlaybackGlue glue) {
                    super.onPlayStateChanged(glue);
                    try {
                        if (mSessionCallback != null) {
                            int sessionState = glue.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                            mSessionCallback.updatePlaybackState(sessionState, mPlayerGlue.getCurrentPosition());
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

            // Set Title
            mPlayerGlue.setTitle(mProgram != null ? mProgram.getTitle() : mVideo.getTitle());
            // The subtitle falls back to the short title when there is no long title; the title
            // line above prefers the program title.
            mPlayerGlue.setSubtitle(mVideo.getLongTitle() != null ? mVideo.getLongTitle() : mVideo.getTitle());

            // Send the media item and prepare the player.
            DashMediaSource dashMediaSource =
                    new DashMediaSource.Factory(
                            new DefaultHttpDataSource.Factory()
                                    .setUserAgent(Util.getUserAgent(mContext, "App-RtvePlay-Android"))
                                    .setAllowCrossProtocolRedirects(true)
                                    .setConnectTimeoutMs(Constants.EXOPLAYER_TIMEOUT_MILLIS)
                                    .setReadTimeoutMs(Constants.EXOPLAYER_TIMEOUT_MILLIS)
                    )
                            .setDrmSessionManagerProvider(unusedMediaItem ->
                                    new DefaultDrmSessionManager.Builder()
                                            .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                                            .build(new HttpMediaDrmCallback(playToken, new DefaultHttpDataSource.Factory()
                                                    .setUserAgent(Util.getUserAgent(mContext, "App-RtvePlay-Android"))))
                            )
                            .setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), Collections.emptyList()))
                            .createMediaSource(MediaItem.fromUri(url));

            // The playlist row is built only when a playlist was set; if building it fails, the
            // fragment keeps its current adapter.
            if (mPlaylist != null) {
                ArrayObjectAdapter rowsAdapter = initializePlaylistVideosRow();
                if (rowsAdapter != null) {
                    setAdapter(rowsAdapter);
                }
            }

            // Analytics receives the final URL, including any subscriber query parameters.
            ConvivaAnalyticsSingleton.getInstance().reportPlaybackRequested(mContext.getApplicationContext(), url, mVideo, false);

            // Prepare Exoplayer
            mPlayer.setPlayWhenReady(true);
            // The DASH source above uses playToken as the license URL for each Widevine session;
            // its empty stream-key list leaves the parsed manifest whole.
            mPlayer.setMediaSource(dashMediaSource);
            // With playWhenReady already true, playback starts on its own, and the first READY
            // state runs the load handling in onPlaybackStateChanged.
            mPlayer.prepare();
        } catch (Exception e) {
            // Any failure while building the player or source shows the retry/exit dialog.
            showVideoErrorAndExit();
        }
    }

    /**
     * Gets the zotaner url and play video.
     *
     * @param url the url
     */
    private void getZotanerUrlAndPlayVideo(final String url) {
        // Executors
        final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
        // A second playback path: it resolves the URL through ZtnrClient and getZotanerRedirect on
        // a worker thread, then plays HLS or progressive media with optional side-loaded VTT
        // subtitles.
        singleThreadExecutor.execute(() -> {
            try {
                // Get Subtitles List FOR VTT Subtitles (HLS without)
                List<Item> subtitles = null;
                // External subtitles are fetched only when the structure enables Subsaux and the
                // item has a subtitle reference; otherwise the list stays null.
                if (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().isSubsaux() && mVideo.getSubtitleRef() != null) {
                    Api subtitlesApi = Calls.getApi(mVideo.getSubtitleRef());
                    if (subtitlesApi != null) {
                        subtitles = new ArrayList<>();
                        for (Item subtitleItem : subtitlesApi.getPage().getItems()) {
                            // Entries without both a source URL and a language are dropped, so
                            // each kept entry can become a VTT track.
                            if (subtitleItem.getSrc() != null && !subtitleItem.getSrc().isEmpty() && subtitleItem.getLang() != null && !subtitleItem.getLang().isEmpty()) {
                                subtitles.add(subtitleItem);
                            }
                        }
                    }
                }

                // Call Method
                String zotanerUrl = Calls.getZotanerRedirect(mContext, new ZtnrClient(mContext,
                                new BlowFishEncrypt(), new ZtnrDateTime(new HeadInfoHttpClient(mContext, new UserAgentInterceptor()))).
                        getURL(new Asset(url, ContentType.VIDEO, Consumer.PLAY_TELEVISION, getString(R.string.ztnrEndpoint))), url,
                        subtitles == null);

                // Check
                List<Item> finalSubtitles = subtitles;
                // The redirect call above is told whether there are no external subtitles
                // (subtitles == null). A null result shows the error dialog instead of playing.
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        if (zotanerUrl != null) {
                            playZotanerVideo(zotanerUrl, finalSubtitles);
                        } else {
                            showVideoErrorAndExit();
                        }
                    } catch (Exception ignored) {
                        showVideoErrorAndExit();
                    }
                });
            } catch (Exception e) {
                // showVideoErrorAndExit posts itself to the main looper, so it is safe to call it
                // here on the worker thread.
                showVideoErrorAndExit();
            }
        });
        singleThreadExecutor.shutdown();
    }

    /**
     * Play zotaner video.
     *
     * @param url url of zotaner code
     */
    private void playZotanerVideo(final String url, List<Item> subtitles) {
        try {
            String finalUrl = url;

            // Send Login Params To HLS Stream
            if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().getUID() != null && GigyaUtils.getUserInfo().isActiveSubscription()) {
                try {
                    // Same subscriber uid/tvtoken parameters as the DASH path, added to the
                    // resolved URL.
                    HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
                    String uid = Base64.encodeToString(GigyaUtils.getUserInfo().getUID().getBytes(), Base64.NO_WRAP);
                    builder.addQueryParameter("uid", uid);
                    DateTime madridNow = DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")));
                    String xTVToken = GigyaUtils.getXTVToken(madridNow);
                    builder.addQueryParameter("tvtoken", xTVToken);
                    finalUrl = builder.build().toString();
                } catch (Exception ignored) {
                }
            }
            // Stored for error logging and the resolve check in onPlayerError.
            mLastVideoUrl = finalUrl;

            // Source
            MediaSource mediaSource;
            // A plain substring test picks the source type: "media/index.m3u8?x=1" becomes HLS,
            // and anything else, for example "clip.mp4", becomes progressive.
            if (finalUrl.contains("m3u8")) {
                mediaSource =
                        new HlsMediaSource.Factory(
                                new DefaultHttpDataSource.Factory()
                                        .setUserAgent(Util.getUserAgent(mContext, "App-RtvePlay-Android"))
                                        .setAllowCrossProtocolRedirects(true)
                                        .setConnectTimeoutMs(Constants.EXOPLAYER_TIMEOUT_MILLIS)
                                        .setReadTimeoutMs(Constants.EXOPLAYER_TIMEOUT_MILLIS)
                        ).createMediaSource(MediaItem.fromUri(finalUrl));
            } else {
                mediaSource =
                        new ProgressiveMediaSource.Factory(
                                new DefaultHttpDataSource.Factory()
                                        .setUserAgent(Util.getUserAgent(mContext, "App-RtvePlay-Android"))
                                        .setAllowCrossProtocolRedirects(true)
                                        .setConnectTimeoutMs(Constants.EXOPLAYER_TIMEOUT_MILLIS)
                                        .setReadTimeoutMs(Constants.EXOPLAYER_TIMEOUT_MILLIS)
                        ).createMediaSource(MediaItem.fromUri(finalUrl));
            }

            // Check for subtitles
            if (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().isSubsaux() && subtitles != null) {
                // Build the subtitle MediaSource.
                List<MediaSource> mediaSources = new ArrayList<>();
                // Each subtitle becomes a single-sample VTT source with an unset duration and no
                // selection flags, so none is chosen by default.
                for (Item subtitle : subtitles) {
                    // VTT subtitle configuration for this language.
                    MediaItem.SubtitleConfiguration subtitleConfiguration = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.getSrc()))
                            .setMimeType(MimeTypes.TEXT_VTT)
                            .setLanguage(subtitle.getLang())
                            .setSelectionFlags(0)
                            .build();

                    MediaSource subtitleSource =
                            new SingleSampleMediaSource.Factory(
                                    new DefaultHttpDataSource.Factory()
                                            .setUserAgent(Util.getUserAgent(mContext, "App-RtvePlay-Android"))
                                            .setAllowCrossProtocolRedirects(true)
                                            .setConnectTimeoutMs(Constants.EXOPLAYER_TIMEOUT_MILLIS)
                                            .setReadTimeoutMs(Constants.EXOPLAYER_TIMEOUT_MILLIS)
                            ).createMediaSource(
                                    subtitleConfiguration,
                                    /* durationUs= */ C.TIME_UNSET
                            );
                    mediaSources.add(subtitleSource);
                }
                // The main media source is placed first: with two subtitles, the merged order is
                // main, first subtitle, second subtitle.
                mediaSources.add(0, mediaSource);

                // Create a MergingMediaSource from the MediaSources built above.
                mediaSource = new MergingMediaSource(mediaSources.toArray(new MediaSource[mediaSources.size()]));
            }

            // Current track selection.
            DefaultTrackSelector.Parameters trackSelectorParameters =
                    new DefaultTrackSelector.Parameters.Builder(mContext).build();
            // From here on, player, glue, session and title setup follow the same order as
            // playDrmVideo.
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            mTrackSelector = new DefaultTrackSelector(mContext, trackSelectionFactory);
            mTrackSelector.setParameters(trackSelectorParameters);

            // Exoplayer
            mPlayer = new ExoPlayer.Builder(mContext).setTrackSelector(mTrackSelector).build();
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build();
            mPlayer.setAudioAttributes(audioAttributes, true);
            ConvivaAnalyticsSingleton.getInstance().buildVideoAnalytics(mContext.getApplicationContext(), mPlayer);

            mPlayer.addListener(this);
            mPlayerAdapter = new VodPlayerAdapter(mContext, mPlayer, UPDATE_DELAY, this);
            mPlayerGlue = new VodPlayerGlue(mContext, mPlayerAdapter, mPlayer, this, mPlaylist != null);
            // As in playDrmVideo, this must follow the player and glue creation.
            createMediaSession();
            mPlayerGlue.setHost(new VideoSupportFragmentGlueHost(VodPlayer.this));

            mPlayerGlue.addPlayerCallback(new PlaybackGlue.PlayerCallback() {
                @Override
                public void onPlayStateChanged(PlaybackGlue glue) {
                    super.onPlayStateChanged(glue);
                    try {
                        if (mSessionCallback != null) {
                            int sessionState = glue.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                            mSessionCallback.updatePlaybackState(sessionState, mPlayerGlue.getCurrentPosition());
                        }
                    } catch (Exception ignored) {
                    }
                }
            });

            // Set Title
            mPlayerGlue.setTitle(mProgram != null ? mProgram.getTitle() : mVideo.getTitle());
            mPlayerGlue.setSubtitle(mVideo.getLongTitle() != null ? mVideo.getLongTitle() : mVideo.getTitle());

            // Same playlist row handling as the DASH path.
            if (mPlaylist != null) {
                ArrayObjectAdapter rowsAdapter = initializePlaylistVideosRow();
                if (rowsAdapter != null) {
                    setAdapter(rowsAdapter);
                }
            }

            // Analytics receives the final URL, including any subscriber query parameters.
            ConvivaAnalyticsSingleton.getInstance().reportPlaybackRequested(mContext.getApplicationContext(), finalUrl, mVideo, false);

            mPlayer.setPlayWhenReady(true);
            mPlayer.setMediaSource(mediaSource);
            // The first READY state after this call runs the one-time load handling.
            mPlayer.prepare();
        } catch (Exception e) {
            showVideoErrorAndExit();
        }
    }

    /**
     * Creates the media session and connects it to the player.
     */
    private void createMediaSession() {
        try {
            // A new session per load; prepareAndPlayVideo releases the previous one first.
            mSession = new MediaSessionCompat(mContext, "RTVE_PLAY_TV_PLAYER");
            mSessionConnector = new MediaSessionConnector(mSession);
            // Requires mPlayer to already hold the new player, so this method runs after player
            // creation.
            mSessionConnector.setPlayer(mPlayer);

            // Create Metadata for session
            if (mVideo != null) {
                // The title reads "Program - Episode" when program info exists, for example "News
                // - Part 3"; otherwise it is the item title alone. The description has HTML
                // stripped.
                MediaMetadataCompat media = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, (mVideo.getProgramInfo() != null ? mVideo.getProgramInfo().getTitle() + " - " : "") + mVideo.getTitle())
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, getString(R.string.app_name))
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, (mVideo.getProgramInfo() != null ? mVideo.getProgramInfo().getTitle() + " - " : "") + mVideo.getTitle())
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, mVideo.getDescription() != null ? TextUtils.stripHtml(mVideo.getDescription()) : "")
                        .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, String.format("https://img.vodplayer.example/v/%s", mVideo.getId()))
                        .build();
                // Cached so the queue navigator returns the same description as the session
                // metadata.
                mMediaDescriptionCompat = media.getDescription();
                mSession.setMetadata(media);
            }

            // Queue navigator
            mSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mSession) {
                @Override
                public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {
                    // The fallback is built from whatever mVideo holds at call time, with empty
                    // strings and a null icon when there is no item.
                    if (mMediaDescriptionCompat != null) {
                        return mMediaDescriptionCompat;
                    } else {
                        return new MediaDescriptionCompat.Builder()
                                .setTitle(mVideo != null ? (mVideo.getProgramInfo() != null ? mVideo.getProgramInfo().getTitle() + " - " : "") + mVideo.getTitle() : "")
                                .setMediaId(mVideo != null ? mVideo.getId() : "")
                                .setIconUri(mVideo != null ? Uri.parse(String.format("https://img.vodplayer.example/v/%s", mVideo.getId())) : null)
                                .setDescription((mVideo != null && mVideo.getDescription() != null) ? TextUtils.stripHtml(mVideo.getDescription()) : "")
                                .setSubtitle(getString(R.string.app_name))
                                .build();
                    }
                }
            });

            // Remote transport commands go to this callback, which drives mPlayerAdapter and
            // reports state back to the session.
            mSessionCallback = new MediaSessionCallback(mPlayerGlue);
            mSession.setCallback(mSessionCallback);
            // onStart and onStop toggle this flag later. If any step above throws, the session may
            // stay inactive or have no callback.
            mSession.setActive(true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the keep screen.
     *
     * @param flags the new keep screen
     */
    private void setKeepScreen(boolean flags) {
        try {
            // Adds or clears the keep-screen-on window flag on the host activity; errors, such as
            // a missing window, are ignored.
            if (flags) {
                mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Display an error and exit.
     */
    private void showVideoErrorAndExit() {
        // Posted to the main looper so that worker threads and player callbacks can call it
        // directly.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.alert)
                        .setMessage(R.string.video_error_exit)
                        .setPositiveButton(R.string.retry, (dialog, which) -> {
                            try {
                                // Retry restarts the full pipeline from the stats step for the
                                // same mVideo.
                                prepareStatsAndPrepareVideo();
                                dialog.cancel();
                            } catch (Exception ignored) {
                            }
                        })
                        .setNegativeButton(R.string.exit, (dialog, which) -> {
                            try {
                                // Exit finishes the host activity; the dialog is not cancelable,
                                // so one of the two buttons must be chosen.
                                mContext.finish();
                            } catch (Exception ignored) {
                            }
                        })
                        .setCancelable(false)
                        .show();
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Display a rights error and exit.
     */
    public void showVideoErrorRightsAndExit() {
        // Like the generic error dialog but with a single exit button, shown when the URL check
        // reports Constants.WS_FORBIDDEN.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.alert)
                        .setMessage(R.string.error_video_rights)
                        .setPositiveButton(R.string.exit, (dialog, which) -> {
                            try {
                                mContext.finish();
                            } catch (Exception ignored) {
                            }
                        })
                        .setCancelable(false)
                        .show();
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Perform select subtitles automatically.
     */
    private void performAutoSelectSubtitles() {
        try {
            // The preference is written by selectTrack, so a subtitle the user turned on is chosen
            // again on later loads.
            if (PreferencesManager.getBoolean("com.sytenex.androidtv.vod_player_is_subtitle_active", false)) {
                MappingTrackSelector.MappedTrackInfo trackInfo = mTrackSelector.getCurrentMappedTrackInfo();

                // Init
                int subtitleRendererIndex = -1;

                // Check subtitle
                if (trackInfo != null) {
                    // When several renderers are text renderers with tracks, the highest index
                    // wins.
                    for (int i = 0; i < trackInfo.getRendererCount(); i++) {
                        // Existing tracks and index for subtitle track
                        TrackGroupArray subtitleTrackArray = trackInfo.getTrackGroups(i);
                        if (subtitleTrackArray != null && subtitleTrackArray.length != 0) {
                            if (C.TRACK_TYPE_TEXT == mPlayer.getRendererType(i)) {
                                subtitleRendererIndex = i;
                            }
                        }
                    }
                }

                // If a text renderer exists, keep its last track
                if (-1 != subtitleRendererIndex) {
                    // Every non-null format is visited and each overwrites the previous one, so
                    // the last track of the last group is kept: with groups of 1 and 2 tracks,
                    // group 1 track 1 is chosen.
                    TrackGroupArray subtitleTrackArray = trackInfo.getTrackGroups(subtitleRendererIndex);
                    for (int i = 0; i < subtitleTrackArray.length; i++) {
                        for (int j = 0; j < subtitleTrackArray.get(i).length; j++) {
                            if (subtitleTrackArray.get(i).getFormat(j) != null) {
                                PlayerTrack trackSubtitle = new PlayerTrack();
                                trackSubtitle.setFormat(subtitleTrackArray.get(i).getFormat(j));
                                trackSubtitle.setGroupIndex(i);
                                trackSubtitle.setRendererIndex(subtitleRendererIndex);
                                trackSubtitle.setTrackIndex(j);
                                trackSubtitle.setTrackType(C.TRACK_TYPE_TEXT);
                                mCurrentSubtitlesTrack = trackSubtitle;
                            }
                        }
                    }
                }

                if (mCurrentSubtitlesTrack != null && mTrackSelector != null && trackInfo != null) {
                    // The override is applied one second later on the main looper, using the
                    // trackInfo captured now and the indexes stored in mCurrentSubtitlesTrack.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            // Apply the override for the selected track.
                            DefaultTrackSelector.Parameters trackSelectorParameters = mTrackSelector.getParameters().buildUpon()
                                    .addOverride(new TrackSelectionOverride(trackInfo.getTrackGroups(mCurrentSubtitlesTrack.getRendererIndex())
                                            .get(mCurrentSubtitlesTrack.getGroupIndex()), mCurrentSubtitlesTrack.getTrackIndex()))
                                    .build();

                            mTrackSelector.setParameters(trackSelectorParameters);
                        } catch (Exception ignored) {
                        }
                    }, 1000);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Perform audio select automatically.
     */
    private void performAutoSelectAudio() {
        try {
            // The same scan as for subtitles, for audio renderers, driven by its own preference,
            // which selectTrack writes.
            if (PreferencesManager.getBoolean("com.sytenex.androidtv.vod_player_is_audio_active", false)) {
                MappingTrackSelector.MappedTrackInfo trackInfo = mTrackSelector.getCurrentMappedTrackInfo();

                // Init
                int audioRendererIndex = -1;

                // Check audio
                if (trackInfo != null) {
                    // When several renderers are audio renderers with tracks, the highest index
                    // wins.
                    for (int i = 0; i < trackInfo.getRendererCount(); i++) {
                        // Existing tracks and index for audio track
                        TrackGroupArray audioTrackArray = trackInfo.getTrackGroups(i);
                        if (audioTrackArray != null && audioTrackArray.length != 0) {
                            if (C.TRACK_TYPE_AUDIO == mPlayer.getRendererType(i)) {
                                audioRendererIndex = i;
                            }
                        }
                    }
                }

                // If an audio renderer exists, keep its last track
                if (-1 != audioRendererIndex) {
                    // The last non-null format of the last group is kept.
                    TrackGroupArray audioTrackArray = trackInfo.getTrackGroups(audioRendererIndex);
                    for (int i = 0; i < audioTrackArray.length; i++) {
                        for (int j = 0; j < audioTrackArray.get(i).length; j++) {
                            if (audioTrackArray.get(i).getFormat(j) != null) {
                                PlayerTrack trackAudio = new PlayerTrack();
                                trackAudio.setFormat(audioTrackArray.get(i).getFormat(j));
                                trackAudio.setGroupIndex(i);
                                trackAudio.setRendererIndex(audioRendererIndex);
                                trackAudio.setTrackIndex(j);
                                trackAudio.setTrackType(C.TRACK_TYPE_AUDIO);
                                mCurrentAudioTrack = trackAudio;
                            }
                        }
                    }
                }

                if (mCurrentAudioTrack != null && mTrackSelector != null && trackInfo != null) {
                    // The override is applied one second later, using the trackInfo captured now.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            // Apply the override for the selected track.
                            DefaultTrackSelector.Parameters trackSelectorParameters = mTrackSelector.getParameters().buildUpon()
                                    .addOverride(new TrackSelectionOverride(trackInfo.getTrackGroups(mCurrentAudioTrack.getRendererIndex())
                                            .get(mCurrentAudioTrack.getGroupIndex()), mCurrentAudioTrack.getTrackIndex()))
                                    .build();

                            mTrackSelector.setParameters(trackSelectorParameters);
                        } catch (Exception ignored) {
                        }
                    }, 1000);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * @param cueGroup
     * @see Player.Listener#onCues(CueGroup)
     */
    @Override
    public void onCues(CueGroup cueGroup) {
        // Cues are drawn in the host activity's subtitle view; with any other host, the cast fails
        // and the cues are dropped.
        try {
            ((VodPlayerActivity) mContext).getSubtitleView().setCues(cueGroup.cues);
        } catch (Exception ignored) {
        }
    }

    /**
     * @param playbackState
     * @see Player.Listener#onPlaybackStateChanged(int)
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        try {
            // END is handled once per load: isPlayerLoaded is true only after READY was handled
            // for this load.
            if (mPlayer != null && Player.STATE_ENDED == playbackState && isPlayerLoaded) {
                // AdobeHB
                AdobeHeartBeatSingleton.getInstance().trackComplete(mLastMediaHeartBeat);
                // Cleared first, so a repeated ENDED event does nothing.
                isPlayerLoaded = false;

                // Necessary check if hasNextVideo
                boolean nextVideoDisabled = (mProgram != null && mProgram.getProgramType() != null && mProgram.getProgramType().toLowerCase().contains("Documental".toLowerCase()))
                        || (mVideo != null && mVideo.getSubType() != null && Constants.VIDEO_SUBTYPE_MOVIE == mVideo.getSubType().getId());

                // Check if has next episode/video if necesary
                if ((hasNextVideo() && !nextVideoDisabled)) {
                    // Autoplay runs only when a next item exists and the program type does not
                    // contain "documental" (case-insensitive) and the item subtype is not
                    // Constants.VIDEO_SUBTYPE_MOVIE; otherwise history is saved and the activity
                    // finishes.
                    nextVideo();
                } else if (mVideo != null) {
                    ConvivaAnalyticsSingleton.getInstance().reportPlaybackEnded();
                    // Saves progress and then finishes the activity, also when saving is skipped
                    // or fails.
                    setHistoric(true);
                } else {
                    ConvivaAnalyticsSingleton.getInstance().reportPlaybackEnded();
                    // With no item, the activity closes at once.
                    mContext.finish();
                }
            } else if (mPlayer != null && Player.STATE_READY == playbackState && !isPlayerLoaded) {
                // Set here so later READY events, such as after buffering, skip this block until
                // the next load clears the flag.
                isPlayerLoaded = true;

                // If resumeHistoric is true
                if (resumeHistoric) {
                    // The resume prompt is offered only on the first load of this fragment; later
                    // playlist items start from the beginning.
                    resumeHistoric();
                    resumeHistoric = false; // Once trigger
                }

                // A new seek-preview provider is bound to the current player and video id on every
                // load.
                mPlayerGlue.setSeekProvider(new VodPlayerGlueSeekDataProvider(mContext, mPlayer, mVideo.getId()));
                // Pairs with trackSessionStart from the stats step; when no heartbeat was set up,
                // a null heartbeat is passed.
                AdobeHeartBeatSingleton.getInstance().trackPlay(mLastMediaHeartBeat);

                // Perform Select subtitle and Audio
                performAutoSelectSubtitles();
                // Audio is handled after subtitles; each posts its own delayed override.
                performAutoSelectAudio();

                // AdManager
                if (!isAdManagerStarted) {
                    // Starts ads only after the player is ready, once per load.
                    startAdManager();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * @param e
     * @see Player.Listener#onPlayerError(PlaybackException)
     */
    @Override
    public void onPlayerError(PlaybackException e) {
        try {
            // Query parameters may carry user tokens
            String loggedUrl = mLastVideoUrl != null && mLastVideoUrl.contains("?") ? mLastVideoUrl.substring(0, mLastVideoUrl.indexOf('?')) : mLastVideoUrl;
            // Example: "path/v.mpd?uid=a&tvtoken=b" is logged as "path/v.mpd". A URL without "?"
            // is logged as-is.
            Exception ex = new Exception("Error Vod Player - Url: " + loggedUrl + " - Cause: " + e.getCause() + " - Message: " + e.getMessage());
            // Recorded as a non-fatal exception; logging problems never block the handling below.
            FirebaseCrashlytics.getInstance().recordException(ex);
        } catch (Exception ignored) {
        }

        // Check BehindLiveWindow
        if (isBehindLiveWindow(e)) {
            // A behind-live-window error reloads the current item through the full pipeline
            // instead of showing an error.
            prepareStatsAndPrepareVideo();
        }
        // Error
        else {
            // AdobeHB
            AdobeHeartBeatSingleton.getInstance().trackError(mLastMediaHeartBeat, mVideo != null ? mVideo.getId() : null);

            // If we have a executionDull Banner
            final boolean hasExecutionDullBanner =
                    (EstructuraManager.getEstructura() != null && EstructuraManager.getEstructura().getBannerPuntua() != null && EstructuraManager.getEstructura().getBannerPuntua().isActive());

            if (hasExecutionDullBanner) {
                // Decrements the stored counter on each playback error while the banner is active:
                // with the default of 1, the first error stores 0.
                int appExecutionSuccesdull = PreferencesManager.getInt("rtve.tablet.android.app_execution_succesdull", 1);
                PreferencesManager.setInt("rtve.tablet.android.app_execution_succesdull", appExecutionSuccesdull - 1);
            }
            // The status check is a network call, so it runs on a new thread; both dialog methods
            // post back to the main looper.
            final Thread checkVideoError = new Thread(() -> {
                int response = Calls.getCodeVideoResolved(mLastVideoUrl);
                // Only a Constants.WS_FORBIDDEN response shows the rights dialog; any other code
                // shows the retry/exit dialog.
                if (Constants.WS_FORBIDDEN == response) {
                    showVideoErrorRightsAndExit();
                } else {
                    showVideoErrorAndExit();
                }
            });
            checkVideoError.start();
        }
    }

    /**
     * Checks if is behind live window.
     *
     * @param e the e
     */
    private boolean isBehindLiveWindow(PlaybackException e) {
        boolean rValue = false;
        try {
            // Only this one error code counts; a null exception is caught and gives false.
            if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                rValue = true;
            }
        } catch (Exception ignored) {
        }
        return rValue;
    }

    /**
     * Resume historic.
     */
    private void resumeHistoric() {
        try {
            // Resume is offered only for full-length items with a signed-in user and a built
            // player.
            if (mVideo != null && mVideo.getType() != null && Constants.MULTIMEDIA_TYPE_COMPLETE == mVideo.getType().getId() && mPlayer != null && GigyaUtils.isLogin()) {
                final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
                singleThreadExecutor.execute(() -> {
                    try {
                        if (mVideo != null) {
                            final Api historicResult = Calls.resumeHistoricId(mVideo.getId());
                            if (historicResult != null) {
                                // Progress from the first history item is in seconds, as the
                                // seekTo calls below multiply it by 1000.
                                float progress = historicResult.getPage().getItems().get(0).getMediaStatus().getProgress();
                                // Zero or negative progress means nothing to resume.
                                if (progress > 0) {
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        try {
                                            // Position as a percentage of the duration in seconds:
                                            // 300 s progress on a 3,600,000 ms item gives 300 /
                                            // 3600 * 100 ≈ 8.3.
                                            float percentage = progress / (mPlayer.getDuration() / 1000L) * 100;
                                            // Between the two thresholds, the user is asked. Below
                                            // the minimum, the player seeks without asking. At or
                                            // above the maximum, or exactly at the minimum,
                                            // playback continues from the start.
                                            if (percentage > Constants.MIN_PERCENTAGE_TO_ASK_KEEP_WATCHING && percentage < Constants.MAX_PERCENTAGE_TO_ASK_KEEP_WATCHING) {
                                                if (mPlayerAdapter != null) {
                                                    // Paused while the dialog is up, so playback does
                                                    // not run past the saved point.
                                                    mPlayerAdapter.pause();
                                                }

                                                new AlertDialog.Builder(mContext)
                                                        .setTitle(R.string.alert)
                                                        .setMessage(R.string.continue_to_leave_question)
                                                        .setPositiveButton(R.string.yes, (dialog, which) -> {
                                                            try {
                                                                if (mPlayerAdapter != null) {
                                                                    if (mPlayer != null) {
                                                                        // Seconds back to milliseconds: 300.0 becomes 300000
                                                                        // ms.
                                                                        mPlayer.seekTo((long) (progress * 1000.0f));
                                                                    }
                                                                    mPlayerAdapter.play();
                                                                }
                                                            } catch (Exception ignored) {
                                                            }
                                                        })
                                                        .setNegativeButton(R.string.no, (dialog, which) -> {
                                                            try {
                                                                if (mPlayerAdapter != null) {
                                                                    mPlayerAdapter.play();
                                                                }
                                                            } catch (Exception ignored) {
                                                            }
                                                        })
                                                        .setCancelable(false)
                                                        .show();
                                            } else if (percentage < Constants.MIN_PERCENTAGE_TO_ASK_KEEP_WATCHING) {
                                                // Small progress values are restored silently.
                                                mPlayer.seekTo((long) (progress * 1000.0f));
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                });
                singleThreadExecutor.shutdown();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Perform external play (DialogFragments).
     */
    public void performExternalPlay() {
        try {
            if (mPlayerAdapter != null) {
                // Resumes playback once a dialog that paused the player hands control back.
                mPlayerAdapter.play();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Show settings dialog.
     */
    public void showSettingsDialog() {
        try {
            // Runs on the main looper because it reads player and track-selector state.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    MappingTrackSelector.MappedTrackInfo trackInfo = mTrackSelector.getCurrentMappedTrackInfo();

                    // Init
                    int videoRendererIndex = -1;

                    if (trackInfo != null) {
                        for (int i = 0; i < trackInfo.getRendererCount(); i++) {
                            // Existing tracks and index for video track
                            TrackGroupArray videoTrackArray = trackInfo.getTrackGroups(i);
                            if (videoTrackArray != null && videoTrackArray.length != 0) {
                                // When several renderers are video renderers with tracks, the
                                // highest index wins.
                                if (C.TRACK_TYPE_VIDEO == mPlayer.getRendererType(i)) {
                                    videoRendererIndex = i;
                                }
                            }
                        }
                    }

                    // Check renderer index
                    List<PlayerTrack> videoArray = new ArrayList<>();
                    if (-1 != videoRendererIndex) {
                        TrackGroupArray videoTrackArray = trackInfo.getTrackGroups(videoRendererIndex);
                        for (int i = 0; i < videoTrackArray.length; i++) {
                            for (int j = 0; j < videoTrackArray.get(i).length; j++) {
                                // Every format of every group is offered, with its group, renderer
                                // and track indexes, so selectTrack can rebuild the override.
                                PlayerTrack trackVideo = new PlayerTrack();
                                trackVideo.setFormat(videoTrackArray.get(i).getFormat(j));
                                trackVideo.setGroupIndex(i);
                                trackVideo.setRendererIndex(videoRendererIndex);
                                trackVideo.setTrackIndex(j);
                                trackVideo.setTrackType(C.TRACK_TYPE_VIDEO);
                                videoArray.add(trackVideo);
                            }
                        }
                    }

                    // Check video qualities available
                    if (!videoArray.isEmpty()) {
                        // The current quality track is passed so the dialog can mark it. Playback
                        // pauses only when a dialog is actually shown; with no video tracks
                        // nothing happens.
                        VideoQualitySelectorDialogFragment.newInstance(mContext, videoArray, mCurrentQualityTrack).show(mContext.getSupportFragmentManager(), "VideoQualitySelectorDialogFragment");
                        if (mPlayerAdapter != null) {
                            mPlayerAdapter.pause();
                        }
                    }
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Show subtitle or audio dialog;.
     */
    public void showSubtitleOrAudioDialog() {
        if (mPlayerAdapter != null) {
            // Paused first; the track dialog's selection or performExternalPlay resumes playback.
            mPlayerAdapter.pause();
        }

        // Check MPD FOR AUDIO INFO WINDWOW
        if (mVideo != null && mVideo.getType() != null && Constants.MULTIMEDIA_TYPE_COMPLETE == mVideo.getType().getId()) {
            foundMPDAudioPurpose();
        } else {
            configurePlayerTrackAdapter(null);
        }
    }

    /**
     * Looks up the accessibility audio representation id in the MPD.
     */
    public void foundMPDAudioPurpose() {
        try {
            // The progress dialog is hidden again on every path below.
            mContext.showProgressDialog(true);

            // Build the request
            Request.Builder builder = new Request.Builder();
            // Always the default manifest address, without the tv variant or subscriber
            // parameters.
            builder.url(String.format("https://ztnr.vodplayer.example/ztnr/%s.mpd", mVideo.getId()));
            Request request = builder.build();

            OkHttpClient client = new OkHttpClient();
            // enqueue runs the request asynchronously, and both callbacks run on OkHttp's threads,
            // not on the main thread.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    mContext.showProgressDialog(false);
                    // A failed request still opens the dialog, with no track marked.
                    configurePlayerTrackAdapter(null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Parsing runs on its own executor, and configurePlayerTrackAdapter posts the
                    // result back to the main looper.
                    final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
                    singleThreadExecutor.execute(() -> {

                        String audioPurposeId = null;
                        try {
                            mContext.showProgressDialog(false);
                            if (response != null && response.body() != null && response.isSuccessful()) {
                                // The body can be read only once, so it is kept as a string for
                                // the parser.
                                String xmlResult = response.body().string();
                                if (xmlResult != null) {
                                    try {
                                        // XMl Parser
                                        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                                        XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
                                        xmlPullParser.setInput(new StringReader(xmlResult));
                                        int eventType = xmlPullParser.getEventType();
                                        // Once an Accessibility tag is seen, this stays true, so
                                        // the first Representation with an id after it is taken.
                                        // For <Accessibility/><Representation id="a2">, the result
                                        // is "a2", and the loop stops there.
                                        boolean playEntry = false;
                                        while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT && null == audioPurposeId) {
                                            switch (eventType) {
                                                case XmlPullParser.START_TAG:
                                                    String tag = xmlPullParser.getName();
                                                    if (null != tag) {
                                                        if (tag.equalsIgnoreCase("Accessibility")) {
                                                            playEntry = true;
                                                        }

                                                        // If Acc Tag
                                                        if (playEntry && tag.equalsIgnoreCase("Representation")) {
                                                            if (xmlPullParser.getAttributeCount() != 0) {
                                                                for (int attributeIndex = 0; attributeIndex < xmlPullParser.getAttributeCount(); attributeIndex++) {
                                                                    if (xmlPullParser.getAttributeName(attributeIndex).equals("id")) {
                                                                        audioPurposeId = xmlPullParser.getAttributeValue(attributeIndex);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                            }
                                            eventType = xmlPullParser.next();
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        // Always called, with null when nothing was found or parsing failed, in
                        // which case no audio track is marked.
                        configurePlayerTrackAdapter(audioPurposeId);
                    });
                    singleThreadExecutor.shutdown();
                }
            });
        } catch (Exception e) {
            mContext.showProgressDialog(false);
            configurePlayerTrackAdapter(null);
        }
    }

    /**
     * Configure player track adapter.
     *
     * @param audioPurposeId the audio purpose id
     */
    public void configurePlayerTrackAdapter(String audioPurposeId) {
        // Posted to the main looper because track info and the dialog must be used there, and
        // callers may be on worker threads.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                MappingTrackSelector.MappedTrackInfo trackInfo = mTrackSelector.getCurrentMappedTrackInfo();

                // Init
                int audioRendererIndex = -1;
                int subTitleRendererIndex = -1;

                // Check audio and subtitle
                if (trackInfo != null) {
                    // Each renderer with tracks is classed as text or audio; when several share a
                    // type, the highest index wins.
                    for (int i = 0; i < trackInfo.getRendererCount(); i++) {
                        // Existing tracks and index for audio and subtitle tracks
                        TrackGroupArray audioTrackArray = trackInfo.getTrackGroups(i);
                        if (audioTrackArray != null && audioTrackArray.length != 0) {
                            if (C.TRACK_TYPE_TEXT == mPlayer.getRendererType(i)) {
                                subTitleRendererIndex = i;
                            } else if (C.TRACK_TYPE_AUDIO == mPlayer.getRendererType(i)) {
                                audioRendererIndex = i;
                            }
                        }
                    }
                }

                List<PlayerTrack> audioArray = new ArrayList<>();
                if (-1 != audioRendererIndex) {
                    TrackGroupArray audioTrackArray = trackInfo.getTrackGroups(audioRendererIndex);
                    for (int i = 0; i < audioTrackArray.length; i++) {
                        for (int j = 0; j < audioTrackArray.get(i).length; j++) {
                            PlayerTrack trackAudio = new PlayerTrack();
                            trackAudio.setFormat(audioTrackArray.get(i).getFormat(j));
                            trackAudio.setGroupIndex(i);
                            trackAudio.setRendererIndex(audioRendererIndex);
                            trackAudio.setTrackIndex(j);
                            trackAudio.setTrackType(C.TRACK_TYPE_AUDIO);
                            // A track is marked when its Format id equals the id found in the
                            // manifest: with id "a2", only the format whose id is "a2" is flagged.
                            final boolean audioPurposeDefault = audioPurposeId != null &&
                                    audioTrackArray.get(i).getFormat(j).id != null && audioTrackArray.get(i).getFormat(j).id.equals(audioPurposeId);
                            trackAudio.setAudioPurpose(audioPurposeDefault);
                            audioArray.add(trackAudio);
                        }
                    }
                }

                // Check index for subtitle
                List<PlayerTrack> subTitleArray = new ArrayList<>();
                if (-1 != subTitleRendererIndex) {
                    // subtitle tracks
                    TrackGroupArray subtitleTrackArray = trackInfo.getTrackGroups(subTitleRendererIndex);
                    for (int i = 0; i < subtitleTrackArray.length; i++) {
                        for (int j = 0; j < subtitleTrackArray.get(i).length; j++) {
                            PlayerTrack trackSubtitle = new PlayerTrack();
                            trackSubtitle.setFormat(subtitleTrackArray.get(i).getFormat(j));
                            trackSubtitle.setGroupIndex(i);
                            trackSubtitle.setRendererIndex(subTitleRendererIndex);
                            trackSubtitle.setTrackIndex(j);
                            trackSubtitle.setTrackType(C.TRACK_TYPE_TEXT);
                            subTitleArray.add(trackSubtitle);
                        }
                    }
                }

                // No dialog when there are subtitles but no audio tracks
                if (audioArray.isEmpty() && !subTitleArray.isEmpty()) {
                    return;
                }

                // Also opens when both lists are empty. The current audio and subtitle tracks are
                // passed so the dialog can show the active choices.
                VideoTrackSelectorDialogFragment.newInstance(mContext, audioArray, subTitleArray, mCurrentAudioTrack, mCurrentSubtitlesTrack).show(mContext.getSupportFragmentManager(), "VideoTrackSelectorDialogFragment");
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Select track.
     *
     * @param playerTrack the player track
     */
    public void selectTrack(PlayerTrack playerTrack) {
        if (playerTrack != null) {
            try {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = mTrackSelector.getCurrentMappedTrackInfo();
                DefaultTrackSelector.Parameters.Builder parametersBuilder = mTrackSelector.getParameters().buildUpon();
                // The dialog's disable options clear that type's overrides and turn off its
                // automatic reselection; when nothing is currently selected, only playback
                // resumes.
                if (playerTrack.isDisableOptionAudio()) {
                    if (mCurrentAudioTrack != null && mappedTrackInfo != null) {
                        parametersBuilder.clearOverridesOfType(mCurrentAudioTrack.getTrackType());
                        mTrackSelector.setParameters(parametersBuilder);
                        mCurrentAudioTrack = null;

                        // Action to know if is a Audio or Subtitle to do automatic later
                        PreferencesManager.setBoolean("com.sytenex.androidtv.vod_player_is_audio_active", false);
                    }
                } else if (playerTrack.isDisableOptionSubtitle()) {
                    if (mCurrentSubtitlesTrack != null && mappedTrackInfo != null) {
                        parametersBuilder.clearOverridesOfType(mCurrentSubtitlesTrack.getTrackType());
                        mTrackSelector.setParameters(parametersBuilder);
                        mCurrentSubtitlesTrack = null;

                        // Action to know if is a Audio or Subtitle to do automatic later
                        PreferencesManager.setBoolean("com.sytenex.androidtv.vod_player_is_subtitle_active", false);
                    }
                } else if (mappedTrackInfo != null) {
                    // Audio Options
                    if (mCurrentAudioTrack != null && playerTrack.getFormat().equals(mCurrentAudioTrack.getFormat())) {
                        // Picking the track that is already active acts as a toggle: its override
                        // is cleared and the automatic reselection is switched off.
                        parametersBuilder.clearOverridesOfType(mCurrentAudioTrack.getTrackType());
                        mCurrentAudioTrack = null;

                        // Action to know if is a Audio or Subtitle to do automatic later
                        PreferencesManager.setBoolean("com.sytenex.androidtv.vod_player_is_audio_active", false);

                        mTrackSelector.setParameters(parametersBuilder);
                    }
                    // Subtitle Options
                    else if (mCurrentSubtitlesTrack != null && playerTrack.getFormat().equals(mCurrentSubtitlesTrack.getFormat())) {
                        parametersBuilder.clearOverridesOfType(mCurrentSubtitlesTrack.getTrackType());
                        mCurrentSubtitlesTrack = null;

                        // Action to know if is a Audio or Subtitle to do automatic later
                        PreferencesManager.setBoolean("com.sytenex.androidtv.vod_player_is_subtitle_active", false);

                        mTrackSelector.setParameters(parametersBuilder);
                    }
                    // Vídeo Qualities
                    else if (mCurrentQualityTrack != null && playerTrack.getFormat().equals(mCurrentQualityTrack.getFormat())) {
                        // Reselecting the current quality clears the video override, so adaptive
                        // selection takes over again.
                        parametersBuilder.clearOverridesOfType(mCurrentQualityTrack.getTrackType());
                        mCurrentQualityTrack = null;
                        mTrackSelector.setParameters(parametersBuilder);
                    } else {

                        // Audio Tracks
                        if (playerTrack.getTrackType() == C.TRACK_TYPE_AUDIO) {
                            // Remove old several-tracks-types
                            parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
                            // Only one override per type is kept: the old ones are cleared before
                            // the new track is recorded, and the preference makes
                            // performAutoSelectAudio pick audio again on the next load.
                            mCurrentAudioTrack = playerTrack;

                            // Action to know if is a Audio or Subtitle to do automatic later
                            PreferencesManager.setBoolean("com.sytenex.androidtv.vod_player_is_audio_active", true);
                        }
                        // Subtitle Tracks
                        else if (playerTrack.getTrackType() == C.TRACK_TYPE_TEXT) {
                            // Remove old several-tracks-types
                            parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
                            mCurrentSubtitlesTrack = playerTrack;

                            // Action to know if is a Audio or Subtitle to do automatic later
                            PreferencesManager.setBoolean("com.sytenex.androidtv.vod_player_is_subtitle_active", true);
                        }
                        // Quality Tracks
                        else if (playerTrack.getTrackType() == C.TRACK_TYPE_VIDEO) {
                            // Quality choices are not saved to preferences, so they last only
                            // until the next load builds a fresh selector.
                            parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
                            mCurrentQualityTrack = playerTrack;
                        }

                        // The override uses the renderer, group and track indexes stored in the
                        // PlayerTrack, so they must still match the current mapped track info.
                        parametersBuilder.addOverride(new TrackSelectionOverride(mappedTrackInfo.getTrackGroups(playerTrack.getRendererIndex()).get(playerTrack.getGroupIndex()), playerTrack.getTrackIndex()));
                        mTrackSelector.setParameters(parametersBuilder);
                    }
                }

                // Resumes playback after any choice, including a toggle-off.
                if (mPlayerAdapter != null) {
                    mPlayerAdapter.play();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Next video.
     */
    public void nextVideo() {
        try {
            // Runs only with a playlist and a next item. The current position is saved without
            // closing the activity, and both analytics sessions end before the item changes.
            if (mPlayer != null && mVideo != null && mPlaylist != null && !mPlaylist.isEmpty() && hasNextVideo()) {
                setHistoric(false);
                AdobeHeartBeatSingleton.getInstance().trackSessionEnd(mLastMediaHeartBeat);
                ConvivaAnalyticsSingleton.getInstance().reportPlaybackEnded();

                // Get index
                int index = mPlaylist.indexOf(mVideo);

                // Get Next and set
                if (mPlaylist.size() - 1 != index) {
                    // With 4 items and the current one at index 1, index 2 plays next. An item not
                    // found gives index -1, so index 0 plays.
                    setVideo(mPlaylist.get(index + 1));
                }
                // Only for children's content, wrap to the first
                else if (mVideo.getMainTopic() != null && mVideo.getMainTopic().contains("Infantiles")) {
                    // At the end of the list, only items whose main topic contains "Infantiles"
                    // wrap to the first entry.
                    setVideo(mPlaylist.get(0));
                }
                prepareStatsAndPrepareVideo();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks for next video.
     *
     * @return true, if successful
     */
    private boolean hasNextVideo() {
        try {
            // With 4 items, indexes 0 to 2 have a next item and index 3 has one only under the
            // "Infantiles" wrap rule; an item missing from the list (index -1) also counts as
            // having one.
            if (mVideo != null && mPlaylist != null && !mPlaylist.isEmpty()) {
                // Get index
                int index = mPlaylist.indexOf(mVideo);

                // Check next
                if (mPlaylist.size() - 1 != index) {
                    return true;
                } else if (mVideo.getMainTopic() != null && mVideo.getMainTopic().contains("Infantiles")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Prev video.
     */
    public void prevVideo() {
        try {
            // There is no check for a previous item: at index 0 without the wrap rule, mVideo is
            // unchanged and the same item reloads from the start.
            if (mPlayer != null && mVideo != null && mPlaylist != null && !mPlaylist.isEmpty()) {
                setHistoric(false);
                AdobeHeartBeatSingleton.getInstance().trackSessionEnd(mLastMediaHeartBeat);
                ConvivaAnalyticsSingleton.getInstance().reportPlaybackEnded();

                // Get index
                int index = mPlaylist.indexOf(mVideo);

                // Get previous and set
                if (index != 0) {
                    setVideo(mPlaylist.get(index - 1));
                }
                // Only for children's content, wrap to the last
                else if (mVideo.getMainTopic() != null && mVideo.getMainTopic().contains("Infantiles")) {
                    // At the start of the list, only items whose main topic contains "Infantiles"
                    // wrap to the last entry.
                    setVideo(mPlaylist.get(mPlaylist.size() - 1));
                }
                prepareStatsAndPrepareVideo();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the historico.
     *
     * @param finishActivity indicator
     */
    public void setHistoric(boolean finishActivity) {

        try {
            // History is saved only for full-length items, a signed-in user and a position past
            // zero; otherwise the method just finishes the activity when asked.
            if ((mVideo != null && mVideo.getType() != null && Constants.MULTIMEDIA_TYPE_COMPLETE == mVideo.getType().getId()) && mPlayer != null && mPlayer.getCurrentPosition() > 0 && GigyaUtils.isLogin()) {
                // Pause
                if (mPlayerAdapter != null) {
                    // Paused so the position does not move while the save is sent.
                    mPlayerAdapter.pause();
                }

                final String videoId = mVideo.getId();
                // Duration and position are read on the calling thread and sent in seconds: 95,600
                // ms becomes 95.
                final long videoDuration = mPlayer.getDuration() / 1000L;
                final long videoPosition = mPlayer.getCurrentPosition() / 1000L;
                final boolean videoPaidContent = mVideo.isPaidContent();
                final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
                singleThreadExecutor.execute(() -> {
                    try {
                        SetHistoricBody body = new SetHistoricBody();
                        body.setCmsId(videoId);
                        body.setDuration(videoDuration);
                        body.setProgress(videoPosition);
                        body.setTipology("video".toUpperCase());
                        body.setPaidContent(videoPaidContent);
                        body.setSessionId(DeviceUtils.getDeviceId(mContext, false));
                        mContext.showProgressDialog(true);
                        // The save runs on the worker thread; a failure skips the watch-next job
                        // but still finishes when asked.
                        Calls.setHistoric(body);
                        mContext.showProgressDialog(false);
                        new Handler(Looper.getMainLooper()).post(() -> {
                            try {
                                // WatchNext
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // Job id 1 is fixed, so scheduling again replaces any pending
                                    // watch-next job; the job needs any network connection.
                                    ComponentName serviceComponent = new ComponentName(getActivity(), WatchNextJobService.class);
                                    JobInfo.Builder builder = new JobInfo.Builder(1, serviceComponent);
                                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                                    JobScheduler jobScheduler = (JobScheduler) getActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                    jobScheduler.schedule(builder.build());
                                }
                                // The activity finishes only after the save and the job scheduling
                                // are done.
                                if (finishActivity) {
                                    mContext.finish();
                                }
                            } catch (Exception ignored) {
                            }
                        });
                    } catch (Exception ignored) {
                        // A failed save still honours finishActivity on the main looper.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // If we well finish it
                            if (finishActivity) {
                                try {
                                    mContext.finish();
                                } catch (Exception ignored1) {
                                }
                            }
                        });
                    }
                });
                singleThreadExecutor.shutdown();
            } else if (finishActivity) {
                // Nothing to save, so finishing happens at once.
                mContext.finish();
            }
        } catch (Exception e) {
            if (finishActivity) {
                // An exception in the checks still finishes the activity when asked.
                mContext.finish();
            }
        }
    }

    /**
     * @see androidx.fragment.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        ConvivaAnalyticsSingleton.getInstance().reportAppForegrounded();
        if (mAdManager != null) {
            // The ad manager is resumed before the fragment's own resume work.
            mAdManager.onResume();
        }
        super.onResume();
    }

    /**
     * @see androidx.fragment.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        try {
            ConvivaAnalyticsSingleton.getInstance().reportAppBackgrounded();
            if (mPlayerAdapter != null) {
                // Leaving the screen pauses both content playback and the ad manager.
                mPlayerAdapter.pause();
            }
            if (mAdManager != null) {
                mAdManager.onPause();
            }
        } catch (Exception ignored) {
        }
        super.onPause();
    }

    /**
     * @see Fragment#onStart()
     */
    @Override
    public void onStart() {
        if (mSession != null) {
            // The media session is active only while the fragment is started, so remote controls
            // reach it only then.
            mSession.setActive(true);
        }
        super.onStart();
    }

    /**
     * @see Fragment#onStop()
     */
    @Override
    public void onStop() {
        if (mSession != null) {
            // Deactivated on stop; onStart turns it back on.
            mSession.setActive(false);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Ends analytics and releases player and session in that order; the player, glue and
        // adapter fields are nulled so late callbacks find nothing to drive.
        try {
            // Conviva
            ConvivaAnalyticsSingleton.getInstance().release();

            // AdobeHB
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
            // Clearing the static inputs keeps a later VodPlayer from reusing this item, playlist
            // or program.
            setProgram(null);
            setSeasonSelected(null);
            setSeasons(null);
            setPlaylist(null);
            setVideo(null);

            // Adman
            if (mAdManager != null) {
                // The ad manager is destroyed last, after the player it was attached to is
                // released.
                mAdManager.onDestroy();
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Return Adobe lastMediaHeartBeat.
     */
    public MediaHeartbeat getLastMediaHeartBeat() {
        // Gives other components the heartbeat of the current load; it is null when no heartbeat
        // was set up.
        return mLastMediaHeartBeat;
    }

    /**
     * @return
     * @see MediaHeartbeat.MediaHeartbeatDelegate#getQoSObject()
     */
    @Override
    public MediaObject getQoSObject() {
        try {
            // Bitrate comes from the current video format, or 0 before any video format is known.
            long bitrate = mPlayer != null && mPlayer.getVideoFormat() != null ? mPlayer.getVideoFormat().bitrate : 0L;
            // The startup time is fixed at 5.0 for every report.
            double startupTime = 5.0;
            double fps = 60.0;
            // Format.NO_VALUE means the frame rate is unknown, and the default of 60.0 is kept.
            if (mPlayer != null && mPlayer.getVideoFormat() != null && Format.NO_VALUE != mPlayer.getVideoFormat().frameRate) {
                fps = mPlayer.getVideoFormat().frameRate;
            }
            // Reports the decoder's dropped-to-keyframe counter, or 0 before a decoder exists.
            long droppedFrames = mPlayer != null && mPlayer.getVideoDecoderCounters() != null ? mPlayer.getVideoDecoderCounters().droppedToKeyframeCount : 0L;
            return MediaHeartbeat.createQoSObject(bitrate, startupTime, fps, droppedFrames);
        } catch (Exception e) {
            // Any failure still returns a QoS object, with zero bitrate, fps and dropped frames.
            return MediaHeartbeat.createQoSObject(0L, 5.0, 0.0, 0L);
        }
    }

    @Override
    public Double getCurrentPlaybackTime() {
        try {
            // Whole seconds via long division: 65,400 ms becomes 65.0.
            return (double) (mPlayerAdapter != null ? mPlayerAdapter.getPlayerPosition() / 1000L : 0L);
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * MediaSessionCallback
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        /**
         * The glue
         */
        private PlaybackTransportControlGlue<?> mGlue;

        /**
         * Instantiates a new media session callback.
         *
         * @param glue the glue
         */
        public MediaSessionCallback(PlaybackTransportControlGlue<?> glue) {
            // Holds the glue of the load that created this callback; each load builds a new
            // session and callback with the new glue.
            mGlue = glue;
        }

        @Override
        public void onPlay() {
            try {
                // Both adapter and glue must exist; after onDestroy nulls the adapter, remote play
                // does nothing.
                if (mPlayerAdapter != null && mGlue != null) {
                    mPlayerAdapter.play();
                    // Reports PLAYING at the glue's current position.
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
                    // Reports PAUSED at the glue's current position.
                    updatePlaybackState(PlaybackStateCompat.STATE_PAUSED, mGlue.getCurrentPosition());
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onSeekTo(long position) {
            try {
                if (mPlayerAdapter != null && mGlue != null) {
                    // Seeks through the adapter and reports PLAYING at the requested position.
                    mPlayerAdapter.seekTo(position);
                    updatePlaybackStateToPlaying(position);
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onStop() {
            try {
                if (mContext != null) {
                    // A remote stop closes the host activity instead of only pausing.
                    mContext.finish();
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onSkipToNext() {
            try {
                // Reports PLAYING at 0 before switching; nextVideo does nothing when there is no
                // next item.
                updatePlaybackStateToPlaying(0L);
                nextVideo();
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onSkipToPrevious() {
            try {
                // Reports PLAYING at 0 before switching; at the start without the wrap rule, the
                // same item reloads.
                updatePlaybackStateToPlaying(0L);
                prevVideo();
            } catch (Exception ignored) {
            }
        }

        /**
         * Updates playback state to playing.
         *
         * @param position the position
         */
        private void updatePlaybackStateToPlaying(long position) {
            try {
                // Same as updatePlaybackState with STATE_PLAYING.
                updatePlaybackState(PlaybackStateCompat.STATE_PLAYING, position);
            } catch (Exception ignored) {
            }
        }

        /**
         * Updates the playback state.
         *
         * @param state    the state.
         * @param position the position
         */
        private void updatePlaybackState(int state, long position) {
            try {
                // Every state advertises the same action set, with speed 1.0.
                PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                                | PlaybackStateCompat.ACTION_SEEK_TO
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_STOP)
                        .setState(state, position, 1.0f);
                // The queue item id is the video id parsed as a long; a non-numeric or null id
                // throws, and the session state is not updated.
                playbackStateBuilder.setActiveQueueItemId(Long.parseLong(mVideo.getId()));
                if (mSession != null) {
                    // The state is published only while a session exists.
                    mSession.setPlaybackState(playbackStateBuilder.build());
                }
            } catch (Exception ignored) {
            }
        }
    }
}
