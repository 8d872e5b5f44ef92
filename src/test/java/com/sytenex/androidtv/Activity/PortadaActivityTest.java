package com.sytenex.androidtv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.sytenex.androidtv.ApiObject.Estructura.MenuItem;
import com.sytenex.androidtv.AppDriver;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.EstructuraManager;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.GigyaUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDisplayManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import standin.StandInServer;

/**
 * J4, J5, J7, J9, J10, J13, J31, J35: the front page from the start on the stand-in, its rows, menu and clicks.
 */
public class PortadaActivityTest extends AppTest {

    /**
     * Common prefix of the intent extra keys that the started screens receive.
     */
    private static final String KEY = "com.sytenex.androidtv.key_";
    private static final int ROWS = 15;
    /**
     * Dump text of the first episode's card: its programme title followed by the video title.
     */
    private static final String EP1 = "Abril en la costa Abril en la costa - Capítulo 1";

    /** The front page, logged out, with every row built; started screens are recorded, not run. */
    /**
     * Lets the page finish loading: closing it mid-load interrupts a request, and the JVM then caches the host as
     * unresolvable (hosts file) for a while, also for the next tests. (So every restart here waits for the page.)
     */
    @After
    public void letThePageFinish() {
        // Skipped when no driver was created or it has already finished; 1500 is passed to
        // untilServerQuiet as the quiet span to wait for.
        if (mDriver != null && !mDriver.isFinished()) {
            mDriver.untilServerQuiet(1500);
        }
    }

    private AppDriver frontPage() {
        // Launches through AppTest, turns following off so that later clicks only record their
        // intents, and waits for all ROWS rows.
        launchToFrontPage().follow(false).untilRows(ROWS);
        return mDriver;
    }

    /** Logs in as a users.json session the way a stored login is picked up: at the next launch. */
    private AppDriver frontPageAs(String user) {
        // A subscriber with history has a continue-watching row, hence one row above ROWS by
        // default.
        return frontPageAs(user, ROWS + 1);
    }

    private AppDriver frontPageAs(String user, int rows) {
        // Without a driver the app is launched first and its page awaited, so the login is stored
        // in a running app and no load is cut short by the restart.
        if (mDriver == null) {
            launchToFrontPage().untilRows(ROWS);
        }
        GigyaUtils.login("token-" + user, "device-" + user);
        // Following stays on for the restart so the launch chain runs through to the front page,
        // then is switched off before the wait for rows.
        mDriver.follow(true).restart();
        mDriver.untilActivity(PortadaActivity.class);
        mDriver.follow(false).untilRows(rows);
        return mDriver;
    }

    private BrowseSupportFragment page() {
        // The browse fragment inside the front page activity, which holds the row adapter and the
        // badge.
        return (BrowseSupportFragment) ((FragmentActivity) mDriver.current()).getSupportFragmentManager().findFragmentById(R.id.portada_fragment_container);
    }

    /** The presenters that draw each row's cards, e.g. "ColeccionSuperDirectoRowPresenter+ColeccionSuperRowPresenter". */
    private List<String> rowPresenters() {
        // For each ListRow, collects its cards' presenter class names in first-seen order without
        // repeats and joins them with "+", so a row whose cards all share one presenter gives a
        // single name.
        List<String> rows = new ArrayList<>();
        ObjectAdapter adapter = page().getAdapter();
        for (int i = 0; i < adapter.size(); i++) {
            ObjectAdapter cards = ((ListRow) adapter.get(i)).getAdapter();
            LinkedHashSet<String> names = new LinkedHashSet<>();
            for (int j = 0; j < cards.size(); j++) {
                names.add(cards.getPresenter(cards.get(j)).getClass().getSimpleName());
            }
            rows.add(String.join("+", names));
        }
        return rows;
    }

    /** Row r's line of the dump: its header and its cards' texts. */
    private String row(int r) {
        // Accepts both "row 1:" and "row 1 \"Title\":" forms; the ":" or space after the number
        // keeps row 1 from matching row 14, and an empty string means no such row.
        for (String line : mDriver.dump().split("\n")) {
            if (line.startsWith("row " + r + ":") || line.startsWith("row " + r + " ")) {
                return line;
            }
        }
        return "";
    }

