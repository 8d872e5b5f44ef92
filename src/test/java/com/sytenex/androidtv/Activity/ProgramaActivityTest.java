/*
 * Drives the app end to end through AppDriver, from a front-page link into a programme page, and
 * checks the page's rows, its season and episode lists, the in-programme search and the favourite
 * and list toggles. Each test starts from openProgramme or launchToFrontPage. It steps the UI with
 * script commands such as "until", "click", "type" and "wait", then asserts on the screen dump,
 * the visible text and the joined request log. openSearch needs a programme page or one of its
 * results lists to be current, and pickDate needs the programme search screen to be current.
 */
package com.sytenex.androidtv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.VerticalGridSupportFragment;

import com.sytenex.androidtv.AppDriver;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.GigyaUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * J20, J24, J25, J27, J28: the programme page from a front-page link, its seasons, episodes, search and toggles.
 */
public class ProgramaActivityTest extends AppTest {

    /**
     * Clicks the front page's "Programa destacado" link only after it has appeared, then blocks
     * until ProgramaActivity is current, so callers start on the programme page.
     */
    private AppDriver openProgramme() {
        AppDriver driver = launchToFrontPage();
        driver.run("until Programa destacado; click Programa destacado");
        driver.untilActivity(ProgramaActivity.class);
        return driver;
    }

    /**
     * Joins every logged request with newlines so one contains or matches check can cover them
     * all; the matches patterns below start with "(?s)" so that ".*" can cross those newlines.
     */
    private String log() {
        return String.join("\n", mDriver.serverLog());
    }

    @Test
    public void programmePageShowsSeasonsRowsAndASeasonPlays() {
        AppDriver driver = openProgramme();
        // Waiting for the last row, "Recomendados", ensures the dump below holds every row, not
        // just the details row.
        driver.run("until Recomendados");
        String dump = driver.dump();
        // Season 3 has no episodes; seasons go newest first for a programme in emission.
        assertTrue(dump, dump.contains("row 0: [DetailsOverviewRow: Ver ahora | Temporada 2 | Temporada 1]"));
        assertTrue(dump, dump.contains("Abril en la costa") && dump.contains("Una familia abre un hotel"));
        assertTrue(dump, dump.contains("row 1 \"Clips\": [Entrevista al reparto 1 min | Avance: la boda 1 min]"));
        // The radio recommendation is left out.
        assertTrue(dump, dump.contains("row 2 \"Recomendados\": [BAJO EL PUENTE | CAMINOS DE AGUA]"));
        // The programme fetch asks for poster images through the imgProgApi parameter.
        assertTrue(log(), log().contains("/p/1001?imgProgApi=imgPoster"));

        // A season other than the first lists its episodes oldest first.
        driver.run("click Temporada 1");
        driver.untilActivity(ProgramaItemsActivity.class);
        driver.run("until Capítulo 3");
        // A season's videos come 20 to a page from page 1, sorted by emission date ascending,
        // which gives the oldest-first order; the comma in the sort value is URL-encoded as %2C.
        assertTrue(log(), log().contains("/api/programas/1001/temporadas/10011/videos.json?page=1&sort=multimedia_date_emission%2Casc&size=20 -> 200"));
        String text = driver.screenText();
        // Comparing indexOf values checks the order; the missing fourth episode shows that only
        // this season's videos are listed.
        assertTrue(text, text.indexOf("Capítulo 1") < text.indexOf("Capítulo 3") && !text.contains("Capítulo 4"));
        // Clicking an episode plays it, and the player screen shows that episode's title.
        driver.click("Capítulo 2");
        driver.untilActivity(VodPlayerActivity.class);
        assertTrue(driver.screenText().contains("Capítulo 2"));
    }

    @Test
    public void episodesListLoadsTheNextPageAtTheLastRow() {
        AppDriver driver = openProgramme();
        driver.run("until Recomendados");
        // Opens the first card of row 2, the recommended programme whose page shows "Magacín
        // diario".
        driver.card(2, 0);
        driver.run("until Magacín diario; click Episodios");
        driver.untilActivity(ProgramaItemsActivity.class);
        driver.run("until 20/01/2026");
        // The grid is taken as the items activity's first fragment, and the cast fails if another
        // fragment type comes first.
        VerticalGridSupportFragment grid = (VerticalGridSupportFragment) ((FragmentActivity) driver.current()).getSupportFragmentManager().getFragments().get(0);
        assertEquals(20, grid.getAdapter().size());
        // Position 19 is the last of the first 20 items; selecting it requests page 2, and after
        // the wait the adapter holds 24, so that page brought 4 more.
        grid.setSelectedPosition(19);
        driver.run("wait 2000");
        assertEquals(24, grid.getAdapter().size());
        // This programme's episodes come through the type-filtered videos endpoint rather than a
        // season endpoint, still 20 per page in ascending emission order.
        assertTrue(log(), log().contains("/api/programas/1002/videos.json?type=39816&page=2&sort=multimedia_date_emission%2Casc&size=20 -> 200"));
    }

