package com.sytenex.androidtv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.AppDriver;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.Player.LivePlayer;
import com.sytenex.androidtv.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/**
 * J2, J11, J12, J17, J18, J19: the information banner of the launch and the screens the front page's menu row opens.
 */
public class MenuDestinationsTest extends AppTest {

    /**
     * A regular expression for the structure file's URL, with the dots escaped because overrides
     * are matched by pattern.
     */
    private static final String STRUCTURE = "www\\.rtve\\.es/m/configs/rtve_play/estructuraAndroidTV\\.json";

    private String log() {
        return String.join("\n", mDriver.serverLog());
    }

    /** On the front page, clicks the menu row's entry with this title. */
    private void menu(String title) {
        mDriver.untilActivity(PortadaActivity.class);
        String dump = mDriver.dump();
        // The dump may lack row 0 right after the activity appears, so it is re-read every 100 ms,
        // up to 100 times.
        for (int i = 0; i < 100 && !dump.contains("row 0: ["); i++) {
            mDriver.waitMs(100);
            dump = mDriver.dump();
        }
        // Takes the text between "row 0: [" and the next "]\n" and splits it on " | "; for example
        // "row 0: [DIRECTOS | GUÍA TV]" gives [DIRECTOS, GUÍA TV], and the title's index is the
        // column clicked.
        int start = dump.indexOf("row 0: [") + "row 0: [".length();
        List<String> entries = Arrays.asList(dump.substring(start, dump.indexOf("]\n", start)).split(" \\| "));
        assertTrue(dump, entries.contains(title));
        mDriver.card(0, entries.indexOf(title));
    }

