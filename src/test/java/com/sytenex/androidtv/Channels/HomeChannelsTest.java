/*
 * Runs the front page's scheduled home-screen jobs through the driver's "job" command and reads
 * the results back from the TvContract tables with column(), checking rows, their order, their
 * intents and the comma-joined id lists kept in preferences. Each test starts from AppTest's fresh
 * server and cleared statics, so a provider table holds only what that test's runs wrote. Runs
 * that follow a restart check what survives from one launch to the next.
 */
package com.sytenex.androidtv.Channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import com.sytenex.androidtv.Activity.FeaturedChannelPassActivity;
import com.sytenex.androidtv.Activity.PortadaActivity;
import com.sytenex.androidtv.Activity.ProgramaActivity;
import com.sytenex.androidtv.Activity.SplashActivity;
import com.sytenex.androidtv.Activity.VodPlayerActivity;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.Constants;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.GigyaUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * J37: the home-screen channels the front page schedules, run as the TV runs them, published into the TV's
 * provider (the stand-in), and the landing of a featured programme.
 */
public class HomeChannelsTest extends AppTest {

    /** The collection's first page (api2.rtve.es/api/collection/1098.json, 8 a page). */
    private static final String COLLECTION_IDS = "[1060, 2160, 1061, 2161, 1062, 2162, 1063, 2163]";

    /**
     * One run must leave exactly one preview channel, named after the app, holding the
     * collection's first page in order.
     */
    @Test
    public void featuredChannelPublishesTheCollectionAndReplacesItOnTheNextRun() {
        launchToFrontPage().run("job FeatureChannelJobService");
        List<String> channels = column(TvContract.Channels.CONTENT_URI, TvContract.Channels.COLUMN_DISPLAY_NAME);
        // A one-element list prints as "[name]", so this also proves there is a single channel
        // row.
        assertEquals("[" + RuntimeEnvironment.getApplication().getString(R.string.app_name) + "]", channels.toString());
        assertEquals("[" + TvContract.Channels.TYPE_PREVIEW + "]", column(TvContract.Channels.CONTENT_URI, TvContract.Channels.COLUMN_TYPE).toString());
        assertEquals(COLLECTION_IDS, column(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID).toString());
        List<String> first = column(TvContract.PreviewPrograms.CONTENT_URI, "_id");
        // The programme row ids are stored comma-joined in the same order as the table: rows with
        // _id 4 and 5 give "4,5".
        assertEquals(String.join(",", first), PreferencesManager.getString(Constants.FEATURED_CHANNEL_PROGRAMS_SAVED, null));

        // The next launch schedules the job again: same channel, the programmes replaced by new ones.
        mDriver.restart();
        mDriver.untilActivity(PortadaActivity.class);
        mDriver.run("job FeatureChannelJobService");
        // A second run reuses the channel rather than adding another.
        assertEquals(1, column(TvContract.Channels.CONTENT_URI, "_id").size());
        assertEquals(COLLECTION_IDS, column(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID).toString());
        List<String> second = column(TvContract.PreviewPrograms.CONTENT_URI, "_id");
        // No second-run _id appears among the first ones, so the old programme rows were removed
        // and new ones inserted, not updated in place.
        assertTrue(second + " after " + first, second.stream().noneMatch(first::contains));

        // Without the collection, what was published stays.
        StandInServer.overrideStatus("api2.rtve.es/api/collection/1098.json", 404);
        mDriver.restart();
        mDriver.untilActivity(PortadaActivity.class);
        mDriver.run("job FeatureChannelJobService");
        // A 404 for the collection leaves the second run's rows exactly as they were, neither
        // cleared nor replaced.
        assertEquals(second, column(TvContract.PreviewPrograms.CONTENT_URI, "_id"));
    }

