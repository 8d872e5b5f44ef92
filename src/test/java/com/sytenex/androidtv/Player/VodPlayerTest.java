package com.sytenex.androidtv.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.job.JobScheduler;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.leanback.widget.PlaybackSeekDataProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.gson.Gson;
import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Activity.PortadaActivity;
import com.sytenex.androidtv.Activity.ProgramaItemsActivity;
import com.sytenex.androidtv.Activity.RegisterAdvActivity;
import com.sytenex.androidtv.Activity.VideoAlertActivity;
import com.sytenex.androidtv.Activity.VodPlayerActivity;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Player.Components.VodPlayerGlue;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.PlayerLauncherUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * P1, P3-P8, P13-P16 and the launcher's gates (J30, J34, J36): on-demand playback from the front page on the stand-in.
 */
public class VodPlayerTest extends AppTest {

    @Test
    public void playsSavesProgressOnBackAndResumesFromContinueWatching() {
        // Logged in, the manifest URL carries uid and tvtoken, as the regex below checks, and the
        // resume history for 2101 is fetched.
        loginAndRestart();
        VodPlayer vodPlayer = play("2101");
        assertLog("GET api.rtve.es /api/token/2101 -> 200");
        assertTrue(log(), log().matches("(?s).*GET ztnr\\.vodplayer\\.example /ztnr/2101\\.mpd\\?uid=\\S+&tvtoken=device-suscriptor%7C\\S+ -> 200.*"));
        assertLog("GET secure2.rtve.es /usuarios/services/resumeHistoricId/2101/ -> 200");
        String screen = mDriver.screenText();
        assertTrue(screen, screen.contains("Capítulo 1\nSerie de prueba - Capítulo 1\n") && screen.contains("20:00"));

        // A seek to 600,000 ms (10 minutes) gives the Back a position worth saving: it posts
        // setHistoric and leaves a pending job with id 1 in JobScheduler.
        player(vodPlayer).seekTo(600_000);
        leavePlayer();
        assertLog("POST secure2.rtve.es /usuarios/services/setHistoric -> 200");
        assertNotNull(((JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1));
        // The wait gives the front page time to show the updated "Seguir viendo" row before it is
        // dumped.
        mDriver.waitMs(1000);
        assertTrue(mDriver.dump(), mDriver.dump().contains("\"Seguir viendo\": [Serie de prueba Capítulo 1"));

        // The row's number is read from the dump rather than fixed; the card at column 0 of that
        // row is opened and its play button clicked.
        Matcher row = Pattern.compile("row (\\d+) \"Seguir viendo\"").matcher(mDriver.dump());
        assertTrue(row.find());
        mDriver.card(Integer.parseInt(row.group(1)), 0);
        mDriver.click(string(R.string.play));
        VodPlayer resumed = untilReady(null);
        // Resuming means playback goes on at or past the stored 600,000 ms.
        waitFor(() -> player(resumed).getCurrentPosition() >= 600_000);
    }

    @Test
    public void resumeAsksBetween96And99PercentAndStartsOverBeyond() {
        loginAndRestart();
        // 1,170,000 ms of the 1,200,000 ms video (20:00, as shown above) is 97.5%, inside the
        // band, so the next play asks before resuming.
        player(play("2101")).seekTo(1_170_000);
        leavePlayer();
        VodPlayer vodPlayer = play("2101");
        mDriver.until(string(R.string.continue_to_leave_question));
        // While the question is open the player stays paused; answering yes seeks to the stored
        // position and plays.
        assertFalse(player(vodPlayer).getPlayWhenReady());
        mDriver.click(string(R.string.yes));
        waitFor(() -> player(vodPlayer).getCurrentPosition() >= 1_170_000 && player(vodPlayer).getPlayWhenReady());

        // 1,190,000 ms is about 99.2%, past the band, so the next play neither asks nor resumes; a
        // position under 60,000 ms shows it started over.
        player(vodPlayer).seekTo(1_190_000);
        leavePlayer();
        VodPlayer again = play("2101");
        // The wait gives the question time to appear if it were going to.
        mDriver.waitMs(1500);
        assertFalse(mDriver.screenText().contains(string(R.string.continue_to_leave_question)));
        assertTrue(player(again).getCurrentPosition() < 60_000);
    }

    @Test
    public void nextPreviousAndPlaylistRowSwitchVideos() {
        launchToFrontPage();
        // Only id and title are set; the title is what the screen shows on its own line.
        Item program = new Gson().fromJson("{\"id\":\"1099\",\"title\":\"Serie de prueba\"}", Item.class);
        List<Item> playlist = Arrays.asList(Calls.getVideo("2101"), Calls.getVideo("2102"));
        // The playlist is passed along with the item to start from, the first of the two.
        PlayerLauncherUtils.prepareOttAndLaunchVodVideo(activity(), program, null, null, playlist, playlist.get(0));
        untilReady(null);
        assertTrue(mDriver.dump(), mDriver.dump().contains("\"" + string(R.string.playlist) + "\": [Capítulo 1"));
        assertTrue(mDriver.screenText().contains("Serie de prueba\n"));

        // SkipNextAction moves on to 2102, whose token request shows the switch.
        mDriver.run("action SkipNextAction; wait 300");
        untilReady("Serie de prueba - Capítulo 2");
        assertLog("GET api.rtve.es /api/token/2102 -> 200");
        // The last video of a playlist that is not "Infantiles" has no next.
        mDriver.run("action SkipNextAction; wait 300");
        mDriver.waitMs(1000);
        // A count still at 1 proves the second skip, made at the last video, loaded nothing.
        assertEquals(1, count("GET api.rtve.es /api/token/2102 -> 200"));

        mDriver.run("action SkipPreviousAction; wait 300");
        untilReady("Serie de prueba - Capítulo 1");
        // Card 1,1 is the second entry of the playlist row, so picking it switches back to
        // Capítulo 2.
        mDriver.card(1, 1);
        untilReady("Serie de prueba - Capítulo 2");
    }

    /** From a season's episode list: one press of the remote's skip-forward plays the next episode, not the one after. */
    @Test
    public void skipForwardKeyMovesOneEpisodeOn() {
        // mDriver.run takes a script of commands separated by semicolons, each waiting for or
        // clicking a text.
        launchToFrontPage().run("until Programa destacado; click Programa destacado; until Temporada 1; click Temporada 1");
        mDriver.untilActivity(ProgramaItemsActivity.class);
        mDriver.run("until Capítulo 1; click Capítulo 1");
        untilReady("Capítulo 1");
        mDriver.key("MEDIA_SKIP_FORWARD");
        untilReady("Capítulo 2");
        mDriver.waitMs(1000);
        // No token request for 2003 checks that one key press caused only one switch.
        assertEquals(log(), 0, count("/api/token/2003"));
    }

    @Test
    public void atTheEndOnlyEpisodesAdvanceAndInfantilesWraps() {
        launchToFrontPage();
        Item first = Calls.getVideo("2111");
        Item last = Calls.getVideo("2112");
        Item movie = Calls.getVideo("2113");
        // Started at the last of two episodes, the video plays out and, with no input, Episodio 1
        // follows: the wrap.
        PlayerLauncherUtils.prepareOttAndLaunchVodVideo(activity(), null, null, null, Arrays.asList(first, last), last);
        untilReady("Dibujos - Episodio 2");
        untilReady("Dibujos - Episodio 1");
        leavePlayer();

        // The movie starts first with another video after it; the player returns to the front page
        // instead of going on.
        PlayerLauncherUtils.prepareOttAndLaunchVodVideo(activity(), null, null, null, Arrays.asList(movie, first), movie);
        untilReady(null);
        mDriver.untilActivity(PortadaActivity.class);
        Item documentaries = new Gson().fromJson("{\"id\":\"1098\",\"title\":\"Docs\",\"programType\":\"Documental\"}", Item.class);
        // Under a "Documental" programme the first video plays, then the player closes rather than
        // advancing to 2112.
        PlayerLauncherUtils.prepareOttAndLaunchVodVideo(activity(), documentaries, null, null, Arrays.asList(first, last), first);
        untilReady(null);
        mDriver.untilActivity(PortadaActivity.class);
        // 2111: the wrap and the documentary; neither the movie nor the documentary went on.
        assertEquals(2, count("GET api.rtve.es /api/token/2111 -> 200"));
        assertEquals(1, count("GET api.rtve.es /api/token/2112 -> 200"));
    }

    @Test
    public void adsAnalyticsThumbnailsTracksAndQualities() {
        launchToFrontPage();
        VodPlayer vodPlayer = play("2101");
        // P13: the last "Preroll" of publicidad.json, its ids and its targeting up to "&tmstp"; parsing without ids.
        assertTrue(logs("SVSAdManager"), logs("SVSAdManager").matches(
                "(?s)new SVSAdManager SVSAdPlacement\\{site=100000, page=11, format=22, prerollTargeting=id%3D2101%3Bpos%3Dpre\\}\n.*start .*"));
        // Calls the private instantiateAdPlacement directly; the expected strings pin how page and
        // format come out of URLs that carry only one of the ids, with site always 100000.
        assertEquals("SVSAdPlacement{site=100000, page=0, format=0, prerollTargeting=k&tmstp=1}", placement(vodPlayer, "https://x/ac?fmtid=22", "k&tmstp=1"));
        assertEquals("SVSAdPlacement{site=100000, page=11, format=0, prerollTargeting=k&tmstp=1}", placement(vodPlayer, "//www8.x/ac?pgid=11", "k&tmstp=1"));
        // P16: the heartbeat session with the stats' metadata, then play on READY; P14: the media session.
        assertTrue(logs("MediaHeartbeat"), logs("MediaHeartbeat").matches(
                "(?s).*trackSessionStart \\{.*name=Serie de prueba - Capitulo 1.*\\} \\{.*a\\.media\\.episode=2101.*\\}\ntrackPlay.*"));
        assertTrue(((MediaSessionCompat) field(vodPlayer, "mSession")).isActive());
        // P8: a seek position every 10 s, each thumbnail cut out of its 10x10 sprite sheet.
        PlaybackSeekDataProvider seek = glue(vodPlayer).getSeekProvider();
        // 121 positions: one every 10 s over the 1,200 s video, 0 through 1,200 inclusive.
        assertEquals(121, seek.getSeekPositions().length);
        // Index 5 (50 s) falls in the first sheet of 100 cells, hence M0 in the requested path.
        Bitmap thumbnail = thumbnail(seek, 5);
        assertLog("GET img2.rtve.es /resources/thumbnailer/1/0/1/2/2101/L1_M0.jpg -> 200");
        // 160 px is the width of one cell cut out of the sprite sheet.
        assertEquals(160, thumbnail.getWidth());

        // P6: the captions action reads the manifest for the audio description and lists audio and subtitles.
        mDriver.run("action ClosedCaptioningAction; wait 300");
        mDriver.until("English");
        assertLog("GET ztnr.vodplayer.example /ztnr/2101.mpd -> 200");
        assertFalse(player(vodPlayer).getPlayWhenReady());
        String dialog = mDriver.screenText();
        assertTrue(dialog, dialog.contains("Spanish\nEnglish\nSpanish, Alternate, Stereo, 0.13 Mbps\nSubtítulos\nDesactivados\nSpanish"));
        RecyclerView subtitles = mDriver.dialog().findViewById(R.id.video_track_selector_subtitles_list);
        // Position 1 is the entry after "Desactivados" in the listed order.
        subtitles.findViewHolderForAdapterPosition(1).itemView.performClick();
        mDriver.waitMs(1500);
        DefaultTrackSelector selector = (DefaultTrackSelector) field(vodPlayer, "mTrackSelector");
        // The first override held by the selector must be for the text track.
        assertEquals(C.TRACK_TYPE_TEXT, selector.getParameters().overrides.values().iterator().next().getType());
        // The subtitle choice is also stored in preferences.
        assertTrue(PreferencesManager.getBoolean("com.sytenex.androidtv.vod_player_is_subtitle_active", false));
        assertLog("GET ztnr.vodplayer.example /ztnr/2101/sub_es.vtt -> 200");
        assertTrue(player(vodPlayer).getPlayWhenReady());

        // P7: the settings action lists the qualities; closing the list resumes.
        mDriver.run("action MoreActions; wait 300");
        // Opening the quality list pauses playback, as the next check shows.
        mDriver.until("1280 × 720");
        assertTrue(mDriver.screenText().contains("640 × 360, 0.80 Mbps\n1280 × 720, 2.50 Mbps\n1920 × 1080, 5.00 Mbps"));
        assertFalse(player(vodPlayer).getPlayWhenReady());
        // BACK closes the list and playback resumes.
        mDriver.key("BACK");
        mDriver.waitMs(300);
        assertTrue(player(vodPlayer).getPlayWhenReady());
    }

    /** P16: numbers and booleans of the stats' metadata reach the heartbeat as text, and every value is normalised. */
    @Test
    public void heartbeatMetadataTakesEveryValueAsNormalisedText() {
        launchToFrontPage();
        play("2113");
        String heartbeat = logs("MediaHeartbeat");
        // The "[,}]" after 2113 makes it the whole value, not the start of a longer number.
        assertTrue(heartbeat, heartbeat.matches("(?s).*trackSessionStart \\{.*\\} \\{.*a\\.media\\.episode=2113[,}].*"));
        assertTrue(heartbeat, heartbeat.contains("a.media.pass.auth=false") && heartbeat.contains("a.media.show=Pelicula corta")
                && heartbeat.contains("eVar10=Pelicula") && heartbeat.contains("eVar11=Cine clasico"));
    }

    /** P8 past 10,000 s: thumbnail 1012 (10,120 s) is cell 12 of sheet 10. */
    @Test
    public void thumbnailsOfALongVideo() {
        launchToFrontPage();
        PlaybackSeekDataProvider seek = glue(play("2107")).getSeekProvider();
        // 1081 positions at 10 s each cover 10,800 s.
        assertEquals(1081, seek.getSeekPositions().length);
        Bitmap thumbnail = thumbnail(seek, 1012);
        // Index 1012 is 10,120 s; 1012 / 100 gives sheet 10 (M10), remainder cell 12.
        assertLog("GET img2.rtve.es /resources/thumbnailer/7/0/1/2/2107/L1_M10.jpg -> 200");
        assertEquals(160, thumbnail.getWidth());
    }

    @Test
    public void launcherGatesAndErrorDialogs() {
        launchToFrontPage();
        PlayerLauncherUtils.prepareToLaunchVodVideo(activity(), "2103");
        // 2103 leads to the registration screen instead of the player.
        mDriver.untilActivity(RegisterAdvActivity.class);
        mDriver.key("BACK");
        mDriver.untilActivity(PortadaActivity.class);

        PlayerLauncherUtils.prepareToLaunchVodVideo(activity(), "2104");
        // 2104 leads to the video alert, which carries the video id in its intent.
        mDriver.untilActivity(VideoAlertActivity.class);
        assertEquals("2104", mDriver.current().getIntent().getSerializableExtra(VideoAlertActivity.KEY_VIDEO_ALERT_ACTIVITY_VIDEOID));
        mDriver.key("BACK");
        mDriver.untilActivity(PortadaActivity.class);

        // With a PIN and an age limit stored, 2105 opens the parental dialog; typing the PIN and
        // accepting lets it play.
        PreferencesManager.setString("com.sytenex.androidtv.key_parental_control_pin", "1234");
        PreferencesManager.setString("com.sytenex.androidtv.key_parental_control_age", "IF_REDAD2");
        PlayerLauncherUtils.prepareToLaunchVodVideo(activity(), "2105");
        mDriver.waitMs(1000);
        assertNotNull(activity().getSupportFragmentManager().findFragmentByTag("ParentalControlDialog"));
        mDriver.type("1234");
        mDriver.click(string(R.string.accept));
        untilReady(null);
        leavePlayer();

        // P15: a manifest that fails offers a retry, which runs the chain again; a 403 shows the rights dialog.
        StandInServer.overrideStatus("ztnr\\.vodplayer\\.example/ztnr/2101\\.mpd", 500);
        PlayerLauncherUtils.prepareToLaunchVodVideo(activity(), "2101");
        mDriver.until(string(R.string.video_error_exit));
        StandInServer.reset();
        mDriver.click(string(R.string.retry));
        untilReady(null);
        // Two token requests show the retry ran the whole chain again, token included.
        assertEquals(2, count("GET api.rtve.es /api/token/2101 -> 200"));
        leavePlayer();
        // 2106 ends in the rights dialog, whose exit leads back to the front page.
        PlayerLauncherUtils.prepareToLaunchVodVideo(activity(), "2106");
        mDriver.until(string(R.string.error_video_rights));
        mDriver.click(string(R.string.exit));
        mDriver.untilActivity(PortadaActivity.class);
    }

    /*************/
    /** HELPERS **/
    /*************/

    /** The seek thumbnail at that index, as the seek provider loads it. */
    private Bitmap thumbnail(PlaybackSeekDataProvider seek, int index) {
        // A one-element array lets the anonymous callback store the bitmap for this method to
        // read.
        Bitmap[] thumbnail = {null};
        seek.getThumbnail(index, new PlaybackSeekDataProvider.ResultCallback() {
            @Override
            public void onThumbnailLoaded(Bitmap bitmap, int index) {
                thumbnail[0] = bitmap;
            }
        });
        // The thumbnail may arrive later, so this waits up to 10 s for it.
        waitFor(() -> thumbnail[0] != null);
        return thumbnail[0];
    }

    private void loginAndRestart() {
        frontPageLoggedIn();
        // The second gives the logged-in front page time to settle before a launch.
        mDriver.waitMs(1000);
    }

    private BaseActivity activity() {
        return (BaseActivity) mDriver.current();
    }

    private VodPlayer play(String videoId) {
        PlayerLauncherUtils.prepareToLaunchVodVideo(activity(), videoId);
        return untilReady(null);
    }

    /** Waits for the first READY of a load (with this glue subtitle, if given). */
    private VodPlayer untilReady(String subtitle) {
        mDriver.untilActivity(VodPlayerActivity.class);
        // Polls every 100 ms for up to 30 s; the VodPlayer and its ExoPlayer may still be null
        // while the activity builds them.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; mDriver.waitMs(100)) {
            VodPlayer vodPlayer = ((VodPlayerActivity) mDriver.current()).getVodPlayer();
            ExoPlayer player = vodPlayer != null ? player(vodPlayer) : null;
            // READY alone is not taken: isPlayerLoaded must be set too, and with a subtitle the
            // glue must show that video, so a READY of the previous video does not count.
            if (player != null && player.getPlaybackState() == Player.STATE_READY && (Boolean) field(vodPlayer, "isPlayerLoaded")
                    && (subtitle == null || subtitle.contentEquals(glue(vodPlayer).getSubtitle()))) {
                // A short settle before the caller acts on the player.
                mDriver.waitMs(500);
                return vodPlayer;
            }
        }
        // fail throws, so the return below is never reached.
        fail("No READY" + (subtitle != null ? " with " + subtitle : "") + "\n" + mDriver.dump());
        return null;
    }

