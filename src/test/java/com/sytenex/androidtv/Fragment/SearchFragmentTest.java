/*
 * Drives the search screen, reached through openSearch from the front page's search orb, by typing
 * queries, clicking tags and selecting cards. Each test then checks the driver's dump, whose rows
 * read as row N "header": [cards], and the server log joined by log(). Any
 * StandInServer.overrideJson call comes before openSearch, so the override is already in place for
 * the screen's first requests.
 */
package com.sytenex.androidtv.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sytenex.androidtv.Activity.ProgramaActivity;
import com.sytenex.androidtv.Activity.SearchActivity;
import com.sytenex.androidtv.AppDriver;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * J26: the search screen opened from the front page's search orb, on the stand-in's search data.
 */
public class SearchFragmentTest extends AppTest {

    /**
     * This header is both what openSearch waits for and what tests use to find the most-searched
     * row after the results.
     */
    private static final String MOST_SEARCHED = "Lo más buscado";

    /** From the front page, the search orb opens the search screen with the tag cloud and the most searched. */
    private AppDriver openSearch() {
        // DPAD_UP moves focus up to the orb and DPAD_CENTER presses it.
        launchToFrontPage().run("key DPAD_UP; key DPAD_CENTER");
        mDriver.untilActivity(SearchActivity.class);
        mDriver.until(MOST_SEARCHED);
        return mDriver;
    }

    /**
     * Joining with newlines lets one contains check cover every request, and a failed assertion
     * prints the whole log.
     */
    private String log() {
        return String.join("\n", mDriver.serverLog());
    }

    @Test
    public void searchShowsProgramsAndVideosAndACardOpensItsDetail() {
        openSearch();
        // Before any query, row 0 is the tag cloud with its two tags.
        assertTrue(mDriver.dump(), mDriver.dump().contains("row 0: [Series | Películas]"));
        // Case and accents are ignored: "MONTANA" finds "montaña".
        mDriver.run("type MONTANA; until Vídeos (4 de 6)");
        String dump = mDriver.dump();
        // The request carries the text exactly as typed, in upper case and without the accent, so
        // the match comes from the results the server returns.
        assertTrue(log(), log().contains("GET api.rtve.es /api/buscador/results?search=MONTANA&context=tve&tipology=video&type=completo -> 200"));
        assertTrue(dump, dump.contains("row 1 \"Programas (2 de 2)\": [RUTAS DE MONTAÑA | MONTAÑA VIVA]"));
        // "4 de 6" means four of the six videos are loaded, the first page holding four.
        assertTrue(dump, dump.contains("row 2 \"Vídeos (4 de 6)\": [Montaña viva Capítulo 1 | Montaña viva Capítulo 2 | Montaña viva Capítulo 3 | Montaña viva Capítulo 4]"));
        // With results shown, the most-searched row moves down to row 3.
        assertTrue(dump, dump.contains("row 3 \"" + MOST_SEARCHED + "\": [NOTICIAS DE LA TARDE]"));

        mDriver.run("card 1 1");
        mDriver.untilActivity(ProgramaActivity.class);
        // Card 1 1 is the second programme, MONTAÑA VIVA, whose detail id is 1090.
        assertEquals("1090", mDriver.current().getIntent().getStringExtra("com.sytenex.androidtv.key_programa_activity_initial_item_id"));
    }

    @Test
    public void shortQueryShowsTheErrorAndANonMatchingOneTheNoResultsHeader() {
        openSearch();
        // Spaces don't count: "ab" plus spaces is too short, and nothing is asked.
        mDriver.type("ab   ");
        // The search bar submits after a delay of its own.
        for (int i = 0; i < 400 && ShadowToast.shownToastCount() == 0; i++) {
            mDriver.waitMs(50);
        }
        // The polling above gives up after 400 tries of 50 ms, that is 20 s; the latest toast must
        // then be the three-character error.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_search_three_characters), ShadowToast.getTextOfLatestToast());
        assertFalse(log(), log().contains("/results"));

        mDriver.run("type zzz");
        String noResults = RuntimeEnvironment.getApplication().getString(R.string.dont_find_any_result, "zzz");
        mDriver.until(noResults);
        String dump = mDriver.dump();
        // With no results, row 1 holds the no-results header with no cards, and the most-searched
        // row follows at row 2.
        assertTrue(dump, dump.contains("row 1 \"" + noResults + "\": []"));
        assertTrue(dump, dump.contains("row 2 \"" + MOST_SEARCHED + "\""));
    }

