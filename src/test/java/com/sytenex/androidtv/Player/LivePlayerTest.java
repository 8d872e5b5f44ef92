package com.sytenex.androidtv.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Activity.LivePlayerActivity;
import com.sytenex.androidtv.Activity.PortadaActivity;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Player.Components.LivePlayerGlue;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Utils.PlayerLauncherUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;


import standin.StandInServer;

/**
 * P9-P11, P15: a live channel plays through the DVR redirect, the channel row switches, start-over and back to
 * live reload, and a failing stream is triaged.
 */
public class LivePlayerTest extends AppTest {

    static final String CHANNELS = "https://api.tvplatform.example/api/lives/canales.json";

    private List<Item> mChannels;

    /** From the front page, as its live cards do: the channel with the other channels of its row. */
    private LivePlayer launchLive(int index) {
        if (mDriver == null) {
            launchToFrontPage();
        }
        if (mChannels == null) {
            mChannels = Calls.getApi(CHANNELS).getPage().getItems();
        }
        PlayerLauncherUtils.launchLiveVideo((BaseActivity) mDriver.current(), mChannels.get(index), mChannels, false);
        mDriver.untilActivity(LivePlayerActivity.class);
        return ((LivePlayerActivity) mDriver.current()).getLivePlayer();
    }

    /** P9 from the start: a live card of the front page plays its channel, with the row's live channels to switch to. */
    @Test
    public void liveCardPlaysItsChannelThroughDvrRedirect() {
        launchToFrontPage().click("Canal 24 horas");
        mDriver.untilActivity(LivePlayerActivity.class);
        LivePlayer player = ((LivePlayerActivity) mDriver.current()).getLivePlayer();
        untilReady(player);
        assertTrue(log(), log().contains("GET stream.tvplatform.example /ztnr/4003.m3u8 -> 302"));
        assertTrue(log(), log().contains("GET stream.tvplatform.example /live/4003_dvr.m3u8 -> 200"));
        assertEquals("https://stream.tvplatform.example/live/4003_dvr.m3u8", field(player, "mLastVideoUrl"));
        assertEquals("Canal 24 horas", ((LivePlayerGlue) field(player, "mPlayerGlue")).getTitle());
        assertTrue(mDriver.dump(), mDriver.dump().contains("\"Lista de reproducción\": [Cine Canal 2 | Noticias Canal 24 horas]"));
    }

    /** A subscriber skips the ads and the redirect's result: the canonical URL with uid and tvtoken, which the stream server checks. */
    @Test
    public void subscriberPlaysTheCanonicalUrlWithUidAndTvToken() {
        frontPageLoggedIn();
        LivePlayer player = launchLive(0);
        untilReady(player);
        String url = (String) field(player, "mLastVideoUrl");
        // uid: the Base64 of the user's UID.
        assertTrue(url, url.startsWith("https://stream.tvplatform.example/ztnr/1700001.m3u8?uid="
                + android.util.Base64.encodeToString("c3VzY3JpcHRvci0wMDAx".getBytes(), android.util.Base64.NO_WRAP).replace("=", "%3D")
                + "&tvtoken=device-suscriptor%7C"));
        assertTrue(log(), log().matches("(?s).*GET stream.tvplatform.example /ztnr/1700001.m3u8\\?uid=\\S+&tvtoken=\\S+ -> 302.*"));
        assertFalse(log(), log().contains("publicidad"));
    }

    /** One press of the remote's skip-forward switches to the next channel of the playlist, not the one after. */
    @Test
    public void skipForwardKeyMovesOneChannelOn() {
        launchToFrontPage().run("card 13 0");
        mDriver.untilActivity(LivePlayerActivity.class);
        LivePlayer player = ((LivePlayerActivity) mDriver.current()).getLivePlayer();
        untilReady(player);
        mDriver.key("MEDIA_SKIP_FORWARD");
        mDriver.waitMs(500);
        untilReady(player);
        assertEquals(log(), "Canal 2", ((LivePlayerGlue) field(player, "mPlayerGlue")).getTitle());
        assertFalse(log(), log().contains("/ztnr/4003"));
    }

    @Test
    public void channelRowListsTheChannelsAndSwitches() {
        LivePlayer player = launchLive(0);
        untilReady(player);
        assertEquals("[Directo Canal Uno | Directo Canal Dos | Directo Canal Tres | Directo Canal Cuatro | Directo Canal Cinco]",
                mDriver.dump().replaceAll("(?s).*row 1 \"[^\"]*\": (\\[[^\\]]*\\]).*", "$1"));
        // A "peticion" channel plays DASH (the structure has dashOn) through its own DVR redirect.
        mDriver.card(1, 3);
        mDriver.waitMs(500);
        untilReady(player);
        assertTrue(log(), log().contains("GET stream.tvplatform.example /ztnr/1700004.mpd -> 302"));
        assertTrue(log(), log().contains("GET stream.tvplatform.example /live/1700004_dvr.mpd -> 200"));
        assertEquals("Canal Cuatro", ((LivePlayerGlue) field(player, "mPlayerGlue")).getTitle());
        mDriver.key("MEDIA_PREVIOUS");
        mDriver.waitMs(500);
        untilReady(player);
        assertTrue(log(), log().contains("GET stream.tvplatform.example /ztnr/1700003.m3u8 -> 302"));
        assertEquals("Canal Tres", ((LivePlayerGlue) field(player, "mPlayerGlue")).getTitle());
    }

