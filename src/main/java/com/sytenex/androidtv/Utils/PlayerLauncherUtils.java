package com.sytenex.androidtv.Utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sytenex.androidtv.Activity.BaseActivity;
import com.sytenex.androidtv.Activity.LivePlayerActivity;
import com.sytenex.androidtv.Activity.RegisterAdvActivity;
import com.sytenex.androidtv.Activity.VideoAlertActivity;
import com.sytenex.androidtv.Activity.VodPlayerActivity;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.Listener.ParentalControlListener;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.Player.AudioPlayer;
import com.sytenex.androidtv.Player.LivePlayer;
import com.sytenex.androidtv.Player.VodPlayer;
import com.sytenex.androidtv.R;

import java.util.List;
import java.util.concurrent.Executors;

/**
 * Starts the players. The players read no Intent extras: each launch sets the player's static
 * inputs first, then starts its activity.
 */
public class PlayerLauncherUtils {

    /*************/
    /** VOD     **/
    /*************/

    /**
     * Fetches the video, and the programme it belongs to, in the background, then runs the checks
     * and starts the VOD player (see {@link #launchVodVideo}). A null activity does nothing.
     */
    public static void prepareToLaunchVodVideo(BaseActivity activity, String videoId) {
        prepareAndLaunchVodVideo(activity, null, null, null, null, videoId);
    }

    /**
     * Same as {@link #prepareToLaunchVodVideo} for a video picked inside a programme page: the
     * programme is the one given (fetched from the video's programme reference when null), and
     * the seasons, selected season and playlist go to the player as they are (may be null).
     */
    public static void prepareOttAndLaunchVodVideo(BaseActivity activity, Item program, List<Item> seasons, Item seasonSelected, List<Item> playlist, Item video) {
        prepareAndLaunchVodVideo(activity, program, seasons, seasonSelected, playlist, video != null ? video.getId() : null);
    }

    private static void prepareAndLaunchVodVideo(BaseActivity activity, Item program, List<Item> seasons, Item seasonSelected, List<Item> playlist, String videoId) {
        if (activity == null) {
            return;
        }
        if (videoId == null || videoId.isEmpty()) {
            showError(activity);
            return;
        }
        activity.showProgressDialog(true);
        // The Calls lookups block, so they run on their own executor.
        Executors.newSingleThreadExecutor().execute(() -> {
            Item video = null;
            Item videoProgram = program;
            try {
                video = Calls.getVideo(videoId);
                if (video != null && videoProgram == null && video.getProgramIdByProgramRef() != null) {
                    videoProgram = Calls.getProgram(video.getProgramIdByProgramRef());
                }
            } catch (Exception ignored) {
            }
            final Item finalVideo = video;
            final Item finalProgram = videoProgram;
            new Handler(Looper.getMainLooper()).post(() -> {
                activity.showProgressDialog(false);
                if (finalVideo != null) {
                    launchVodVideo(activity, finalProgram, seasons, seasonSelected, playlist, finalVideo);
                } else {
                    showError(activity);
                }
            });
        });
    }

    /**
     * On the main thread, in order: a video that needs login while logged out opens the register
     * notice; a video not allowed in the country or disabled on demand opens the video alert;
     * otherwise the parental gate decides, and on success the player starts.
     */
    private static void launchVodVideo(BaseActivity activity, Item program, List<Item> seasons, Item seasonSelected, List<Item> playlist, Item video) {
        try {
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            if (video.isRequireLogged() && !GigyaUtils.isLogin()) {
                activity.startActivity(new Intent(activity, RegisterAdvActivity.class));
            } else if (!video.isAllowedInCountry() || video.isDisabledAlacarta()) {
                Intent intent = new Intent(activity, VideoAlertActivity.class);
                intent.putExtra(VideoAlertActivity.KEY_VIDEO_ALERT_ACTIVITY_VIDEOID, video.getId());
                activity.startActivity(intent);
            } else {
                ParentalControlUtils.checkParentalControl(activity, new ParentalControlListener() {
                    @Override
                    public void onParentalControlSuccess() {
                        startVodPlayer(activity, program, seasons, seasonSelected, playlist, video);
                    }

                    @Override
                    public void onParentalControlCanceled() {
                    }
                }, video);
            }
        } catch (Exception e) {
            showError(activity);
        }
    }

    private static void startVodPlayer(BaseActivity activity, Item program, List<Item> seasons, Item seasonSelected, List<Item> playlist, Item video) {
        try {
            VodPlayer.setVideo(video);
            VodPlayer.setProgram(program);
            VodPlayer.setSeasons(seasons);
            VodPlayer.setSeasonSelected(seasonSelected);
            VodPlayer.setPlaylist(playlist);
            activity.startActivity(new Intent(activity, VodPlayerActivity.class));
        } catch (Exception e) {
            showError(activity);
        }
    }

    /*************/
    /** LIVE    **/
    /*************/

    /**
     * Starts the live player on the channel, with the other channels of its row (or null) to
     * switch between, from the live edge or from the programme start.
     */
    public static void launchLiveVideo(BaseActivity activity, Item live, List<Item> playlist, boolean viewFromInit) {
        if (activity == null) {
            return;
        }
        try {
            LivePlayer.setLive(live);
            LivePlayer.setPlaylist(playlist);
            LivePlayer.setViewFromInit(viewFromInit);
            activity.startActivity(new Intent(activity, LivePlayerActivity.class));
        } catch (Exception e) {
            showError(activity);
        }
    }

    /**
     * Starts the radio player on the station; it plays only items flagged live.
     */
    public static void launchLiveAudio(BaseActivity activity, Item audio) {
        if (activity == null) {
            return;
        }
        try {
            AudioPlayer.setAudio(audio);
            activity.startActivity(new Intent(activity, AudioPlayer.class));
        } catch (Exception e) {
            showError(activity);
        }
    }

    private static void showError(BaseActivity activity) {
        try {
            Toast.makeText(activity, R.string.error_get_info_element, Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }
}
