package com.sytenex.androidtv.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.sytenex.androidtv.Activity.PortadaActivity;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Network.HttpClient;
import com.sytenex.androidtv.R;
import com.sytenex.ztnr.encrypt.BlowFishEncrypt;
import com.sytenex.ztnr.impl.ZtnrClient;
import com.sytenex.ztnr.model.Asset;
import com.sytenex.ztnr.model.Consumer;
import com.sytenex.ztnr.model.ContentType;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.TimeZone;

import standin.StandInServer;

/**
 * P12: a radio station plays through the ztnr token URL, shows now/next, pauses and exits; a refused token ends
 * in the error dialog. And the ztnr token and URL rules it rests on.
 */
public class AudioPlayerTest extends AppTest {

    /** From the start: the front page's first radio bubble (station 3001, on air "Las mañanas"). */
    private AudioPlayer launchRadio() {
        launchToFrontPage();
        String header = "\"Radio en directo\"";
        for (int i = 0; i < 200 && !mDriver.dump().contains(header); i++) {
            mDriver.waitMs(100);
        }
        mDriver.card(Integer.parseInt(mDriver.dump().replaceAll("(?s).*row (\\d+) " + header + ".*", "$1")), 0);
        mDriver.untilActivity(AudioPlayer.class);
        return (AudioPlayer) mDriver.current();
    }

    private String log() {
        return String.join("\n", mDriver.serverLog());
    }

    @Test
    public void radioPlaysWithNowNextPausesAndExits() {
        AudioPlayer audio = launchRadio();
        ExoPlayer player = null;
        for (int i = 0; i < 400 && (player == null || player.getPlaybackState() != Player.STATE_READY); i++) {
            mDriver.waitMs(50);
            player = (ExoPlayer) LivePlayerTest.field(audio, "mPlayer");
        }
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        String log = log();
        assertTrue(log, log.contains("GET ztnr.rtve.es /ztnr/time -> 200"));
        assertTrue(log, log.matches("(?s).*GET ztnr\\.rtve\\.es /ztnr/playradio/audio/[A-Za-z0-9_-]+ -> 302.*"));
        assertTrue(log, log.contains("GET ztnr.rtve.es /radio/3001.m3u8?id=3001 -> 200"));
        assertTrue(log, log.contains("GET api2.rtve.es /api/canales/29/3001/nownext.json -> 200"));
        assertTrue(log, log.contains("GET img.rtve.es /radio/3001.jpg?w="));
        assertTrue(log, log.contains("GET img.rtve.es /radio/programas/mananas.jpg?w="));
        String screen = mDriver.screenText();
        assertTrue(screen, screen.contains("Radio 1") && screen.contains("Las mañanas") && screen.contains("Marta Ruiz"));

        audio.findViewById(R.id.play).performClick();
        assertFalse(player.getPlayWhenReady());
        audio.findViewById(R.id.play).performClick();
        assertTrue(player.getPlayWhenReady());

        mDriver.click(LivePlayerTest.text(R.string.exit));
        mDriver.untilActivity(PortadaActivity.class);
    }

    /**
     * Five minutes after READY the refresh runnable runs on the main looper and shows the programme now on air; the
     * client keeps the device's rule that a network call on the main thread throws.
     */
    @Test
    public void liveInfoRefreshesAfterFiveMinutes() throws Exception {
        Field client = HttpClient.class.getDeclaredField("OK_HTTP_CLIENT");
        client.setAccessible(true);
        client.set(null, HttpClient.getRetrofitHttpClient().newBuilder().addInterceptor(chain -> {
            if (Looper.getMainLooper().isCurrentThread()) {
                throw new NetworkOnMainThreadException();
            }
            return chain.proceed(chain.request());
        }).build());
        try {
            AudioPlayer audio = launchRadio();
            for (int i = 0; i < 400 && LivePlayerTest.field(audio, "mLiveInfoRefreshHandler") == null; i++) {
                mDriver.waitMs(50);
            }
            StandInServer.overrideJson("api2\\.rtve\\.es/api/canales/29/3001/nownext\\.json",
                    "{\"emisiones\": [{\"programas\": {\"items\": [{\"nombre\": \"Informativo\", \"presentador\": \"Luis Gil\"}]}}]}");
            Handler handler = (Handler) LivePlayerTest.field(audio, "mLiveInfoRefreshHandler");
            Runnable refresh = (Runnable) LivePlayerTest.field(audio, "mLiveInfoRefreshRunnable");
            assertTrue(handler.hasCallbacks(refresh));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            mDriver.until("Luis Gil");
            assertTrue(mDriver.screenText(), mDriver.screenText().contains("Informativo"));
        } finally {
            client.set(null, null);
        }
    }

