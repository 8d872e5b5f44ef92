/*
 * Starts DetailLauncherUtils.goProgramaActivity from the live front page and checks which detail
 * activity it opens for an id, a content type and an optional subtype. It then reads the opened
 * page through the AppDriver dump and the server request log. The open helper first brings the app
 * back to PortadaActivity, passes it in as the calling activity and waits for the expected page.
 * mDriver and launchToFrontPage come from AppTest, so each test launches to the front page before
 * its first open.
 */
package com.sytenex.androidtv.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Activity.PortadaActivity;
import com.sytenex.androidtv.Activity.ProgramaActivity;
import com.sytenex.androidtv.Activity.ProgramaMovieActivity;
import com.sytenex.androidtv.Activity.VideoWithoutProgramaActivity;
import com.sytenex.androidtv.Activity.VodPlayerActivity;
import com.sytenex.androidtv.AppDriver;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.ApiObject.Api.SubType;
import com.sytenex.androidtv.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J21-J23: which detail page an item opens, and the movie and stand-alone video pages.
 */
public class DetailLauncherUtilsTest extends AppTest {

    /**
     * A shared subtype that carries only an id. That id is what makes the router pick
     * ProgramaMovieActivity, and routingRules shows it does so even for the videoPoster type.
     */
    private static final SubType MOVIE = new SubType();

    static {
        MOVIE.setId(130734);
    }

    /** Opens id/type from the front page and waits for the page it routes to. */
    private Activity open(String id, String type, SubType subType, Class<? extends Activity> page) {
        // After an earlier open another page may be on top, and one back returns to the front
        // page, so every launch starts from the same activity.
        if (!(mDriver.current() instanceof PortadaActivity)) {
            mDriver.run("back");
            mDriver.untilActivity(PortadaActivity.class);
        }
        DetailLauncherUtils.goProgramaActivity((BaseActivity) mDriver.current(), id, type, subType, false);
        mDriver.untilActivity(page);
        return mDriver.current();
    }

    @Test
    public void movieDetailShowsTheFilmAndPlays() {
        AppDriver driver = launchToFrontPage();
        open("2181", "video", MOVIE, ProgramaMovieActivity.class);
        driver.run("until Recomendados");
        String dump = driver.dump();
        // These are the title and people of item 2181 as the page lays them out; the last check
        // needs the two names on consecutive lines of the dump.
        assertTrue(dump, dump.contains("La última estación") && dump.contains("Marta Ruiz") && dump.contains("Pedro Gil\nLucía Sanz"));
        assertTrue(dump, dump.contains("[DetailsOverviewRow: Ver ahora]"));
        assertTrue(dump, dump.contains("\"Recomendados\": [ABRIL EN LA COSTA | CAMINOS DE AGUA]"));
        // The log lines are joined so that one contains call looks through every request; the film
        // recommendations are asked for with item /v/2181.
        assertTrue(String.join("\n", driver.serverLog()).contains("GET recomsys.rtve.es /recommendation/film?source=apps&item=/v/2181"));
        driver.run("click Ver ahora");
        driver.untilActivity(VodPlayerActivity.class);
    }

    @Test
    public void videoWithoutProgrammeHasItsOwnPage() {
        AppDriver driver = launchToFrontPage();
        open("2182", "video", null, VideoWithoutProgramaActivity.class);
        driver.run("until Recomendados");
        String dump = driver.dump();
        assertTrue(dump, dump.contains("Concierto de primavera") && dump.contains("Arte"));
        assertTrue(String.join("\n", driver.serverLog()).contains("GET recomsys.rtve.es /recommendation/documental?source=apps&item=/v/2182"));
        // A related programme opens its own page.
        driver.run("card 1 0");
        driver.untilActivity(ProgramaActivity.class);
        driver.until("Abril en la costa");
    }

    @Test
    public void routingRules() {
        launchToFrontPage();
        // A video of a programme opens the programme page with the video selected.
        Activity page = open("2001", "video", null, ProgramaActivity.class);
        // The content type the router was given travels in the intent, which is how the programme
        // page gets the video selected.
        assertEquals("video", page.getIntent().getStringExtra("com.sytenex.androidtv.key_programa_activity_initial_item_content_type"));
        // The movie subtype the caller passes opens the movie page, with the requested id.
        page = open("2181", "videoPoster", MOVIE, ProgramaMovieActivity.class);
        assertEquals("2181", page.getIntent().getStringExtra("com.sytenex.androidtv.key_programa_movie_activity_initial_item_id"));
        // The art genre without a programme opens the video page whatever type was asked.
        open("2182", "videoPoster", null, VideoWithoutProgramaActivity.class);

        mDriver.run("back");
        mDriver.untilActivity(PortadaActivity.class);
        DetailLauncherUtils.goProgramaActivity((BaseActivity) mDriver.current(), "1099", "program", null, false);
        // For 1099 as a program no page opens: after waiting 1500 ms the front page is still
        // current, and the latest toast is the app's element-info error.
        mDriver.run("wait 1500");
        assertTrue(mDriver.current() instanceof PortadaActivity);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_get_info_element), ShadowToast.getTextOfLatestToast());
    }
}
