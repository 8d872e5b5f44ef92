package com.sytenex.androidtv.Activity;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ui.SubtitleView;
import com.sytenex.androidtv.Player.VodPlayer;
import com.sytenex.androidtv.R;

/**
 * Hosts the {@link VodPlayer} fragment, the subtitle view it draws cues on and the root view the
 * ads are laid over. The video comes from VodPlayer's static setters (see PlayerLauncherUtils).
 * Back saves the progress and closes the player.
 */
public class VodPlayerActivity extends BaseActivity {

    private ViewGroup mRoot;
    private SubtitleView mSubtitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_player_activity);

        mRoot = findViewById(R.id.vod_player_root);
        mSubtitleView = findViewById(R.id.vod_player_subtitles);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.vod_player_fragment, new VodPlayer())
                    .commit();
        }
    }

    public VodPlayer getVodPlayer() {
        return (VodPlayer) getSupportFragmentManager().findFragmentById(R.id.vod_player_fragment);
    }

    public ViewGroup getRoot() {
        return mRoot;
    }

    public SubtitleView getSubtitleView() {
        return mSubtitleView;
    }

    /**
     * Saves the position through setHistoric(true), which finishes the activity whether or not
     * it saves.
     */
    @Override
    public void onBackPressed() {
        VodPlayer vodPlayer = getVodPlayer();
        if (vodPlayer != null) {
            vodPlayer.setHistoric(true);
        } else {
            super.onBackPressed();
        }
    }
}