    @Test
    public void searchInProgrammeByTextDateAndEpisode() {
        AppDriver driver = openProgramme();
        driver.run("until Temporada 1");
        // The first search opens straight from the programme page, so there is nothing to go back
        // from.
        openSearch(driver, false);
        // "zzz" finds nothing, so a no-results message appears and the app stays on the search
        // screen until it is dismissed with Aceptar.
        driver.run("until Buscar contenidos en Abril en la costa; type zzz; until ningún resultado");
        assertTrue(log(), log().contains("GET api.rtve.es /api/programas/1001/search?search=zzz&size=20&page=1 -> 200"));
        // Typing after the dialog closes runs a new text search, and its results open in
        // ProgramaItemsActivity.
        driver.run("click Aceptar; type tormenta");
        driver.untilActivity(ProgramaItemsActivity.class);
        driver.run("until Capítulo 2");
        assertFalse(driver.screenText().contains("Capítulo 1"));

        // A date alone searches from that day (April) until now.
        openSearch(driver, true);
        // The month argument is 0-based, as DatePickerDialog.updateDate expects.
        pickDate(driver, 2026, 3, 1);
        // With a date and no text, the search button starts the search; the typed searches in this
        // test start without it.
        driver.current().findViewById(R.id.programa_search_button).performClick();
        driver.untilActivity(ProgramaItemsActivity.class);
        driver.run("until Avance: la boda");
        assertTrue(driver.screenText().contains("Capítulo 4") && !driver.screenText().contains("Capítulo 3"));
        // dateFrom and dateTo are matched only as digit runs, so the check does not depend on when
        // the test runs.
        assertTrue(log(), log().matches("(?s).*/api/programas/1001/search\\?dateFrom=\\d+&dateTo=\\d+&size=20&page=1 -> 200.*"));

        // Short text is padded with '*'; with a date, only the later episodes match.
        openSearch(driver, true);
        pickDate(driver, 2026, 3, 1);
        // Two letters are sent as "ca*", as the escaped asterisk in the pattern below shows.
        driver.run("type ca");
        driver.untilActivity(ProgramaItemsActivity.class);
        driver.run("until Capítulo 6");
        assertFalse(driver.screenText().contains("Capítulo 3"));
        assertTrue(log(), log().matches("(?s).*/api/programas/1001/search\\?search=ca\\*&dateFrom=\\d+&dateTo=\\d+&size=20&page=1 -> 200.*"));

        // The episode number field shows for a series.
        openSearch(driver, true);
        // The episode number field shows for this programme, and a number alone is sent as
        // episode=5 with no text or date parameters.
        assertEquals(View.VISIBLE, driver.current().findViewById(R.id.programa_search_number_container).getVisibility());
        ((EditText) driver.current().findViewById(R.id.programa_search_number)).setText("5");
        driver.current().findViewById(R.id.programa_search_button).performClick();
        driver.untilActivity(ProgramaItemsActivity.class);
        driver.run("until Capítulo 5");
        assertTrue(log(), log().contains("/api/programas/1001/search?episode=5&size=20&page=1 -> 200"));
    }

