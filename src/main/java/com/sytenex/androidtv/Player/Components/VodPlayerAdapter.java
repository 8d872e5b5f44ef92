package com.sytenex.androidtv.Player.Components;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlayer;
import com.sytenex.androidtv.Player.VodPlayer;

/**
 * Leanback {@link androidx.leanback.media.PlayerAdapter} over the VOD ExoPlayer: the {@link LivePlayerAdapter},
 * with play and pause reported to the VOD player's Adobe heartbeat.
 */
public final class VodPlayerAdapter extends LivePlayerAdapter {

    public VodPlayerAdapter(final Context context, ExoPlayer player, final int updatePeriodMs, VodPlayer vodPlayer) {
        super(context, player, updatePeriodMs, vodPlayer::getLastMediaHeartBeat);
    }
}
