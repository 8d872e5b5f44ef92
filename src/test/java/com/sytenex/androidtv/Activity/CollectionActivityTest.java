/*
 * Drives the app from the front page into the collection screen. The first test checks the grid's
 * paging through the driver's screen text, view dump and server request log, then checks that a
 * card opens the programme screen. The second test makes the collection request fail and expects
 * the error toast.
 */
package com.sytenex.androidtv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * J8: the collection grid of a collection tile, paged as the user moves down; a card opens its detail.
 */
public class CollectionActivityTest extends AppTest {

    /**
     * Log lines read as request followed by " -> " and status, so the page-2 request is this URL
     * plus "?page=2".
     */
    private static final String URL = "GET api2.rtve.es /api/collection/1098.json";

    @Test
    public void gridLoadsNextPageOnTheLastRowAndCardOpensDetail() {
        launchToFrontPage().run("until Lo más visto; click Lo más visto");
        mDriver.untilActivity(CollectionActivity.class);
        mDriver.until("Capítulo 11");
        assertTrue(mDriver.screenText().contains("Lo más visto"));
        String dump = mDriver.dump();
        assertTrue(dump, dump.contains("grid: [Serie La casa del acantilado | La casa del acantilado Capítulo 8 | "));
        // Chapter 12 only comes with page 2, so its absence shows that just the first page has
        // loaded.
        assertFalse(dump, dump.contains("Capítulo 12"));

        // Down to the last row: page 2 is appended; there is no page 3 to ask for.
        mDriver.run("select 1 0; until Capítulo 12; select 2 1; wait 500");
        String log = String.join("\n", mDriver.serverLog());
        assertTrue(log, log.contains(URL + " -> 200"));
        assertTrue(log, log.contains(URL + "?page=2 -> 200"));
        assertFalse(log, log.contains("page=3"));
        assertTrue(mDriver.dump().contains("| Sol de invierno Capítulo 12]"));

        mDriver.run("card 0 0");
        mDriver.untilActivity(ProgramaActivity.class);
        // The card's id and content type reach ProgramaActivity only as these Intent extras.
        assertEquals("1060", mDriver.current().getIntent().getStringExtra("com.sytenex.androidtv.key_programa_activity_initial_item_id"));
        assertEquals("program", mDriver.current().getIntent().getStringExtra("com.sytenex.androidtv.key_programa_activity_initial_item_content_type"));
    }

    @Test
    public void unreachableCollectionShowsTheErrorToast() {
        // A 500 status for the collection request makes the load fail.
        StandInServer.overrideStatus("api2.rtve.es/api/collection/1098.json", 500);
        launchToFrontPage().run("until Lo más visto; click Lo más visto");
        mDriver.untilActivity(CollectionActivity.class);
        // Gives the failed load time to post its toast before the latest toast is read.
        mDriver.waitMs(1000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_get_info_element), ShadowToast.getTextOfLatestToast());
    }
}