    @Test
    public void loggedInFavouriteAndListTogglesFollowTheServer() {
        // Preferences are initialised and the subscriber logged in before the launch, so the app
        // starts already logged in.
        PreferencesManager.init(RuntimeEnvironment.getApplication());
        GigyaUtils.login("token-suscriptor", "device-suscriptor");
        AppDriver driver = launchToFrontPage();
        // The video link opens the page of its programme with the video selected.
        driver.run("until Vídeo destacado; click Vídeo destacado");
        driver.untilActivity(ProgramaActivity.class);
        driver.run("until Quitar de mi lista");
        String dump = driver.dump();
        // Logged in, the details row offers "Seguir viendo" instead of "Ver ahora", plus favourite
        // and list buttons whose labels say the programme is already in both.
        assertTrue(dump, dump.contains("[DetailsOverviewRow: Seguir viendo | Quitar de favoritos | Quitar de mi lista | Temporada 2 | Temporada 1]"));
        // A subscriber gets no recommendations.
        assertFalse(dump, dump.contains("Recomendados"));

        // Each click waits for the button label to flip, and the log then shows the matching POST.
        driver.run("click Quitar de favoritos; until Añadir a favoritos");
        assertTrue(log(), log().contains("POST secure2.rtve.es /usuarios/services/delFavorites?App=ALACARTA -> 200"));
        driver.run("click Añadir a favoritos; until Quitar de favoritos");
        assertTrue(log(), log().contains("POST secure2.rtve.es /usuarios/services/addFavorites?App=ALACARTA -> 200"));
        driver.run("click Quitar de mi lista; until Añadir a mi lista");
        driver.run("click Añadir a mi lista; until Quitar de mi lista");
        assertTrue(log(), log().contains("POST secure2.rtve.es /usuarios/services/delFromList?App=ALACARTA -> 200")
                && log().contains("POST secure2.rtve.es /usuarios/services/addToList?App=ALACARTA -> 200"));

        // A failed toggle keeps the page as it was.
        StandInServer.overrideStatus("secure2\\.rtve\\.es/usuarios/services/delFavorites", 500);
        // A fixed wait is used because no label change is expected after the failed request.
        driver.run("click Quitar de favoritos; wait 1500");
        assertTrue(log(), log().contains("delFavorites?App=ALACARTA -> 500"));
        assertTrue(driver.dump().contains("Seguir viendo | Quitar de favoritos | Quitar de mi lista"));
    }

    /** The programme page's search orb (after going back from a results list). */
    private static void openSearch(AppDriver driver, boolean back) {
        // After a search, a results list is on screen, so going back first returns to the
        // programme page that holds the search orb.
        if (back) {
            driver.run("back");
            driver.untilActivity(ProgramaActivity.class);
        }
        driver.run("orb");
        driver.untilActivity(ProgramaSearchActivity.class);
    }

    /** Picks a date (month 0-based) through the screen's date picker. */
    private static void pickDate(AppDriver driver, int year, int month, int day) {
        // Clicking the date container opens the picker; driver.dialog() returns the dialog on
        // screen, which must be a DatePickerDialog.
        driver.current().findViewById(R.id.programa_search_date_container).performClick();
        DatePickerDialog dialog = (DatePickerDialog) driver.dialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The short wait lets the chosen date reach the search screen before the caller goes on.
        driver.run("wait 200");
    }

    @Test
    public void seasonsWithoutEpisodesOrWithoutIdStillOpen() {
        // 1001 gains a season without an id (no action of its own); 1002 only a season without episodes.
        StandInServer.overrideJson("api.rtve.es/api/programas/1001.json", "{\"page\": {\"items\": [{\"id\": \"1001\", \"title\": \"Abril en la costa\", \"contentType\": \"program\", \"programTypeID\": \"132870\", \"showFragments\": true,"
                + " \"seasons\": [{\"id\": \"10011\", \"longTitle\": \"Temporada 1\", \"orden\": 1, \"numEpisodes\": 3}, {\"longTitle\": \"Especiales\", \"orden\": 4, \"numEpisodes\": 2}]}]}}");
        StandInServer.overrideJson("api.rtve.es/api/programas/1002.json", "{\"page\": {\"items\": [{\"id\": \"1002\", \"title\": \"Bajo el puente\", \"contentType\": \"program\", \"description\": \"Magacín diario\", \"programTypeID\": \"136526\", \"isComplete\": true,"
                + " \"seasons\": [{\"id\": \"10021\", \"longTitle\": \"Temporada 1\", \"orden\": 1, \"numEpisodes\": 0}]}]}}");
        // The test has no assertions; it passes if each season screen opens and untilActivity
        // reaches ProgramaItemsActivity both times.
        AppDriver driver = openProgramme();
        driver.run("until Recomendados; click Temporada 1");
        driver.untilActivity(ProgramaItemsActivity.class);
        driver.run("back");
        driver.untilActivity(ProgramaActivity.class);
        driver.run("until Recomendados");
        driver.card(2, 0);
        driver.run("until Magacín diario; click Episodios");
        driver.untilActivity(ProgramaItemsActivity.class);
    }
}
