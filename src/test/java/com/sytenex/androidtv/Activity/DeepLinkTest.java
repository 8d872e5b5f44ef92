/*
 * Launches the splash screen with deep-link type and data extras, then checks which screen the app
 * starts and which extras that screen receives. deepLink builds the launch intent. route
 * relaunches that intent on the running driver, polls the driver's list of started screens until
 * the routed one appears, and checks its class. live reads the item handed to the live player
 * through a private static field. The routing test turns following off first, so each routed
 * screen is only recorded and the next route call starts from the same state.
 */
package com.sytenex.androidtv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.Player.LivePlayer;
import com.sytenex.androidtv.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * J3: the launch with deep-link extras (as the watch-next programmes send them) opens its target instead of the
 * front page, by type and, for type 4, by the URL's pattern.
 */
public class DeepLinkTest extends AppTest {

    /**
     * Extra keys under which the programme detail screen receives its initial item id, content
     * type and autoplay flag; the tests read them back from the started intent.
     */
    private static final String PROGRAMA_ID = "com.sytenex.androidtv.key_programa_activity_initial_item_id";
    private static final String PROGRAMA_TYPE = "com.sytenex.androidtv.key_programa_activity_initial_item_content_type";
    private static final String PROGRAMA_AUTOPLAY = "com.sytenex.androidtv.key_programa_activity_autoplay";

    @Test
    public void programmeDeepLinkOpensItsDetail() {
        launchToFrontPage();
        // A type 1 link is run through to the detail screen itself; waiting for the programme's
        // title shows the page loaded, and the intent shows the id 1001 from the URL path became
        // the item id extra.
        mDriver.launch(deepLink(1, "https://play.rtve.es/pr/1001"));
        mDriver.untilActivity(ProgramaActivity.class);
        mDriver.until("Abril en la costa");
        assertEquals("1001", mDriver.current().getIntent().getStringExtra(PROGRAMA_ID));
    }

    @Test
    public void eachTypeAndUrlPatternRoutesToItsScreen() throws Exception {
        // With following off, each routed screen is recorded rather than run, so the front page
        // stays current and every route call can inspect the newest started intent.
        launchToFrontPage().follow(false);

        Intent video = route(2, "https://play.rtve.es/v/2001", ProgramaActivity.class);
        // The autoplay default is false, so reading true proves the video route set the extra.
        assertEquals("2001 video true", video.getStringExtra(PROGRAMA_ID) + " " + video.getStringExtra(PROGRAMA_TYPE) + " " + video.getBooleanExtra(PROGRAMA_AUTOPLAY, false));
        // Type 3 goes to the live player; the item it was handed carries the asset id from the URL
        // and the live emission string as its title.
        route(3, "https://play.rtve.es/d/1700001", LivePlayerActivity.class);
        assertEquals("1700001 " + RuntimeEnvironment.getApplication().getString(R.string.live_emission), live());

        // Type 4: the URL decides, in the order video, programme, live, sub front page, live channels.
        video = route(4, "https://play.rtve.es/v/2001", ProgramaActivity.class);
        assertEquals("2001 video true", video.getStringExtra(PROGRAMA_ID) + " " + video.getStringExtra(PROGRAMA_TYPE) + " " + video.getBooleanExtra(PROGRAMA_AUTOPLAY, false));
        Intent program = route(4, "https://play.rtve.es/pr/1001", ProgramaActivity.class);
        // The autoplay default is true here, so reading false proves the programme route set the
        // flag to false explicitly.
        assertEquals("1001 program false", program.getStringExtra(PROGRAMA_ID) + " " + program.getStringExtra(PROGRAMA_TYPE) + " " + program.getBooleanExtra(PROGRAMA_AUTOPLAY, true));
        route(4, "https://play.rtve.es/d/1700002", LivePlayerActivity.class);
        // For the type 4 live route only the asset id prefix is checked; the full id and title
        // serve as the failure message.
        assertTrue(live(), live().startsWith("1700002 "));
        Intent sub = route(4, "https://www.rtve.es/play/videos/series/", SubPortadaActivity.class);
        assertEquals("https://www.rtve.es/play/videos/series/", sub.getStringExtra("com.sytenex.androidtv.key_sub_portada_activity_url_content"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), sub.getStringExtra("com.sytenex.androidtv.key_sub_portada_activity_title"));
        // The live channels list is started with no extras at all, so getExtras returns null.
        assertNull(route(4, "https://api.rtve.es/api/lives/tv/", DirectosActivity.class).getExtras());

        // Anything else: the front page.
        route(4, "https://play.rtve.es/x/2001", PortadaActivity.class);
        // Type 5 is not routed even with a programme URL that type 1 accepts.
        route(5, "https://play.rtve.es/pr/1001", PortadaActivity.class);
        // Known types with ids 1099 and 2199 also end on the front page, so the routing depends on
        // more than the type and the URL's shape.
        route(1, "https://play.rtve.es/pr/1099", PortadaActivity.class);
        route(2, "https://play.rtve.es/v/2199", PortadaActivity.class);
    }

    /**
     * Builds the intent to the splash screen with the URL as the data extra and the numeric type
     * extra.
     */
    private static Intent deepLink(int type, String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        intent.putExtra(SplashActivity.KEY_DEEPLINK_DATA, data);
        intent.putExtra(SplashActivity.KEY_DEEPLINK_TYPE, type);
        return intent;
    }

    /** Launches the deep link and returns the screen it starts, which must be of the given class. */
    private Intent route(int type, String data, Class<?> expected) {
        // started is set one above the current count and the loop waits until the count exceeds
        // it, so the intent examined is the second one recorded after the launch, the screen the
        // launch leads to.
        int started = mDriver.started().size() + 1;
        mDriver.launch(deepLink(type, data));
        // The loop polls every 100 ms for at most 20 s; the assertion after it turns a timeout
        // into a failure message that names the type and the data.
        long end = System.currentTimeMillis() + 20_000;
        while (mDriver.started().size() <= started && System.currentTimeMillis() < end) {
            mDriver.waitMs(100);
        }
        assertTrue(type + " " + data + ": nothing started", mDriver.started().size() > started);
        Intent intent = mDriver.lastStarted();
        assertEquals(type + " " + data, expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The live item handed to the live player: its asset id and title. */
    private static String live() throws Exception {
        // mLive is a static field of LivePlayer, so it is read by reflection with null as the
        // target object.
        Field field = LivePlayer.class.getDeclaredField("mLive");
        field.setAccessible(true);
        Item item = (Item) field.get(null);
        return item.getIdAsset() + " " + item.getTitulo();
    }
}