    /** A DRM channel (the structure has digitaLIVE) plays DASH with the licence URL of its token; no token: retry. */
    @Test
    public void drmChannelPlaysWithItsTokenElseRetry() {
        StandInServer.overrideStatus("api\\.rtve\\.es/api/token/1700005", 404);
        launchLive(4);
        mDriver.until(text(R.string.video_error_exit));
        StandInServer.reset();
        mDriver.click(text(R.string.retry));
        LivePlayer player = ((LivePlayerActivity) mDriver.current()).getLivePlayer();
        untilReady(player);
        assertTrue(log(), log().contains("GET api.rtve.es /api/token/1700005 -> 200"));
        assertTrue(log(), log().contains("GET stream.tvplatform.example /ztnr/1700005.mpd -> 302"));
        assertEquals("https://stream.tvplatform.example/ztnr/1700005.mpd", field(player, "mLastVideoUrl"));
    }

    @Test
    public void startOverAndBackToLive() {
        LivePlayer player = launchLive(0);
        untilReady(player);
        assertTrue(((ExoPlayer) field(player, "mPlayer")).getCurrentPosition() > 0);
        mDriver.run("action PictureInPictureAction; wait 500");
        untilReady(player);
        assertTrue(log(), log().contains("GET stream.tvplatform.example /startover/g1700001s1.m3u8 -> 200"));
        assertTrue(((LivePlayerGlue) field(player, "mPlayerGlue")).isSeekEnabled());
        assertTrue(((ExoPlayer) field(player, "mPlayer")).getCurrentPosition() < 10_000);
        mDriver.serverLog().clear();
        mDriver.waitMs(500);
        mDriver.run("action ThumbsUpAction; wait 500");
        untilReady(player);
        assertTrue(log(), log().contains("GET stream.tvplatform.example /ztnr/1700001.m3u8 -> 302"));
        assertEquals("https://stream.tvplatform.example/live/1700001_dvr.m3u8", field(player, "mLastVideoUrl"));
    }

    /** P15: a stream error is told apart by the stream's status and the channel's peticiones state. */
    @Test
    public void liveErrorsAreTriaged() {
        StandInServer.overrideStatus("stream\\.tvplatform\\.example/live/1700002.*", 500);
        launchLive(1);
        mDriver.until(text(R.string.not_emission_live));
        mDriver.click(text(R.string.exit));
        mDriver.untilActivity(PortadaActivity.class);

        StandInServer.overrideStatus("stream\\.tvplatform\\.example/live/1700003.*", 403);
        launchLive(2);
        mDriver.until(text(R.string.error_video_rights));
        mDriver.click(text(R.string.exit));
        mDriver.untilActivity(PortadaActivity.class);

        StandInServer.overrideStatus("stream\\.tvplatform\\.example/live/1700001.*", 500);
        LivePlayer player = launchLive(0);
        mDriver.until(text(R.string.video_error_exit));
        assertTrue(log(), log().contains("GET api.tvplatform.example /api/lives/peticiones/1700001.json -> 200"));
        StandInServer.reset();
        mDriver.click(text(R.string.retry));
        untilReady(player);
    }

    /** Calls.getLiveDVRRedirect/getLiveDVRDashRedirect: a 301/302 goes to its _dvr variant unless that is 404. */
    @Test
    public void dvrRedirectRules() {
        String base = "https://stream.tvplatform.example/";
        assertEquals(base + "live/1700001_dvr.m3u8", Calls.getLiveDVRRedirect(base + "ztnr/1700001.m3u8"));
        assertEquals(base + "live/1700001_dvr.mpd", Calls.getLiveDVRDashRedirect(base + "ztnr/1700001.mpd"));
        // No redirect: the URL as given.
        assertEquals(base + "live/1700001.m3u8", Calls.getLiveDVRRedirect(base + "live/1700001.m3u8"));
        // A channel without DVR: null (the player then uses the canonical URL); another status keeps the _dvr URL.
        StandInServer.overrideStatus("stream\\.tvplatform\\.example/live/1700002_dvr\\..*", 404);
        StandInServer.overrideStatus("stream\\.tvplatform\\.example/live/1700003_dvr\\..*", 500);
        assertEquals(null, Calls.getLiveDVRRedirect(base + "ztnr/1700002.m3u8"));
        assertEquals(null, Calls.getLiveDVRDashRedirect(base + "ztnr/1700002.mpd"));
        assertEquals(base + "live/1700003_dvr.m3u8", Calls.getLiveDVRRedirect(base + "ztnr/1700003.m3u8"));
    }

    /*************/
    /** HELPERS **/
    /*************/

    static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void untilReady(LivePlayer player) {
        for (int i = 0; i < 400; i++) {
            ExoPlayer exo = (ExoPlayer) field(player, "mPlayer");
            if (exo != null && exo.getPlaybackState() == Player.STATE_READY) {
                return;
            }
            mDriver.waitMs(50);
        }
        throw new AssertionError("Not READY\n" + mDriver.dump() + "\n" + log());
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private String log() {
        return String.join("\n", mDriver.serverLog());
    }
}
