/*
 * Checks the sub front pages reached from the menu's portada entries, from portadaPlay tiles on
 * the front page and from a /play/ deep link. For each page it checks the title or logo, the page
 * JSON that was requested and the rows built from it, taken from the dump. It also checks that the
 * page is fetched again on return from another screen, and that two rebuilds in a row still leave
 * one set of rows. fragment() reads the current SubPortadaActivity's fragment, so it is only valid
 * while that activity is current.
 */
package com.sytenex.androidtv.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.sytenex.androidtv.AppDriver;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Fragment.SubPortadaFragment;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.GigyaUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * J6: sub front pages, from the menu's portada entries, portadaPlay tiles and the /play/ deep link.
 */
public class SubPortadaActivityTest extends AppTest {

    /**
     * Prefix of the intent extras the activity receives; adding "logo" gives the extra read in the
     * first test.
     */
    private static final String KEY = "com.sytenex.androidtv.key_sub_portada_activity_";

    @Test
    public void menuPortadaEntryOpensItsPageWithLogoAndRowsAndRebuildsOnReturn() {
        launchToFrontPage().run("click SERIES");
        mDriver.untilActivity(SubPortadaActivity.class);
        mDriver.until("Temporadas completas");
        // The logo URL comes from the menu entry through the intent.
        assertEquals("https://img.rtve.es/imagenes/logos/series.png", mDriver.current().getIntent().getStringExtra(KEY + "logo"));
        // The menu title wins over the page's own; the logo is shown as the badge in its place.
        assertEquals("SERIES", fragment().getTitle());
        String log = String.join("\n", mDriver.serverLog());
        assertTrue(log, log.contains("GET www.rtve.es /m/configs/rtve_play/portadas/series.json -> 200"));
        assertTrue(log, log.contains("GET img.rtve.es /imagenes/logos/series.png -> 200"));
        String dump = mDriver.dump();
        assertTrue(dump, dump.contains("row 0 \"\": [Todas las series | Documentales | Serie del mes"));
        assertTrue(dump, dump.contains("row 1 \"Series de estreno\": [Estreno"));
        assertTrue(dump, dump.contains("row 2 \"Temporadas completas\": [Serie Tierra de lobos | Tierra de lobos Capítulo 10"));

        // Back from another screen, the page is fetched and built again.
        mDriver.serverLog().clear();
        mDriver.run("click Todas las series");
        mDriver.untilActivity(CollectionActivity.class);
        // The collection's featured item leads its tiles.
        assertTrue(mDriver.dump().contains("grid: [Serie La casa del acantilado | La casa del acantilado Capítulo 8 | Serie Guardia de noche | Guardia de noche Capítulo 9]"));
        // The wait gives the back navigation time to finish before waiting for the activity.
        mDriver.run("back; wait 500");
        mDriver.untilActivity(SubPortadaActivity.class);
        mDriver.until("Temporadas completas");
        assertTrue(String.join("\n", mDriver.serverLog()).contains("GET www.rtve.es /m/configs/rtve_play/portadas/series.json -> 200"));
    }

    @Test
    public void portadaPlayTileOpensPageUnderTheTileTitle() {
        launchToFrontPage().run("until Infantil; click Infantil");
        mDriver.untilActivity(SubPortadaActivity.class);
        mDriver.until("Para los peques");
        // No logo: the title is shown as text.
        assertTrue(mDriver.screenText().contains("Infantil"));
        String dump = mDriver.dump();
        assertTrue(dump, dump.contains("row 0 \"Dibujos animados\": [Serie Tierra de lobos"));
        assertTrue(dump, dump.contains("row 1 \"Para los peques\": [Estreno"));
    }

