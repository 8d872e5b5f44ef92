/*
 * It follows the same job pattern as the featured channel: onStartJob initialises the stores and
 * runs publishWatchNext on one worker thread, which calls jobFinished without asking for a retry.
 * publishWatchNext fetches the first history page only while logged in. It then deletes the Watch
 * Next programmes whose ids were stored in preferences, inserts one per history item, and stores
 * the new ids comma-joined. That stored string is the only state carried between runs.
 */
package com.sytenex.androidtv.Channels;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;
import android.util.Log;

import com.sytenex.androidtv.Activity.SplashActivity;
import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Storage.Constants;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.GigyaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import st.lowlevel.storo.Storo;

/**
 * Publishes the logged-in user's continue-watching videos (the first history page) as Watch Next
 * programmes on the TV home screen, replacing the ones published last time. Logged out, it only
 * removes them. A programme opens SplashActivity with a video deep link.
 */
public class WatchNextJobService extends JobService {

    /**
     * Poster URL, filled with the video id.
     */
    private static final String IMAGE_VIDEO_URL = "https://img.rtve.es/v/%s";
    /**
     * Sent as the deep link type, alongside a video deep link URL.
     */
    private static final int DEEPLINK_TYPE_VIDEO = 2;

    private ExecutorService mExecutor;

    @Override
    public boolean onStartJob(JobParameters params) {
        PreferencesManager.init(getApplicationContext());
        Storo.init(getApplicationContext());
        mExecutor = Executors.newSingleThreadExecutor();
        // The history request and the provider writes run on the worker thread, not on the thread
        // that calls onStartJob.
        mExecutor.execute(() -> {
            try {
                publishWatchNext();
            } catch (Exception e) {
                Log.e("WATCH_NEXT", "Error publishing watch next: " + e.getMessage());
            }
            // Reached after success and after a caught error alike; false requests no retry.
            jobFinished(params, false);
        });
        // true keeps the job open until jobFinished is called from the worker.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
        // A stopped run is not rescheduled.
        return false;
    }

    /**
     * When the history can't be read while logged in, the programmes published last time stay.
     */
    private void publishWatchNext() {
        // Stays null when logged out, so the run only deletes and inserts nothing.
        Api api = null;
        if (GigyaUtils.isLogin()) {
            api = Calls.getHistoric(1);
            if (api == null) {
                // A failed fetch returns before the deletions, so the old programmes stay.
                return;
            }
        }

        ContentResolver resolver = getContentResolver();
        String savedPrograms = PreferencesManager.getString(Constants.WATCH_NEXT_CHANNEL_PROGRAMS_SAVED, null);
        if (savedPrograms != null && !savedPrograms.isEmpty()) {
            for (String programId : savedPrograms.split(",")) {
                // A malformed stored id throws here, and the catch in onStartJob ends the run.
                resolver.delete(TvContract.buildWatchNextProgramUri(Long.parseLong(programId)), null, null);
            }
        }

        List<String> programIds = new ArrayList<>();
        // Logged out, programIds stays empty and the empty string is saved below.
        if (api != null) {
            for (Item item : api.getPage().getItems()) {
                Intent intent = new Intent(this, SplashActivity.class);
                // The deep link is the video deep link URL with the item id appended.
                intent.putExtra(SplashActivity.KEY_DEEPLINK_DATA, Constants.VIDEO_DEEP_LINK_URL + item.getId());
                intent.putExtra(SplashActivity.KEY_DEEPLINK_TYPE, DEEPLINK_TYPE_VIDEO);

                ContentValues values = new ContentValues();
                values.put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
                values.put(TvContract.WatchNextPrograms.COLUMN_TYPE, TvContract.WatchNextPrograms.TYPE_CLIP);
                // Example: programme title "X" and video title "Ep 3" give title "X" and episode
                // title "Ep 3"; without a programme title, both are the video title.
                values.put(TvContract.WatchNextPrograms.COLUMN_TITLE, item.getProgramInfo() != null && item.getProgramInfo().getTitle() != null ? item.getProgramInfo().getTitle() : item.getTitle());
                values.put(TvContract.WatchNextPrograms.COLUMN_EPISODE_TITLE, item.getTitle());
                values.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI, String.format(IMAGE_VIDEO_URL, item.getId()));
                values.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, TvContract.WatchNextPrograms.ASPECT_RATIO_16_9);
                values.put(TvContract.WatchNextPrograms.COLUMN_DURATION_MILLIS, item.getDuration());
                // The history keeps the position in seconds.
                if (item.getMediaStatus() != null) {
                    // Example: a progress of 90 seconds becomes 90000 ms; the cast drops any
                    // fraction of a millisecond.
                    values.put(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, (long) (item.getMediaStatus().getProgress() * 1000));
                }
                // Every programme of a run gets the same "now" as its engagement time, up to the
                // loop's own delay.
                values.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, System.currentTimeMillis());
                values.put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
                values.put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, item.getId());
                Uri programUri = resolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, values);
                // A null insert is not tracked, so the next run will not delete that row.
                if (programUri != null) {
                    programIds.add(String.valueOf(ContentUris.parseId(programUri)));
                }
            }
        }
        // Replaces the saved ids with this run's, even when the list is empty.
        PreferencesManager.setString(Constants.WATCH_NEXT_CHANNEL_PROGRAMS_SAVED, String.join(",", programIds));
    }
}