    @Test
    public void featuredProgrammeOpensItsDetailThroughThePassActivity() throws Exception {
        launchToFrontPage().run("job FeatureChannelJobService");
        // The intent stored in the first preview programme is parsed back from its URI form to
        // check its target.
        Intent intent = Intent.parseUri(column(TvContract.PreviewPrograms.CONTENT_URI, TvContract.PreviewPrograms.COLUMN_INTENT_URI).get(0), Intent.URI_INTENT_SCHEME);
        assertEquals(FeaturedChannelPassActivity.class.getName(), intent.getComponent().getClassName());

        // Opening the programme must go through the pass activity and land on the detail of 1060,
        // the collection's first id.
        mDriver.run("open preview_program 1");
        mDriver.untilActivity(ProgramaActivity.class);
        mDriver.until("La casa del acantilado");
        assertEquals("1060", mDriver.current().getIntent().getStringExtra("com.sytenex.androidtv.key_programa_activity_initial_item_id"));
    }

    @Test
    public void watchNextPublishesTheUsersHistoryAndLoggedOutRemovesIt() throws Exception {
        // A stored session is needed for the watch-next job to have a history to publish.
        frontPageLoggedIn();
        mDriver.run("job WatchNextJobService");
        Uri watchNext = TvContract.WatchNextPrograms.CONTENT_URI;
        assertEquals("[2001, 2003]", column(watchNext, TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID).toString());
        // The history's position (600 s into 2001) in ms.
        assertEquals("600000", column(watchNext, TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS).get(0));
        // The watch-next row ids are saved under their own key, following the same joining rule as
        // the featured channel.
        assertEquals(String.join(",", column(watchNext, "_id")), PreferencesManager.getString(Constants.WATCH_NEXT_CHANNEL_PROGRAMS_SAVED, null));

        // Each opens the launch with a video deep link.
        Intent intent = Intent.parseUri(column(watchNext, TvContract.WatchNextPrograms.COLUMN_INTENT_URI).get(0), Intent.URI_INTENT_SCHEME);
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://play.rtve.es/v/2001", intent.getStringExtra(SplashActivity.KEY_DEEPLINK_DATA));
        // Besides the video URL, the intent must carry deep link type 2; -1 as the default makes a
        // missing extra fail.
        assertEquals(2, intent.getIntExtra(SplashActivity.KEY_DEEPLINK_TYPE, -1));
        mDriver.run("open watch_next_program 1");
        mDriver.untilActivity(VodPlayerActivity.class);

        // With no session after the restart, the next run must leave the watch-next table empty.
        GigyaUtils.logout();
        mDriver.restart();
        mDriver.untilActivity(PortadaActivity.class);
        mDriver.run("job WatchNextJobService");
        assertEquals(0, column(watchNext, "_id").size());
    }

    @Test
    public void loggingOutReschedulesWatchNextUnderItsOwnId() {
        frontPageLoggedIn();
        // Logged in, the front page has 16 rows; after logging out it has 15.
        mDriver.untilRows(16);
        mDriver.click("CERRAR SESIÓN");
        // Both requests must appear in the server log before the row count is checked.
        mDriver.untilServerLog("/TV/tvDeleteDevice -> 200");
        mDriver.untilServerLog("portadas/portada.json -> 200");
        mDriver.untilRows(15);
        // The featured channel's job (1) stays; watch-next is job 2.
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // The pending job ids show that each service keeps its own id, so rescheduling watch-next
        // does not replace the featured channel's job.
        assertEquals(FeatureChannelJobService.class.getName(), scheduler.getPendingJob(1).getService().getClassName());
        assertEquals(WatchNextJobService.class.getName(), scheduler.getPendingJob(2).getService().getClassName());
    }

    /** One column of every row of a table of the TV's provider. */
    private static List<String> column(Uri table, String column) {
        List<String> values = new ArrayList<>();
        // A null projection returns every column, and try-with-resources closes the cursor even if
        // an assertion in the loop throws.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow fails the test on an unknown column rather than reading a
                // wrong one; getString returns numeric columns as text, such as "600000".
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }
}
