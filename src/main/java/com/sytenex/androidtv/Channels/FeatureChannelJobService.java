/*
 * onStartJob initialises the preference and cache stores, then hands the work to one background
 * thread and reports the job as still running; that thread calls jobFinished without asking for a
 * retry. publishFeaturedChannel flattens the collection page into a list of items and gets or
 * creates the channel through getChannelId. It then deletes the programme ids stored in
 * preferences, inserts one preview programme per item, and stores the new ids as a comma-joined
 * string. The saved channel id and that string are the only state kept between runs. onStopJob
 * interrupts the thread and declines a retry.
 */
package com.sytenex.androidtv.Channels;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.sytenex.androidtv.Activity.FeaturedChannelPassActivity;
import com.sytenex.androidtv.Activity.SplashActivity;
import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.Constants;
import com.sytenex.androidtv.Storage.PreferencesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import st.lowlevel.storo.Storo;

/**
 * Publishes the featured collection as the app's preview channel on the TV home screen. The
 * channel is created once and its id kept; on every run the programmes published last time are
 * deleted and the collection's items published again. A programme opens
 * FeaturedChannelPassActivity with the item as JSON.
 */
public class FeatureChannelJobService extends JobService {

    /**
     * Video poster, filled with the item id and shown at 16:9.
     */
    private static final String IMAGE_VIDEO_URL = "https://img.rtve.es/v/%s";
    /**
     * Programme poster, filled with the item id and shown at 2:3.
     */
    private static final String IMAGE_PROGRAM_URL = "https://img.rtve.es/p/%s?imgProgApi=imgPoster";

    /**
     * Created on each job start; onStopJob uses it to interrupt the running work.
     */
    private ExecutorService mExecutor;

    @Override
    public boolean onStartJob(JobParameters params) {
        // The stores read below are initialised here, so the job does not depend on any other
        // component having done it first.
        PreferencesManager.init(getApplicationContext());
        Storo.init(getApplicationContext());
        mExecutor = Executors.newSingleThreadExecutor();
        // The network and content provider calls run off the thread that onStartJob is called on.
        mExecutor.execute(() -> {
            try {
                publishFeaturedChannel();
            } catch (Exception e) {
                Log.e("FEATURED_CHANNEL", "Error publishing the featured channel: " + e.getMessage());
            }
            // Reached after success and after a caught error alike; false requests no retry.
            jobFinished(params, false);
        });
        // true tells the system the work goes on after this returns, until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
        }
        // The stopped run is not rescheduled.
        return false;
    }

    /**
     * The collection's first page, read as the collection screen reads it: a page item that wraps a
     * collection gives its featured item then its items, any other item is a programme itself.
     * Without a collection the programmes published last time stay.
     */
    private void publishFeaturedChannel() {
        Api api = Calls.getApi(Constants.FEATURED_CONTENT_CHANNEL_URL);
        // A failed fetch ends the run before anything is deleted.
        if (api == null) {
            return;
        }
        List<Item> items = new ArrayList<>();
        // Example: a page holding A (featured F, items x and y) and then a plain B yields the list
        // F, x, y, B.
        for (Item pageItem : api.getPage().getItems()) {
            if (pageItem.getItemDestacado() != null || pageItem.getCollectionItems() != null) {
                if (pageItem.getItemDestacado() != null) {
                    items.add(pageItem.getItemDestacado());
                }
                if (pageItem.getCollectionItems() != null) {
                    items.addAll(pageItem.getCollectionItems());
                }
            } else {
                items.add(pageItem);
            }
        }

        ContentResolver resolver = getContentResolver();
        // Resolved before the deletions; a channel created now has no programmes of its own yet.
        long channelId = getChannelId(resolver);

        // Replace the programmes of the last run.
        String savedPrograms = PreferencesManager.getString(Constants.FEATURED_CHANNEL_PROGRAMS_SAVED, null);
        if (savedPrograms != null && !savedPrograms.isEmpty()) {
            // A malformed stored id makes Long.parseLong throw, which the catch in onStartJob
            // logs, and the rest of the run is skipped.
            for (String programId : savedPrograms.split(",")) {
                resolver.delete(TvContract.buildPreviewProgramUri(Long.parseLong(programId)), null, null);
            }
        }

        Gson gson = new Gson();
        List<String> programIds = new ArrayList<>();
        for (Item item : items) {
            // Only the exact value "video" counts as a video; any other value, null included, is
            // published as a series with the programme poster.
            boolean isVideo = "video".equals(item.getContentType());
            Intent intent = new Intent(this, FeaturedChannelPassActivity.class);
            // The whole item goes as JSON, so FeaturedChannelPassActivity receives it without
            // another request.
            intent.putExtra(FeaturedChannelPassActivity.EXTRA_ITEM, gson.toJson(item));

            ContentValues values = new ContentValues();
            values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            values.put(TvContract.PreviewPrograms.COLUMN_TYPE, isVideo ? TvContract.PreviewPrograms.TYPE_CLIP : TvContract.PreviewPrograms.TYPE_TV_SERIES);
            // Falls back to titulo when title is null.
            values.put(TvContract.PreviewPrograms.COLUMN_TITLE, item.getTitle() != null ? item.getTitle() : item.getTitulo());
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, String.format(isVideo ? IMAGE_VIDEO_URL : IMAGE_PROGRAM_URL, item.getId()));
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, isVideo ? TvContract.PreviewPrograms.ASPECT_RATIO_16_9 : TvContract.PreviewPrograms.ASPECT_RATIO_2_3);
            // Stored as an intent: scheme URI string, the form the provider column takes.
            values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
            values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, item.getId());
            Uri programUri = resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, values);
            // An item whose insert returns null is not tracked, so the next run will not delete
            // it.
            if (programUri != null) {
                programIds.add(String.valueOf(ContentUris.parseId(programUri)));
            }
        }
        // Written even when nothing was inserted; the empty string is skipped by the isEmpty check
        // next time.
        PreferencesManager.setString(Constants.FEATURED_CHANNEL_PROGRAMS_SAVED, String.join(",", programIds));
    }

    /**
     * The channel published before, while it still exists; otherwise a new preview channel, whose
     * id is kept.
     */
    private long getChannelId(ContentResolver resolver) {
        // -1 means no channel has been saved yet.
        long channelId = PreferencesManager.getLong(Constants.FEATURED_CHANNEL_ID_SAVED, -1);
        if (channelId != -1) {
            try (Cursor cursor = resolver.query(TvContract.buildChannelUri(channelId), null, null, null, null)) {
                // An empty result means the channel no longer exists, so a new one is created
                // below.
                if (cursor != null && cursor.moveToFirst()) {
                    return channelId;
                }
            }
        }

        ContentValues values = new ContentValues();
        values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, getString(R.string.app_name));
        values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, new Intent(this, SplashActivity.class).toUri(Intent.URI_INTENT_SCHEME));
        Uri channelUri = resolver.insert(TvContract.Channels.CONTENT_URI, values);
        // A null insert result makes parseId throw, which ends the run through the catch in
        // onStartJob.
        channelId = ContentUris.parseId(channelUri);
        // Saved before the browsable request, so the next run reuses the channel even if that
        // request fails.
        PreferencesManager.setLong(Constants.FEATURED_CHANNEL_ID_SAVED, channelId);
        try {
            TvContract.requestChannelBrowsable(this, channelId);
        } catch (Exception e) {
            // The user can still add the channel from the home screen.
        }
        return channelId;
    }
}
