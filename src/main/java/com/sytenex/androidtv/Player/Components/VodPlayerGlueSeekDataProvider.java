package com.sytenex.androidtv.Player.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.PlaybackSeekDataProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.sytenex.androidtv.Storage.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Seek thumbnails of a VOD video while scrubbing: one position every 10 s, each thumbnail cut by
 * {@link VodGlideThumbnailTransformation} out of a 10x10 sprite sheet (100 thumbnails, 1000 s per
 * sheet) at {@link Constants#VOD_PLAYER_THUMBNAIL_BASE_URL}.
 * The sheet URL takes, in order, the last four digits of the video id (last digit first, "0"
 * where the id is shorter), the video id and the sheet number (position / 1000 s), e.g. id
 * "6543210" at 1234 s gives ".../0/1/2/3/6543210/L1_M1.jpg".
 */
public class VodPlayerGlueSeekDataProvider extends PlaybackSeekDataProvider {

    private static final long THUMBNAILS_EACH_MS = 10000L;
    private static final long THUMBNAILS_PER_SHEET = 100L;
    private static final int ID_SHARD_LEVELS = 4;

    private final Context mContext;
    private final ExoPlayer mPlayer;
    private final String mVideoId;

    private long[] mSeekPositions;
    private final List<CustomTarget<Bitmap>> mTargets = new ArrayList<>();

    public VodPlayerGlueSeekDataProvider(Context context, ExoPlayer player, String videoId) {
        this.mContext = context;
        this.mPlayer = player;
        this.mVideoId = videoId;
    }

    /**
     * Built on first use from the player's duration; empty while the duration is unknown.
     */
    @Override
    public long[] getSeekPositions() {
        if (mSeekPositions == null || mSeekPositions.length == 0) {
            long duration = mPlayer != null ? mPlayer.getDuration() : C.TIME_UNSET;
            if (duration == C.TIME_UNSET || duration <= 0) {
                return new long[0];
            }
            int count = (int) (duration / THUMBNAILS_EACH_MS) + 1;
            mSeekPositions = new long[count];
            for (int i = 0; i < count; i++) {
                mSeekPositions[i] = i * THUMBNAILS_EACH_MS;
            }
        }
        return mSeekPositions;
    }

    @Override
    public void getThumbnail(int index, ResultCallback callback) {
        try {
            if (mSeekPositions == null || index < 0 || index >= mSeekPositions.length || mVideoId == null) {
                return;
            }
            final long position = mSeekPositions[index];
            CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    mTargets.remove(this);
                    callback.onThumbnailLoaded(resource, index);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    mTargets.remove(this);
                }
            };
            mTargets.add(target);
            Glide.with(mContext)
                    .asBitmap()
                    .load(getSheetUrl(position))
                    .transform(new VodGlideThumbnailTransformation(position))
                    .into(target);
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels the thumbnails still loading.
     */
    @Override
    public void reset() {
        try {
            for (CustomTarget<Bitmap> target : new ArrayList<>(mTargets)) {
                Glide.with(mContext).clear(target);
            }
        } catch (Exception ignored) {
        }
        mTargets.clear();
        super.reset();
    }

    private String getSheetUrl(long position) {
        Object[] args = new Object[ID_SHARD_LEVELS + 2];
        for (int i = 0; i < ID_SHARD_LEVELS; i++) {
            int digit = mVideoId.length() - 1 - i;
            args[i] = digit >= 0 ? String.valueOf(mVideoId.charAt(digit)) : "0";
        }
        args[ID_SHARD_LEVELS] = mVideoId;
        args[ID_SHARD_LEVELS + 1] = String.valueOf(position / (THUMBNAILS_EACH_MS * THUMBNAILS_PER_SHEET));
        return String.format(Constants.VOD_PLAYER_THUMBNAIL_BASE_URL, args);
    }
}
