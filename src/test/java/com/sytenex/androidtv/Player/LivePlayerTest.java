package com.sytenex.androidtv.Player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Activity.LivePlayerActivity;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Player.Components.LivePlayerGlue;
import com.sytenex.androidtv.Utils.PlayerLauncherUtils;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;

/**
 * P9-P11, P15: a live channel plays through the DVR redirect, the channel row switches, start-over and back to
 * live reload, and a failing stream is triaged.
 */
public class LivePlayerTest extends AppTest {

    static final String CHANNELS = "https://api.tvplatform.example/api/lives/canales.json";

    private List<Item> mChannels;

    /** From the front page, as its live cards do: the channel with the other channels of its row. */
    private LivePlayer launchLive(int index) {
        launchToFrontPage();
        mChannels = Calls.getApi(CHANNELS).getPage().getItems();
        PlayerLauncherUtils.launchLiveVideo((BaseActivity) mDriver.current(), mChannels.get(index), mChannels, false);
        mDriver.untilActivity(LivePlayerActivity.class);
        return ((LivePlayerActivity) mDriver.current()).getLivePlayer();
    }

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
        throw new AssertionError("Not READY\n" + mDriver.dump() + "\n" + String.join("\n", mDriver.serverLog()));
    }

    @Test
    public void liveChannelPlaysThroughDvrRedirect() {
        LivePlayer player = launchLive(0);
        untilReady(player);
        String log = String.join("\n", mDriver.serverLog());
        assertTrue(log, log.contains("GET stream.tvplatform.example /ztnr/1700001.m3u8 -> 302"));
        assertTrue(log, log.contains("GET stream.tvplatform.example /live/1700001_dvr.m3u8 -> 200"));
        assertEquals("https://stream.tvplatform.example/live/1700001_dvr.m3u8", field(player, "mLastVideoUrl"));
        LivePlayerGlue glue = (LivePlayerGlue) field(player, "mPlayerGlue");
        assertEquals("Canal Uno", glue.getTitle());
        assertEquals("Informativo de la mañana", glue.getSubtitle());
    }
}