    @Test
    public void selectingTheLastCardAppendsTheNextPageAtTheEnd() {
        // "select 2 3" focuses the fourth card of the videos row, its last loaded one, and that
        // selection requests the next page.
        openSearch().run("type montaña; until Vídeos (4 de 6); select 2 3; until Vídeos (6 de 6)");
        String dump = mDriver.dump();
        // Page 2 is asked for with size 4, and ñ is sent as its UTF-8 percent-encoding.
        assertTrue(log(), log().contains("GET api.rtve.es /api/buscador/results/videos?search=monta%C3%B1a&context=tve&size=4&page=2 -> 200"));
        assertTrue(dump, dump.contains("row 2 \"Vídeos (6 de 6)\": [Montaña viva Capítulo 1 | Montaña viva Capítulo 2 | Montaña viva Capítulo 3"
                + " | Montaña viva Capítulo 4 | Montaña viva Capítulo 5 | Montaña viva Capítulo 6]"));
        assertTrue(dump, dump.contains("row 1 \"Programas (2 de 2)\""));
    }

    @Test
    public void aTagOpensItsCategoryAndTheFilmsTagItsFirstGenre() {
        openSearch().run("click Series; until LA CASA DEL PUERTO");
        assertTrue(mDriver.dump(), mDriver.dump().contains("row 1 \"Series\": [LA CASA DEL PUERTO | VECINOS]"));
        // The same tag again closes it.
        mDriver.run("click Series");
        // Clicking the open tag a second time removes its row.
        assertFalse(mDriver.dump(), mDriver.dump().contains("LA CASA DEL PUERTO"));

        mDriver.run("click Películas; until RISAS EN EL TREN");
        String dump = mDriver.dump();
        // The films tag first shows a row of genres, then a row for the first genre, Comedia.
        assertTrue(dump, dump.contains("row 1 \"Peliculas\": [Comedia | Drama]"));
        assertTrue(dump, dump.contains("row 2 \"Comedia\": [RISAS EN EL TREN]"));
    }

    @Test
    public void anAmpersandStaysInTheSearchedText() {
        openSearch().run("type sol & sombra; until SOL & SOMBRA");
        // The ampersand is sent as %26, so it stays inside the search value rather than starting a
        // new query parameter.
        assertTrue(log(), log().contains("GET api.rtve.es /api/buscador/results?search=sol%20%26%20sombra&context=tve&tipology=video&type=completo -> 200"));
    }

    @Test
    public void theLastCardOfATagRowLoadsTheNextPage() {
        // With a tag page size of 1, the first page holds a single card, which is also the row's
        // last card.
        StandInServer.overrideJson("api.rtve.es/api/buscador/tags/series.json", "{\"page\": {\"size\": 1}}");
        openSearch().run("click Series; until LA CASA DEL PUERTO; select 1 0; until VECINOS");
        String dump = mDriver.dump();
        // The next page's card is appended to row 1 itself, and no further row appears.
        assertTrue(dump, dump.contains("row 1 \"Series\": [LA CASA DEL PUERTO | VECINOS]") && !dump.contains("row 3"));
    }

    @Test
    public void theFilmsTagWithoutGenresShowsItsEmptyRow() {
        StandInServer.overrideJson("www.rtve.es/m/configs/rtve_play/estructuraAndroidTV.json", "{\"television\": {\"secciones\": {\"buscador\": {\"generospeliculas\": []}}}}");
        // With no card text to wait for, a fixed wait lets the tag's requests finish.
        openSearch().run("click Películas; wait 1000");
        // An empty genre list still shows the films row, with no cards.
        assertTrue(mDriver.dump(), mDriver.dump().contains("row 1 \"Peliculas\": []"));
    }
}