    private String log() {
        return String.join("\n", mDriver.serverLog());
    }

    private Intent clickCard(int r, int c, Class<?> expected) {
        // Waits for exactly one more started screen than before the click, then checks the newest
        // screen's class.
        int started = mDriver.started().size();
        mDriver.card(r, c);
        mDriver.untilStarted(started + 1);
        Intent intent = mDriver.lastStarted();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Checks the detail screen's initial item id and content type extras.
     */
    private static void assertDetail(Intent intent, String id, String contentType) {
        assertEquals(id, intent.getStringExtra(KEY + "programa_activity_initial_item_id"));
        assertEquals(contentType, intent.getStringExtra(KEY + "programa_activity_initial_item_content_type"));
    }

    private int badgeColor() {
        // Reads the badge's fill color from its GradientDrawable.
        return ((GradientDrawable) page().getBadgeDrawable()).getColor().getDefaultColor();
    }

    @Test
    public void frontPageHasTheMenuAndEveryRowTypeInOrder() {
        frontPage();
        String log = log();
        // The request log shows the front page structure and a radio channel's now-next listing
        // were fetched.
        assertTrue(log, log.contains("GET www.rtve.es /m/configs/rtve_play/portadas/portada.json -> 200"));
        assertTrue(log, log.contains("GET api2.rtve.es /api/canales/29/3002/nownext.json -> 200"));
        // One entry per row in order: the menu row comes first, and rows 9 to 12 mix a live-tile
        // presenter with their plain one.
        assertEquals("[MenuItemPresenter, DirectosRowPresenter, DirectosRowPresenter, LinksPresenter, "
                + "ColeccionSuperDestacadoRowPresenter, RecomendacionesRowPresenter, ProgramaRowPresenter, VideosRowPresenter, "
                + "VideoPosterRowPresenter, ColeccionSuperDirectoRowPresenter+ColeccionSuperRowPresenter, "
                + "ColeccionDestacadoDirectoRowPresenter+ColeccionDestacadoRowPresenter, "
                + "ColeccionPosterDirectoRowPresenter+ColeccionPosterRowPresenter, "
                + "ColeccionApaisadoDirectoRowPresenter+ColeccionApaisadoRowPresenter, DirectosRowPresenter, "
                + "DirectoRadioBubblePresenter]", rowPresenters().toString());
        // The first live row splits its first channel off; an event more than 3 days ahead is left out.
        assertEquals("row 1 \"Directos\": [Informativo Canal 1]", row(1));
        assertTrue(row(2), row(2).startsWith("row 2: [Cine Canal 2 | Noticias Canal 24 horas | Evento Concierto"));
        // The live row at index 13 holds 4 cards.
        assertEquals(4, ((ListRow) page().getAdapter().get(13)).getAdapter().size());
        assertFalse(mDriver.dump().contains("Evento lejano"));
        // Live tiles lead a collection row; a radio channel without urlRadio gets no bubble.
        assertEquals("row 9 \"Colección\": [Canal 1 | Magacín Bajo el puente | Caminos de agua]", row(9));
        assertEquals("row 14 \"Radio en directo\": [Ahora Las mañanas Marta Ruiz 10:00 - 13:00 | Ahora Sinfonías 09:00 - 12:00]", row(14));
        assertEquals("row 7 \"Últimos vídeos\": [Abril en la costa Abril en la costa - Capítulo 1 | Bajo el puente Bajo el puente - 01/01/2026 | Caminos de agua Caminos de agua: el Ebro]", row(7));
        // Logged out: no continue-watching row, the plain badge (the event window is over).
        assertFalse(log.contains("getHistoric"));
        // This logged-out badge color is expected again for the non-subscriber and outside the
        // event window.
        assertEquals(0xFFE53935, badgeColor());
    }

    @Test
    public void cardsAndLinkTilesRouteAsCoded() {
        frontPage();
        int started = mDriver.started().size();
        // orb clicks the search orb, which starts the search screen.
        mDriver.run("orb");
        mDriver.untilStarted(started + 1);
        assertEquals(SearchActivity.class.getName(), mDriver.lastStarted().getComponent().getClassName());
        // These clicks hit a live row's tile, the live tile leading a collection row, and the
        // second radio bubble, which starts the audio player.
        clickCard(1, 0, LivePlayerActivity.class);
        clickCard(9, 0, LivePlayerActivity.class);
        clickCard(14, 1, com.sytenex.androidtv.Player.AudioPlayer.class);
        Intent collection = clickCard(3, 0, CollectionActivity.class);
        assertEquals("Lo más visto", collection.getStringExtra(KEY + "collection_fragment_activity_title"));
        assertEquals("https://api2.rtve.es/api/collection/1098.json", collection.getStringExtra(KEY + "collection_fragment_activity_url"));
        Intent sub = clickCard(3, 1, SubPortadaActivity.class);
        assertEquals("https://www.rtve.es/m/configs/rtve_play/portadas/infantil.json", sub.getStringExtra(KEY + "sub_portada_activity_url_content"));
        // This link tile starts a view intent for its web URL instead of an app screen, so its
        // action and data are checked.
        mDriver.card(3, 4);
        assertEquals(Intent.ACTION_VIEW, mDriver.lastStarted().getAction());
        assertEquals("https://www.rtve.es/play/", mDriver.lastStarted().getDataString());
        // Detail routes (DetailLauncherUtils): the programme or video page of the tile.
        assertDetail(clickCard(3, 2, ProgramaActivity.class), "1001", "program");
        assertDetail(clickCard(3, 3, ProgramaActivity.class), "2001", "video");
        assertDetail(clickCard(6, 1, ProgramaActivity.class), "1002", "program");
        assertDetail(clickCard(10, 2, ProgramaActivity.class), "1002", "program");
        // The featured video tile plays its last video.
        clickCard(4, 0, VodPlayerActivity.class);
        mDriver.untilServerLog("GET api.rtve.es /api/videos/2003.json");
    }

    @Test
    public void menuEntriesStartTheirScreens() {
        // A 4K display: the portada4k entry is offered too.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 3840, 2160, 60f));
        frontPage();
        assertEquals("row 0: [DIRECTOS | GUÍA TV | SERIES | 4K | HAZTE PLUS | A-Z | CATEGORÍAS | AYUDA | INICIAR SESIÓN | CONTROL PARENTAL]", row(0));
        // The live channels, A-Z, categories and help screens receive the menu item itself as a
        // serializable extra.
        assertEquals("DIRECTOS", ((MenuItem) clickCard(0, 0, DirectosActivity.class).getSerializableExtra(KEY + "directos_activity_menu_item")).getTitle());
        clickCard(0, 1, GuiaTVActivity.class);
        Intent series = clickCard(0, 2, SubPortadaActivity.class);
        assertEquals("SERIES", series.getStringExtra(KEY + "sub_portada_activity_title"));
        assertEquals("https://img.rtve.es/imagenes/logos/series.png", series.getStringExtra(KEY + "sub_portada_activity_logo"));
        assertEquals("https://www.rtve.es/m/configs/rtve_play/portadas/4k.json", clickCard(0, 3, SubPortadaActivity.class).getStringExtra(KEY + "sub_portada_activity_url_content"));
        assertEquals("A-Z", ((MenuItem) clickCard(0, 5, AZSelectorActivity.class).getSerializableExtra(KEY + "menu_item")).getTitle());
        // The categories entry carries its two child entries.
        assertEquals(2, ((MenuItem) clickCard(0, 6, SubMenuActivity.class).getSerializableExtra(KEY + "menu_item")).getMenuItems().size());
        assertEquals("AYUDA", ((MenuItem) clickCard(0, 7, InfoActivity.class).getSerializableExtra(KEY + "menu_item")).getTitle());
        clickCard(0, 8, LoginActivity.class);
        clickCard(0, 9, ParentalControlActivity.class);
    }

    @Test
    public void menuFiltersByCountryAndSubscription() {
        // Not in the item's countries: SERIES (ES,AD) is hidden for a device locale of EN_US.
        StandInServer.overrideStatus("includesweb.rtve.es/locale.json", 404);
        frontPage();
        assertEquals("row 0: [DIRECTOS | GUÍA TV | HAZTE PLUS | A-Z | CATEGORÍAS | AYUDA | INICIAR SESIÓN | CONTROL PARENTAL]", row(0));
        // Logged in without subscription: user entry first, logged-in entries, still the offer to subscribe.
        StandInServer.reset();
        // (No history: no continue-watching row.)
        frontPageAs("basico", ROWS);
        assertEquals("row 0: [Luis | DIRECTOS | GUÍA TV | SERIES | HAZTE PLUS | A-Z | CATEGORÍAS | MIS CONTENIDOS | AYUDA | CERRAR SESIÓN | CONTROL PARENTAL]", row(0));
        assertEquals(0xFFE53935, badgeColor());
    }

    @Test
    public void subscriberGetsTheirMenuBadgeAndPage() {
        // Subscriber session with history, so the page has ROWS + 1 rows.
        frontPageAs("suscriptor");
        assertEquals("row 0: [Ana | DIRECTOS | GUÍA TV | SERIES | PLUS | A-Z | CATEGORÍAS | MIS CONTENIDOS | AYUDA | CERRAR SESIÓN | CONTROL PARENTAL]", row(0));
        // Subscriber badge color, and the front page is fetched with subs=true.
        assertEquals(0xFF8E24AA, badgeColor());
        assertTrue(log(), log().contains("GET www.rtve.es /m/configs/rtve_play/portadas/portada.json?subs=true -> 200"));
        // Column 7 is MIS CONTENIDOS in the subscriber's menu.
        clickCard(0, 7, UserContentsActivity.class);
    }

    @Test
    public void continueWatchingPlaysDeletesAndViewsMore() {
        frontPageAs("suscriptor");
        assertTrue(log(), log().contains("getHistoric?tipology=VIDEO&page=1 -> 200"));
        // The continue-watching row sits at index 4 with two episodes and a view-more card.
        assertEquals("row 4 \"Seguir viendo\": [" + EP1 + " | Abril en la costa Abril en la costa - Capítulo 3 | " + mDriver.current().getString(R.string.presenters_view_more) + "]", row(4));
        // The view-more card at column 2 opens the full list.
        clickCard(4, 2, SeguirViendoActivity.class);
        // Clicking a history card offers actions; Play starts the VOD player, and the request for
        // video 2001 shows it got the first episode.
        mDriver.card(4, 0);
        int started = mDriver.started().size();
        mDriver.click(mDriver.current().getString(R.string.play));
        mDriver.untilStarted(started + 1);
        assertEquals(VodPlayerActivity.class.getName(), mDriver.lastStarted().getComponent().getClassName());
        mDriver.untilServerLog("GET api.rtve.es /api/videos/2001.json");
        // Deleting the second card sends deleteHistoric for 2003, refetches the history and
        // rebuilds the row with the first episode and view-more only.
        mDriver.card(4, 1);
        mDriver.click(mDriver.current().getString(R.string.delete));
        mDriver.untilServerLog("/deleteHistoric/2003/ -> 200");
        mDriver.untilServerLog("getHistoric?tipology=VIDEO&page=1 -> 200");
        mDriver.untilRows(ROWS + 1);
        assertEquals("row 4 \"Seguir viendo\": [" + EP1 + " | " + mDriver.current().getString(R.string.presenters_view_more) + "]", row(4));
    }

    @Test
    public void logoutFromTheMenuAndFromTheUserEntry() {
        frontPageAs("suscriptor");
        // The user entry asks first; "no" keeps the session.
        mDriver.card(0, 0);
        mDriver.click(mDriver.current().getString(R.string.no));
        assertTrue(GigyaUtils.isLogin());
        // Column 9 is CERRAR SESIÓN for a subscriber; logging out deletes the device and reloads
        // the plain page with ROWS rows, with no user entry and no history row.
        mDriver.card(0, 9);
        mDriver.untilServerLog("/TV/tvDeleteDevice -> 200");
        mDriver.untilServerLog("portadas/portada.json -> 200");
        mDriver.untilRows(ROWS);
        assertFalse(GigyaUtils.isLogin());
        assertFalse(row(0), row(0).contains("Ana"));
        assertTrue(row(0), row(0).contains("INICIAR SESIÓN"));
        assertFalse(mDriver.dump().contains("Seguir viendo"));

        // The deleted device's session is gone on the server: a fresh one, then "yes" on the user entry.
        StandInServer.reset();
        frontPageAs("suscriptor");
        mDriver.card(0, 0);
        mDriver.click(mDriver.current().getString(R.string.yes));
        mDriver.untilServerLog("/TV/tvDeleteDevice -> 200");
        mDriver.untilServerLog("portadas/portada.json -> 200");
        mDriver.untilRows(ROWS);
        assertFalse(GigyaUtils.isLogin());
        assertFalse(row(0), row(0).contains("Ana"));
    }

    @Test
    public void rateTheAppShowsAtTheFifthLaunchAndReturns() {
        launchToFrontPage().untilRows(ROWS);
        // A launch counter of 4 makes the restart the fifth launch, which shows the rating screen
        // and resets the counter to 1.
        PreferencesManager.setInt("rtve.tablet.android.app_execution_succesdull", 4);
        mDriver.restart();
        mDriver.untilActivity(MarkAppActivity.class);
        assertEquals(1, PreferencesManager.getInt("rtve.tablet.android.app_execution_succesdull", 0));
        // Clicks the accept view directly, which returns to the front page.
        mDriver.current().findViewById(R.id.accept).performClick();
        mDriver.untilActivity(PortadaActivity.class);
        mDriver.untilRows(ROWS);
        // Counted again from 1: the next launch (2) goes straight to the front page.
        mDriver.restart();
        mDriver.untilActivity(PortadaActivity.class);
    }

    @Test
    public void eventBadgeOnlyInsideItsWindow() throws Exception {
        frontPage();
        // Writes the event banner's private date fields as Madrid-time strings in the form
        // yyyy-MM-dd'T'HH:mm:ss, spanning now; pauseResume makes the page recompute its badge.
        Object banner = EstructuraManager.getEstructura().getBannerJJOO();
        DateTime now = DateTime.now(DateTimeZone.forID("Europe/Madrid"));
        setField(banner, "fechaInicio", now.minusDays(1).toString("yyyy-MM-dd'T'HH:mm:ss"));
        setField(banner, "fechaFin", now.plusDays(1).toString("yyyy-MM-dd'T'HH:mm:ss"));
        mDriver.pauseResume();
        assertEquals(0xFF039BE5, badgeColor());
        // Not started yet: the plain badge again.
        setField(banner, "fechaInicio", now.plusHours(2).toString("yyyy-MM-dd'T'HH:mm:ss"));
        mDriver.pauseResume();
        assertEquals(0xFFE53935, badgeColor());
    }

    /**
     * getDeclaredField looks only at the object's own class, so inherited fields are not found.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void emptyLiveAndRadioListingsLeaveTheRestOfThePage() {
        // Only an event beyond the 3-day window: the first live row has nothing to split off.
        StandInServer.overrideJson("api2.rtve.es/api/canales/tv/directos.json",
                "{\"page\": {\"items\": [{\"id\": \"4005\", \"titulo\": \"Evento lejano\", \"tipo\": \"evento\", \"inicio\": \"01-01-2099 12:00:00\"}]}}");
        // A radio channel with no emissions gets no bubble.
        StandInServer.overrideJson("api2.rtve.es/api/canales/29/3002/nownext.json", "{\"emisiones\": []}");
        // Expects ROWS - 1 rows: the radio row moves from index 14 to 13, so one earlier row is
        // gone while the first live row stays, empty.
        launchToFrontPage().follow(false).untilRows(ROWS - 1);
        assertEquals("row 1 \"Directos\": []", row(1));
        // Only the radio channel whose listing still has emissions keeps its bubble.
        assertEquals("row 13 \"Radio en directo\": [Ahora Las mañanas Marta Ruiz 10:00 - 13:00]", row(13));
    }
}
