package com.sytenex.androidtv.CustomObject;

import com.sytenex.androidtv.ApiObject.Api.Item;

/**
 * Content of the details overview row: the programme and, when the screen was opened for a video,
 * that video (otherwise null).
 */
public class ProgramaFragmentOverviewRowObj {

    private Item mProgram;
    private Item mSelectedVideo;

    public ProgramaFragmentOverviewRowObj(Item program, Item selectedVideo) {
        mProgram = program;
        mSelectedVideo = selectedVideo;
    }

    public Item getProgram() {
        return mProgram;
    }

    public Item getSelectedVideo() {
        return mSelectedVideo;
    }
}
