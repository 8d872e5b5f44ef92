package com.sytenex.androidtv.Activity;

import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.Network.Calls;

/**
 * Detail page of a video that belongs to no program (or is in the art genre): the same page as
 * ProgramaMovieActivity, started with its own extras and recommended through the documentary
 * recommender, which is keyed by video as well.
 */
public class VideoWithoutProgramaActivity extends ProgramaMovieActivity {

    @Override
    protected String getInitialItemIdExtraKey() {
        return "com.sytenex.androidtv.key_video_without_programa_activity_initial_item_id";
    }

    @Override
    protected String getAutoplayExtraKey() {
        return "com.sytenex.androidtv.key_video_without_programa_activity_autoplay";
    }

    @Override
    protected Api getRelateds(String videoId) {
        return Calls.getDocumentalRelateds(this, videoId);
    }
}
