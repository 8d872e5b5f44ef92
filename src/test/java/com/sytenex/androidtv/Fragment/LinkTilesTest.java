package com.sytenex.androidtv.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.sytenex.androidtv.Activity.CollectionActivity;
import com.sytenex.androidtv.Activity.PortadaActivity;
import com.sytenex.androidtv.Activity.ProgramaActivity;
import com.sytenex.androidtv.Activity.SubPortadaActivity;
import com.sytenex.androidtv.AppTest;

import org.junit.Test;

/**
 * J7: a link tile opens what its tipo names, on the front page (PortadaFragment) and on a sub front page
 * (SubPortadaFragment) alike.
 */
public class LinkTilesTest extends AppTest {

    static final String KEY = "com.sytenex.androidtv.key_";
    static final String PORTADAS = "https://www.rtve.es/m/configs/rtve_play/portadas/";

    @Test
    public void frontPageTilesRouteByTipo() {
        launchToFrontPage().until("Lo más visto");
        assertRoutes(1, "Lo más visto", "https://api2.rtve.es/api/collection/1098.json", "Infantil", "infantil.json",
                "Programa destacado", "Vídeo destacado", "Web", "https://www.rtve.es/play/");
    }

    @Test
    public void subFrontPageTilesRouteByTipoAndAudioOpensNothing() {
        launchToFrontPage().run("click SERIES; until Todas las series");
        assertRoutes(0, "Todas las series", "https://api2.rtve.es/api/collection/1110.json", "Documentales", "documentales.json",
                "Serie del mes", "Último capítulo", "Web de series", "https://www.rtve.es/play/series/");

        // audioPlay: the link is fetched, then nothing opens.
        Activity page = mDriver.current();
        mDriver.serverLog().clear();
        mDriver.run("card 0 5; wait 1000");
        assertTrue(String.join("\n", mDriver.serverLog()).contains("GET api.rtve.es /api/videos/2190.json -> 200"));
        assertSame(page, mDriver.current());
    }

    /** Clicks the links row's tiles in turn: collection, portadaPlay, programaPlay, videoPlay and enlaceExterno. */
    private void assertRoutes(int row, String collection, String collectionUrl, String portada, String portadaFile,
                              String programa, String video, String web, String webUrl) {
        Class<? extends Activity> page = mDriver.current().getClass();
        assertOpens(page, row, 0, collection, CollectionActivity.class,
                "collection_fragment_activity_title", collection, "collection_fragment_activity_url", collectionUrl);
        // No logo extra: the linked page shows no badge.
        assertOpens(page, row, 1, portada, SubPortadaActivity.class, "sub_portada_activity_title", portada,
                "sub_portada_activity_url_content", PORTADAS + portadaFile, "sub_portada_activity_logo", null);
        // programaPlay / videoPlay: the detail of the first item the link's URL gives.
        assertOpens(page, row, 2, programa, ProgramaActivity.class,
                "programa_activity_initial_item_id", "1090", "programa_activity_initial_item_content_type", "program");
        assertOpens(page, row, 3, video, ProgramaActivity.class,
                "programa_activity_initial_item_id", "2190", "programa_activity_initial_item_content_type", "video");

        mDriver.until(collection);
        mDriver.card(row, 4);
        mDriver.waitMs(200);
        Intent external = mDriver.externalIntents().get(mDriver.externalIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(webUrl, external.getDataString());
        assertSame(page, mDriver.current().getClass());
    }

    private void assertOpens(Class<? extends Activity> page, int row, int column, String tile, Class<? extends Activity> screen, String... extras) {
        mDriver.until(tile);
        mDriver.card(row, column);
        mDriver.untilActivity(screen);
        Intent intent = mDriver.current().getIntent();
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(tile + ": " + extras[i], extras[i + 1], intent.getStringExtra(KEY + extras[i]));
        }
        mDriver.run("back");
        mDriver.untilActivity(page);
    }
}
