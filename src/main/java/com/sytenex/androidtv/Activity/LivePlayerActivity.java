package com.sytenex.androidtv.Activity;

import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ui.SubtitleView;
import com.sytenex.androidtv.Player.LivePlayer;
import com.sytenex.androidtv.R;

/**
 * Hosts the {@link LivePlayer} fragment, the subtitle view it draws cues on and the root view the
 * ads are laid over. The channel comes from LivePlayer's static setters (see PlayerLauncherUtils).
 */
public class LivePlayerActivity extends BaseActivity {

    private ViewGroup mRoot;
    private SubtitleView mSubtitleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_player_activity);

        mRoot = findViewById(R.id.live_player_root);
        mSubtitleView = findViewById(R.id.live_player_subtitles);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.live_player_fragment, new LivePlayer())
                    .commit();
        }
    }

    public LivePlayer getLivePlayer() {
        return (LivePlayer) getSupportFragmentManager().findFragmentById(R.id.live_player_fragment);
    }

    public ViewGroup getRoot() {
        return mRoot;
    }

    public SubtitleView getSubtitleView() {
        return mSubtitleView;
    }
}
