package com.sytenex.androidtv.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.sytenex.androidtv.Activity.CollectionActivity;
import com.sytenex.androidtv.Activity.ProgramaActivity;
import com.sytenex.androidtv.Activity.SubPortadaActivity;
import com.sytenex.androidtv.AppTest;

import org.junit.Test;

/**
 * J7: on a sub front page (SubPortadaFragment), a link tile opens what its tipo names. (The front page's own
 * link routing is tested with the front page.)
 */
public class LinkTilesTest extends AppTest {

    private static final String KEY = "com.sytenex.androidtv.key_";

    @Test
    public void subFrontPageTilesRouteByTipo() {
        launchToFrontPage().run("click SERIES; until Todas las series");
        Activity page = mDriver.current();

        Intent collection = open(0, CollectionActivity.class);
        assertEquals("Todas las series", collection.getStringExtra(KEY + "collection_fragment_activity_title"));
        assertEquals("https://api2.rtve.es/api/collection/1110.json", collection.getStringExtra(KEY + "collection_fragment_activity_url"));
        // portadaPlay: another sub front page under the tile's title, without a logo.
        Intent portada = open(1, SubPortadaActivity.class);
        assertEquals("Documentales", portada.getStringExtra(KEY + "sub_portada_activity_title"));
        assertEquals("https://www.rtve.es/m/configs/rtve_play/portadas/documentales.json", portada.getStringExtra(KEY + "sub_portada_activity_url_content"));
        assertNull(portada.getStringExtra(KEY + "sub_portada_activity_logo"));
        // programaPlay / videoPlay: the detail of the first item that the tile's URL gives.
        Intent programa = open(2, ProgramaActivity.class);
        assertEquals("1060", programa.getStringExtra(KEY + "programa_activity_initial_item_id"));
        assertEquals("program", programa.getStringExtra(KEY + "programa_activity_initial_item_content_type"));
        Intent video = open(3, ProgramaActivity.class);
        assertEquals("2160", video.getStringExtra(KEY + "programa_activity_initial_item_id"));
        assertEquals("video", video.getStringExtra(KEY + "programa_activity_initial_item_content_type"));

        // enlaceExterno: the URL goes to whatever app views it.
        mDriver.card(0, 4);
        assertEquals(Intent.ACTION_VIEW, mDriver.lastStarted().getAction());
        assertEquals("https://www.rtve.es/play/series/", mDriver.lastStarted().getDataString());

        // audioPlay: the tile's URL is fetched, then nothing opens.
        int started = mDriver.started().size();
        mDriver.serverLog().clear();
        mDriver.run("card 0 5; wait 1000");
        assertTrue(String.join("\n", mDriver.serverLog()).contains("GET api.rtve.es /api/videos/2160.json -> 200"));
        assertEquals(started, mDriver.started().size());
        assertSame(page, mDriver.current());
    }

    /** Clicks the links row's tile, waits for the screen it opens, goes back; returns the screen's intent. */
    private Intent open(int column, Class<? extends Activity> screen) {
        Activity page = mDriver.current();
        mDriver.card(0, column);
        mDriver.untilActivity(screen);
        Intent intent = mDriver.current().getIntent();
        mDriver.run("back");
        assertSame(page, mDriver.current());
        return intent;
    }
}
