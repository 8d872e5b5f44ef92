package com.sytenex.androidtv.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackSeekDataProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.gson.Gson;
import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Activity.PortadaActivity;
import com.sytenex.androidtv.Activity.RegisterAdvActivity;
import com.sytenex.androidtv.Activity.VideoAlertActivity;
import com.sytenex.androidtv.Activity.VodPlayerActivity;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Player.Components.VodPlayerGlue;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.GigyaUtils;
import com.sytenex.androidtv.Utils.PlayerLauncherUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * P1, P3-P8, P13-P16 and the launcher's gates (J30, J34, J36): on-demand playback from the front page on the stand-in.
 */
public class VodPlayerTest extends AppTest {

    @Test
    public void playsSavesProgressOnBackAndResumesFromContinueWatching() throws Exception {
        loginAndRestart();
        VodPlayer vodPlayer = play("2101");
        String log = log();
        assertTrue(log, log.contains("GET api.rtve.es /api/token/2101 -> 200"));
        assertTrue(log, log.matches("(?s).*GET ztnr\\.vodplayer\\.example /ztnr/2101\\.mpd\\?uid=\\S+&tvtoken=device-suscriptor%7C\\S+ -> 200.*"));
        assertTrue(log, log.contains("GET secure2.rtve.es /usuarios/services/resumeHistoricId/2101/ -> 200"));
        String screen = mDriver.screenText();
        assertTrue(screen, screen.contains("Capítulo 1\n") && screen.contains("Serie de prueba - Capítulo 1") && screen.contains("20:00"));

        player(vodPlayer).seekTo(600_000);
        mDriver.waitMs(300);
        leavePlayer();
        assertTrue(log(), log().contains("POST secure2.rtve.es /usuarios/services/setHistoric -> 200"));
        JobScheduler jobs = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(1));
        mDriver.waitMs(1000);
        assertTrue(mDriver.dump(), mDriver.dump().contains("\"Seguir viendo\": [Serie de prueba Capítulo 1"));