    /** A server whose key is not the app's refuses the token: the player fails and the exit dialog closes it. */
    @Test
    public void refusedTokenShowsErrorDialog() throws Exception {
        Path values = Files.createTempDirectory("ztnr-res");
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/ztnr_values.xml")), StandardCharsets.UTF_8);
        Files.write(values.resolve("ztnr_values.xml"),
                xml.replaceAll("(name=\"play_radio_key\"[^>]*>)[^<]*", "$1anotherKey").getBytes(StandardCharsets.UTF_8));
        System.setProperty("standin.res", values.toString());
        try {
            StandInServer.reset();
            launchRadio();
            mDriver.until(LivePlayerTest.text(R.string.live_error_exit));
            assertTrue(log(), log().matches("(?s).*GET ztnr\\.rtve\\.es /ztnr/playradio/audio/\\S+ -> 403.*"));
            mDriver.click(LivePlayerTest.text(R.string.exit));
            mDriver.untilActivity(PortadaActivity.class);
        } finally {
            System.clearProperty("standin.res");
            StandInServer.reset();
        }
    }

    /**
     * ZtnrClient + BlowFishEncrypt build {@code <audio consumer URL><token>}; the stand-in's check takes it (302 to the
     * station's stream) and refuses a token under another key or from another time (403).
     */
    @Test
    public void ztnrTokenUrlRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String endpoint = context.getString(R.string.ztnrEndpoint);
        Asset asset = new Asset("3001", ContentType.AUDIO, Consumer.PLAY_RADIO, endpoint);
        String url = new ZtnrClient(context, new BlowFishEncrypt(), null).getURL(asset);
        String prefix = endpoint + "playradio/audio/";
        assertTrue(url, url.startsWith(prefix) && url.substring(prefix.length()).matches("[A-Za-z0-9_-]+"));
        assertEquals("https://ztnr.rtve.es/radio/3001.m3u8?id=3001", Calls.getZotanerRedirect(context, url, "3001", true));

        String otherKey = new ZtnrClient(context, (plain, key) -> new BlowFishEncrypt().encrypt(plain, key + "x"), null).getURL(asset);
        String oldTime = new ZtnrClient(context, (plain, key) -> new BlowFishEncrypt().encrypt(plain.replaceAll("_\\d+$", "_1500000000000"), key), null).getURL(asset);
        // Refused: the redirect helper hands back the token URL itself.
        assertEquals(otherKey, Calls.getZotanerRedirect(context, otherKey, "3001", true));
        assertEquals(oldTime, Calls.getZotanerRedirect(context, oldTime, "3001", true));
        assertEquals(403, Calls.getCodeVideoResolved(oldTime));

        // The server's Madrid time makes the same token on a TV set to another zone.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            String tokyo = new ZtnrClient(context, new BlowFishEncrypt(), null).getURL(asset);
            assertEquals("https://ztnr.rtve.es/radio/3001.m3u8?id=3001", Calls.getZotanerRedirect(context, tokyo, "3001", true));
        } finally {
            TimeZone.setDefault(zone);
        }

        // The video consumer has its own name and key; a null endpoint takes the library's default.
        String video = new ZtnrClient(context, new BlowFishEncrypt(), null).getURL(new Asset("2001", ContentType.VIDEO, Consumer.PLAY_TELEVISION, null));
        assertTrue(video, video.startsWith("https://ztnr.rtve.es/ztnr/playtv/video/"));
        assertEquals("https://ztnr.rtve.es/vod/2001.m3u8", Calls.getZotanerRedirect(context, video, "2001", false));
    }
}