    /**
     * Reads a static field of LivePlayer by name, with null as the target object.
     */
    private static Object liveStatic(String name) throws Exception {
        Field f = LivePlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void activeBannerShowsItsNoticeAndItsButtonOpensTheFrontPageOnlyWithAccess() {
        // The banner is active and grants no access; a fresh driver is launched so the start reads
        // this structure, and the inherited ACCEPT prompt is cleared before the banner appears.
        StandInServer.overrideJson(STRUCTURE, "{\"bannerInformacion\": {\"active\": true, \"enableAccess\": false}}");
        mDriver = new AppDriver(System.out).launch();
        mDriver.run("until " + ACCEPT + "; click " + ACCEPT);
        mDriver.untilActivity(BannerInformacionActivity.class);
        String screen = mDriver.screenText();
        assertTrue(screen, screen.contains("Aviso\nEl servicio está en mantenimiento.\nContinuar"));
        // Without access, Continuar leaves the banner on screen, as seen after half a second.
        mDriver.run("click Continuar; wait 500");
        assertTrue(mDriver.dump(), mDriver.current() instanceof BannerInformacionActivity);

        // With enableAccess true, the restarted launch still stops at the banner, but Continuar
        // now leads to the front page.
        StandInServer.overrideJson(STRUCTURE, "{\"bannerInformacion\": {\"enableAccess\": true}}");
        mDriver.restart();
        mDriver.untilActivity(BannerInformacionActivity.class);
        mDriver.run("click Continuar");
        mDriver.untilActivity(PortadaActivity.class);
    }

    @Test
    public void directosListsLiveAndUpcomingChannelsAndALiveCardStartsTheLivePlayer() throws Exception {
        launchToFrontPage();
        menu("DIRECTOS");
        mDriver.untilActivity(DirectosActivity.class);
        mDriver.until("Evento lejano");
        String dump = mDriver.dump();
        // The live channels and the near event share the first row; the far-off event gets a
        // second row of its own.
        assertTrue(dump, dump.contains("row 0: [Informativo Canal 1 | Cine Canal 2 | Noticias Canal 24 horas | Evento Concierto de Año Nuevo"));
        assertTrue(dump, dump.contains("row 1: [Evento Evento lejano"));
        assertTrue(log(), log().contains("GET api2.rtve.es /api/canales/tv/directos.json -> 200"));

        // An upcoming event does nothing; a live channel plays, with the live channels only to switch to.
        mDriver.run("card 0 3; wait 300");
        assertTrue(mDriver.current() instanceof DirectosActivity);
        mDriver.run("card 0 1");
        mDriver.untilActivity(LivePlayerActivity.class);
        // Column 1 is the second channel; the player holds it as the live item with a playlist of
        // 3, the channels without the event.
        assertEquals("4002", ((Item) liveStatic("mLive")).getId());
        assertEquals(3, ((List<?>) liveStatic("mPlaylist")).size());
    }

    @Test
    public void withoutMenuItemTheLivesDeepLinkListsTheStructuresDirectosUrl() {
        // The structure's directos section names its own URL with a query, so the request log can
        // tell this URL apart from the default listing.
        StandInServer.overrideJson(STRUCTURE, "{\"television\": {\"secciones\": {\"directos\": "
                + "{\"urlContent\": \"https://api2.rtve.es/api/canales/tv/directos.json?lista=estructura\"}}}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        intent.putExtra(SplashActivity.KEY_DEEPLINK_DATA, "https://api.rtve.es/api/lives/");
        // A type 4 link with the lives URL opens the live channels list, and with no menu item
        // that screen falls back to the structure's URL.
        intent.putExtra(SplashActivity.KEY_DEEPLINK_TYPE, 4);
        mDriver = new AppDriver(System.out).launch(intent);
        mDriver.run("until " + ACCEPT + "; click " + ACCEPT);
        mDriver.untilActivity(DirectosActivity.class);
        mDriver.until("Canal 24 horas");
        assertTrue(log(), log().contains("GET api2.rtve.es /api/canales/tv/directos.json?lista=estructura -> 200"));
    }

    @Test
    public void guideShowsEachScheduledChannelsProgrammesWithTheirTimes() {
        launchToFrontPage();
        menu("GUÍA TV");
        mDriver.untilActivity(GuiaTVActivity.class);
        mDriver.until("Documental");
        String dump = mDriver.dump();
        // Each row is one channel, headed by its name, with cards reading "start - end title".
        assertTrue(dump, dump.contains("row 0 \"Canal 1\": [15:00 - 15:45 Telediario | 15:45 - 17:30 Tarde de cine]\n"
                + "row 1 \"Canal 2\": [15:30 - 16:30 Documental]\n"));
        // A channel without a schedule gets no row.
        assertFalse(dump, dump.contains("Canal 24 horas"));
    }

    @Test
    public void submenuListsItsChildrenAndOneOpensAsTheMenuRoutesIt() {
        launchToFrontPage();
        menu("CATEGORÍAS");
        mDriver.untilActivity(SubMenuActivity.class);
        String dump = mDriver.dump();
        // The submenu lists its two children; clicking the second, INFANTIL, starts a sub front
        // page carrying that child's content URL.
        assertTrue(dump, dump.contains("row 0: [DOCUMENTALES | INFANTIL]"));
        assertTrue(dump, mDriver.screenText().contains("CATEGORÍAS"));
        mDriver.run("card 0 1");
        mDriver.untilActivity(SubPortadaActivity.class);
        assertEquals("https://www.rtve.es/m/configs/rtve_play/portadas/infantil.json",
                mDriver.current().getIntent().getStringExtra("com.sytenex.androidtv.key_sub_portada_activity_url_content"));
    }

    @Test
    public void azListsProgrammesPageByPageAndOneOpensItsDetail() {
        launchToFrontPage();
        menu("A-Z");
        mDriver.untilActivity(AZSelectorActivity.class);
        mDriver.until("Nuevos episodios");
        assertTrue(log(), log().contains("GET api.rtve.es /api/az/programas.json?page=1 -> 200"));
        // The first page fills rows so that row 3 ends with two items; the "\nscreen" that follows
        // shows row 3 is the last row.
        assertTrue(mDriver.dump(), mDriver.dump().contains("row 3: [(Item) | (Item)]\nscreen"));

        // Reaching the last row asks for the next page, which fills that row up; the last page ends the list.
        mDriver.run("select 3 1; wait 500; select 4 0; wait 500");
        String dump = mDriver.dump();
        assertTrue(log(), log().contains("GET api.rtve.es /api/az/programas.json?page=2 -> 200"));
        assertFalse(log(), log().contains("page=3"));
        assertTrue(dump, dump.contains("row 3: [(Item) | (Item) | (Item) | (Item) | (Item) | (Item)]\nrow 4: [(Item)]\nscreen"));

        // The first card of the first row opens the detail screen of programme 1001.
        mDriver.run("card 0 0");
        mDriver.untilActivity(ProgramaActivity.class);
        assertEquals("1001", mDriver.current().getIntent().getStringExtra("com.sytenex.androidtv.key_programa_activity_initial_item_id"));
    }

    @Test
    public void infoShowsTheTitleAndTheTextWithoutTagsOrTheErrorWithoutIt() {
        launchToFrontPage();
        menu("AYUDA");
        mDriver.untilActivity(InfoActivity.class);
        mDriver.until("El control parental limita con un PIN los contenidos por edad.");
        String screen = mDriver.screenText();
        assertTrue(screen, screen.contains("AYUDA\nPara ver los contenidos"));
        // The help text is shown without its HTML paragraph tags.
        assertFalse(screen, screen.contains("<p>"));

        // A 404 for the help document makes the reopened screen show the error string instead of
        // the text.
        StandInServer.overrideStatus("www\\.rtve\\.es/m/configs/rtve_play/info/ayuda\\.json", 404);
        mDriver.key("BACK");
        menu("AYUDA");
        mDriver.untilActivity(InfoActivity.class);
        mDriver.until(RuntimeEnvironment.getApplication().getString(R.string.error_get_info_element));
    }
}