        mDriver.card(2, 0);
        mDriver.click(string(R.string.play));
        vodPlayer = untilReady();
        untilPosition(vodPlayer, 600_000);
    }

    @Test
    public void resumeAsksBetween96And99PercentAndStartsOverBeyond() throws Exception {
        loginAndRestart();
        VodPlayer vodPlayer = play("2101");
        player(vodPlayer).seekTo(1_170_000);
        mDriver.waitMs(300);
        leavePlayer();
        vodPlayer = play("2101");
        mDriver.until(string(R.string.continue_to_leave_question));
        assertFalse(player(vodPlayer).getPlayWhenReady());
        mDriver.click(string(R.string.yes));
        untilPosition(vodPlayer, 1_170_000);
        assertTrue(player(vodPlayer).getPlayWhenReady());

        player(vodPlayer).seekTo(1_190_000);
        mDriver.waitMs(300);
        leavePlayer();
        vodPlayer = play("2101");
        mDriver.waitMs(1500);
        assertFalse(mDriver.screenText().contains(string(R.string.continue_to_leave_question)));
        assertTrue(player(vodPlayer).getCurrentPosition() < 60_000);
    }

    @Test
    public void nextPreviousAndPlaylistRowSwitchVideos() throws Exception {
        launchToFrontPage();
        Item program = new Gson().fromJson("{\"id\":\"1090\",\"title\":\"Serie de prueba\"}", Item.class);
        List<Item> playlist = Arrays.asList(Calls.getVideo("2101"), Calls.getVideo("2102"));
        PlayerLauncherUtils.prepareOttAndLaunchVodVideo(activity(), program, null, null, playlist, playlist.get(0));
        VodPlayer vodPlayer = untilReady();
        assertTrue(mDriver.dump(), mDriver.dump().contains("\"" + string(R.string.playlist) + "\": [Capítulo 1"));
        assertTrue(mDriver.screenText().contains("Serie de prueba\n"));

        clickAction(vodPlayer, PlaybackControlsRow.SkipNextAction.class);
        vodPlayer = untilReady("Serie de prueba - Capítulo 2");
        assertTrue(log(), log().contains("GET api.rtve.es /api/token/2102 -> 200"));
        // The last one of a playlist that is not "Infantiles" has no next.
        int requests = mDriver.serverLog().size();
        clickAction(vodPlayer, PlaybackControlsRow.SkipNextAction.class);
        mDriver.waitMs(1000);
        assertFalse(String.join("\n", mDriver.serverLog().subList(requests, mDriver.serverLog().size())).contains("/api/token/"));

        clickAction(vodPlayer, PlaybackControlsRow.SkipPreviousAction.class);
        untilReady("Serie de prueba - Capítulo 1");
        mDriver.card(1, 1);
        untilReady("Serie de prueba - Capítulo 2");
    }

    @Test
    public void atTheEndOnlyEpisodesAdvanceAndInfantilesWraps() throws Exception {
        launchToFrontPage();
        Item first = Calls.getVideo("2111");
        Item last = Calls.getVideo("2112");
        Item movie = Calls.getVideo("2113");

        PlayerLauncherUtils.prepareOttAndLaunchVodVideo(activity(), null, null, null, Arrays.asList(first, last), last);
        untilReady("Dibujos - Episodio 2");
        untilReady("Dibujos - Episodio 1");
        leavePlayer();

        PlayerLauncherUtils.prepareOttAndLaunchVodVideo(activity(), null, null, null, Arrays.asList(movie, first), movie);
        untilReady();
        mDriver.untilActivity(PortadaActivity.class);

        Item documentaries = new Gson().fromJson("{\"id\":\"1091\",\"title\":\"Docs\",\"programType\":\"Documental\"}", Item.class);
        PlayerLauncherUtils.prepareOttAndLaunchVodVideo(activity(), documentaries, null, null, Arrays.asList(first, last), first);
        untilReady();
        mDriver.untilActivity(PortadaActivity.class);
        // 2111: the wrap and the documentary; neither the movie nor the documentary went on.
        assertEquals(2, count(log(), "GET api.rtve.es /api/token/2111 -> 200"));
        assertEquals(1, count(log(), "GET api.rtve.es /api/token/2112 -> 200"));
    }

    @Test
    public void adsAnalyticsTracksAndQualities() throws Exception {
        launchToFrontPage();
        VodPlayer vodPlayer = play("2101");
        // P13: the last "Preroll" of publicidad.json, its ids and its targeting up to "&tmstp".
        assertTrue(logs("SVSAdManager"), logs("SVSAdManager").matches(
                "(?s)new SVSAdManager SVSAdPlacement\\{site=100000, page=11, format=22, prerollTargeting=id%3D2101%3Bpos%3Dpre\\}\n.*start .*"));
        assertEquals("SVSAdPlacement{site=100000, page=0, format=0, prerollTargeting=k&tmstp=1}", placement("https://x/ac?fmtid=22", "k&tmstp=1"));
        assertEquals("SVSAdPlacement{site=100000, page=11, format=0, prerollTargeting=k&tmstp=1}", placement("//www8.x/ac?pgid=11", "k&tmstp=1"));
        // P16: the heartbeat session of the stats' channel, then play on READY.
        assertTrue(logs("MediaHeartbeat"), logs("MediaHeartbeat").matches(
                "(?s).*trackSessionStart \\{.*name=Serie de prueba - Capitulo 1.*\\} \\{.*a\\.media\\.episode=2101.*\\}\ntrackPlay.*"));

        // P14: the media session is up while the player shows.
        assertTrue(((MediaSessionCompat) field(vodPlayer, "mSession")).isActive());
        // P8: a seek position every 10 s, each thumbnail cut out of its 10x10 sprite sheet.
        PlaybackSeekDataProvider seek = ((VodPlayerGlue) field(vodPlayer, "mPlayerGlue")).getSeekProvider();
        assertEquals(121, seek.getSeekPositions().length);
        Bitmap[] thumbnail = {null};
        seek.getThumbnail(5, new PlaybackSeekDataProvider.ResultCallback() {
            @Override
            public void onThumbnailLoaded(Bitmap bitmap, int index) {
                thumbnail[0] = bitmap;
            }
        });
        for (int i = 0; i < 50 && thumbnail[0] == null; i++) {
            mDriver.waitMs(100);
        }
        assertTrue(log(), log().contains("GET img2.rtve.es /resources/thumbnailer/1/0/1/2/2101/L1_M0.jpg -> 200"));
        assertEquals(160, thumbnail[0].getWidth());

        // P6: the captions action reads the manifest for the audio description and lists audio and subtitles.
        clickAction(vodPlayer, PlaybackControlsRow.ClosedCaptioningAction.class);
        mDriver.until("English");
        assertTrue(log(), log().contains("GET ztnr.vodplayer.example /ztnr/2101.mpd -> 200"));
        assertFalse(player(vodPlayer).getPlayWhenReady());
        String dialog = mDriver.screenText();
        assertTrue(dialog, dialog.contains("Spanish\nEnglish\nSpanish, Alternate, Stereo, 0.13 Mbps\nSubtítulos\nDesactivados\nSpanish"));
        RecyclerView subtitles = mDriver.dialog().findViewById(R.id.video_track_selector_subtitles_list);
        subtitles.findViewHolderForAdapterPosition(1).itemView.performClick();
        mDriver.waitMs(1500);
        DefaultTrackSelector selector = (DefaultTrackSelector) field(vodPlayer, "mTrackSelector");
        assertEquals(C.TRACK_TYPE_TEXT, selector.getParameters().overrides.values().iterator().next().getType());
        assertTrue(PreferencesManager.getBoolean("com.sytenex.androidtv.vod_player_is_subtitle_active", false));
        assertTrue(log(), log().contains("GET ztnr.vodplayer.example /ztnr/2101/sub_es.vtt -> 200"));
        assertTrue(player(vodPlayer).getPlayWhenReady());

        // P7: the settings action lists the qualities; closing the list resumes.
        clickAction(vodPlayer, PlaybackControlsRow.MoreActions.class);
        mDriver.until("1280 × 720");
        assertTrue(mDriver.screenText().contains("640 × 360, 0.80 Mbps\n1280 × 720, 2.50 Mbps\n1920 × 1080, 5.00 Mbps"));
        assertFalse(player(vodPlayer).getPlayWhenReady());
        mDriver.key("BACK");
        mDriver.waitMs(300);
        assertTrue(player(vodPlayer).getPlayWhenReady());
    }

    @Test
    public void launcherGatesAndRightsError() throws Exception {
        launchToFrontPage();
        PlayerLauncherUtils.prepareToLaunchVodVideo(activity(), "2103");
        mDriver.untilActivity(RegisterAdvActivity.class);
        mDriver.key("BACK");
        mDriver.untilActivity(PortadaActivity.class);

        PlayerLauncherUtils.prepareToLaunchVodVideo(activity(), "2104");
        mDriver.untilActivity(VideoAlertActivity.class);
        assertEquals("2104", mDriver.current().getIntent().getSerializableExtra(VideoAlertActivity.KEY_VIDEO_ALERT_ACTIVITY_VIDEOID));
        mDriver.key("BACK");
        mDriver.untilActivity(PortadaActivity.class);

        PreferencesManager.setString("com.sytenex.androidtv.key_parental_control_pin", "1234");
        PreferencesManager.setString("com.sytenex.androidtv.key_parental_control_age", "IF_REDAD2");
        PlayerLauncherUtils.prepareToLaunchVodVideo(activity(), "2105");
        mDriver.waitMs(1000);
        assertNotNull(activity().getSupportFragmentManager().findFragmentByTag("ParentalControlDialog"));
        mDriver.type("1234");
        mDriver.click(string(R.string.accept));
        untilReady();
        leavePlayer();

        // P15: the manifest answers 403, and so does the status check: the rights dialog, whose button closes.
        PlayerLauncherUtils.prepareToLaunchVodVideo(activity(), "2106");
        mDriver.until(string(R.string.error_video_rights));
        mDriver.click(string(R.string.exit));
        mDriver.untilActivity(PortadaActivity.class);
    }

    /*************/
    /** HELPERS **/
    /*************/

    private void loginAndRestart() {
        launchToFrontPage();
        GigyaUtils.login("token-suscriptor", "device-suscriptor");
        mDriver.restart();
        mDriver.untilActivity(PortadaActivity.class);
        mDriver.waitMs(1000);
    }

    private BaseActivity activity() {
        return (BaseActivity) mDriver.current();
    }

    private VodPlayer play(String videoId) throws Exception {
        PlayerLauncherUtils.prepareToLaunchVodVideo(activity(), videoId);
        return untilReady();
    }

    private VodPlayer untilReady() throws Exception {
        return untilReady(null);
    }

    /** Waits for the player's first READY of a load (with this glue subtitle, if given). */
    private VodPlayer untilReady(String subtitle) throws Exception {
        mDriver.untilActivity(VodPlayerActivity.class);
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; mDriver.waitMs(100)) {
            VodPlayer vodPlayer = ((VodPlayerActivity) mDriver.current()).getVodPlayer();
            ExoPlayer player = vodPlayer != null ? player(vodPlayer) : null;
            if (player != null && player.getPlaybackState() == Player.STATE_READY && (Boolean) field(vodPlayer, "isPlayerLoaded")
                    && (subtitle == null || subtitle.contentEquals(((VodPlayerGlue) field(vodPlayer, "mPlayerGlue")).getSubtitle()))) {
                mDriver.waitMs(500);
                return vodPlayer;
            }
        }
        fail("The player did not reach READY" + (subtitle != null ? " with " + subtitle : "") + "\n" + mDriver.dump());
        return null;
    }

    private void untilPosition(VodPlayer vodPlayer, long positionMs) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; player(vodPlayer).getCurrentPosition() < positionMs; mDriver.waitMs(100)) {
            assertTrue("position " + player(vodPlayer).getCurrentPosition(), System.currentTimeMillis() < end);
        }
    }

    /** Back until the player has gone (the first Back may only hide the controls). */
    private void leavePlayer() {
        for (int i = 0; i < 3 && mDriver.current() instanceof VodPlayerActivity; i++) {
            mDriver.key("BACK");
            mDriver.waitMs(1000);
        }
        mDriver.untilActivity(PortadaActivity.class);
    }

    /** Clicks the glue's action of this type, as the remote does on the controls. */
    private void clickAction(VodPlayer vodPlayer, Class<? extends Action> type) throws Exception {
        VodPlayerGlue glue = (VodPlayerGlue) field(vodPlayer, "mPlayerGlue");
        for (ObjectAdapter actions : Arrays.asList(glue.getControlsRow().getPrimaryActionsAdapter(), glue.getControlsRow().getSecondaryActionsAdapter())) {
            for (int i = 0; i < actions.size(); i++) {
                if (type.isInstance(actions.get(i))) {
                    glue.onActionClicked((Action) actions.get(i));
                    mDriver.waitMs(300);
                    return;
                }
            }
        }
        fail("No " + type.getSimpleName());
    }

    private String placement(String url, String targeting) throws Exception {
        VodPlayer vodPlayer = ((VodPlayerActivity) mDriver.current()).getVodPlayer();
        Method method = VodPlayer.class.getDeclaredMethod("instantiateAdPlacement", String.class, String.class);
        method.setAccessible(true);
        return method.invoke(vodPlayer, url, targeting).toString();
    }

    private static ExoPlayer player(VodPlayer vodPlayer) throws Exception {
        return (ExoPlayer) field(vodPlayer, "mPlayer");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = VodPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private String log() {
        return String.join("\n", mDriver.serverLog()) + "\n";
    }

    private static String logs(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : tag != null ? ShadowLog.getLogsForTag(tag) : ShadowLog.getLogs()) {
            sb.append(tag != null ? "" : item.tag + ": ").append(item.msg).append('\n');
        }
        return sb.toString();
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