    private void waitFor(BooleanSupplier condition) {
        // Fails with a dump once 10 s pass with the condition still false.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); mDriver.waitMs(100)) {
            assertTrue(mDriver.dump(), System.currentTimeMillis() < end);
        }
    }

    /** Back until the player has gone (the first Back may only hide the controls). */
    private void leavePlayer() {
        mDriver.waitMs(300);
        // At most three Backs, one second apart, then it waits for the front page.
        for (int i = 0; i < 3 && mDriver.current() instanceof VodPlayerActivity; i++) {
            mDriver.key("BACK");
            mDriver.waitMs(1000);
        }
        mDriver.untilActivity(PortadaActivity.class);
    }

    private static String placement(VodPlayer vodPlayer, String url, String targeting) {
        try {
            // instantiateAdPlacement is private, so it is looked up and opened by reflection.
            Method method = VodPlayer.class.getDeclaredMethod("instantiateAdPlacement", String.class, String.class);
            method.setAccessible(true);
            return method.invoke(vodPlayer, url, targeting).toString();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static ExoPlayer player(VodPlayer vodPlayer) {
        return (ExoPlayer) field(vodPlayer, "mPlayer");
    }

    private static VodPlayerGlue glue(VodPlayer vodPlayer) {
        return (VodPlayerGlue) field(vodPlayer, "mPlayerGlue");
    }

    private static Object field(VodPlayer vodPlayer, String name) {
        try {
            // The lookup is on VodPlayer.class rather than getClass(), so fields declared in
            // VodPlayer are found even on a subclass instance.
            Field field = VodPlayer.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(vodPlayer);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private String log() {
        return String.join("\n", mDriver.serverLog()) + "\n";
    }

    private void assertLog(String line) {
        assertTrue(log(), log().contains(line));
    }

    private int count(String line) {
        // Pattern.quote makes dots and slashes literal; limit -1 keeps trailing empty pieces, so a
        // log holding the line twice splits into three pieces and returns 2.
        return log().split(Pattern.quote(line), -1).length - 1;
    }

    private static String logs(String tag) {
        StringBuilder sb = new StringBuilder();
        // One message per line, for every entry Robolectric captured under that tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            sb.append(item.msg).append('\n');
        }
        return sb.toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