    @Test
    public void subscriberAsksForTheSubscribersPage() {
        PreferencesManager.init(RuntimeEnvironment.getApplication());
        // Logs in before launch so the menu offers "PLUS" and the page is requested as a
        // subscriber.
        GigyaUtils.login("token-suscriptor", "device-suscriptor");
        launchToFrontPage().run("until PLUS; click PLUS");
        mDriver.untilActivity(SubPortadaActivity.class);
        mDriver.until("Solo en Plus");
        String log = String.join("\n", mDriver.serverLog());
        // For a subscriber, the page URL carries subs=true.
        assertTrue(log, log.contains("GET www.rtve.es /m/configs/rtve_play/portadas/plus.json?subs=true -> 200"));
    }

    @Test
    public void playDeepLinkOpensThePageItNamesUnderTheAppName() {
        // The deep link reaches SplashActivity as two extras, the URL and a numeric type, here 4;
        // privacy must still be accepted before the page opens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        intent.putExtra(SplashActivity.KEY_DEEPLINK_DATA, "https://www.rtve.es/play/documentales/");
        intent.putExtra(SplashActivity.KEY_DEEPLINK_TYPE, 4);
        mDriver = new AppDriver(System.out).launch(intent);
        mDriver.run("until " + ACCEPT + "; click " + ACCEPT);
        mDriver.untilActivity(SubPortadaActivity.class);
        mDriver.until("Grandes documentales");
        // A page opened this way shows the app name as its title.
        assertTrue(mDriver.screenText().contains(RuntimeEnvironment.getApplication().getString(R.string.app_name)));
    }

    /**
     * Finds the fragment by its container id; the cast fails if another fragment type sits there.
     */
    private SubPortadaFragment fragment() {
        return (SubPortadaFragment) ((FragmentActivity) mDriver.current()).getSupportFragmentManager().findFragmentById(R.id.sub_portada_fragment_container);
    }

    @Test
    public void twoRebuildsInARowBuildTheRowsOnce() throws Exception {
        launchToFrontPage().run("click SERIES");
        mDriver.untilActivity(SubPortadaActivity.class);
        mDriver.until("Temporadas completas");
        // Two rebuilds (resumes) in a row: the first one's page is waiting for the main thread when the second starts.
        fragment().onResume();
        // The one-second pause lets the first rebuild's fetch get under way before the second
        // resume starts another.
        Thread.sleep(1000);
        fragment().onResume();
        // Waits until the server has had no requests for 1.5 seconds, so both rebuilds have
        // finished before the dump.
        mDriver.untilServerQuiet(1500);
        String dump = mDriver.dump();
        assertTrue(dump, dump.contains("row 0 \"\": [Todas las series"));
        // Rows 0 to 2 and no row 3 show that the second rebuild did not add the rows again.
        assertTrue(dump, dump.contains("row 2 \"Temporadas completas\"") && !dump.contains("row 3"));
    }

    @Test
    public void radioChannelWithoutEmissionsLeavesTheRowsAfterIt() {
        // The page now has only a radio row followed by a programmes row.
        StandInServer.overrideJson("www.rtve.es/m/configs/rtve_play/portadas/series.json", "{\"rows\": ["
                + "{\"tipo\": \"radio\", \"title\": \"Radio\", \"urlContent\": \"https://api2.rtve.es/api/canales/29/directos.json\"},"
                + "{\"tipo\": \"programas\", \"title\": \"Series de estreno\", \"urlContent\": \"https://api.rtve.es/api/portadas/series/programas.json\"}]}");
        // The radio channel's now-and-next answer has no emissions.
        StandInServer.overrideJson("api2.rtve.es/api/canales/29/3002/nownext.json", "{\"emisiones\": []}");
        launchToFrontPage().run("click SERIES");
        mDriver.untilActivity(SubPortadaActivity.class);
        mDriver.until("Series de estreno");
        // Reaching "Series de estreno" shows the row after the radio row is still built, and the
        // radio row still leads with a card starting "Ahora Las mañanas".
        assertTrue(mDriver.dump(), mDriver.dump().contains("row 0 \"Radio\": [Ahora Las mañanas"));
    }
}
