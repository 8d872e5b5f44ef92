package com.sytenex.androidtv.CustomObject;

import com.google.android.exoplayer2.Format;

/**
 * One selectable player track (audio, subtitles or video quality) with the indexes that locate it
 * in the track selector's mapped track info, or a synthetic "disabled" entry.
 */
public class PlayerTrack {

    private Format format;
    private int groupIndex;
    private int rendererIndex;
    private int trackIndex;
    private int trackType;
    private boolean audioPurpose;
    private boolean disableOptionSubtitle;
    private boolean disableOptionAudio;

    public PlayerTrack() {
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public int getRendererIndex() {
        return rendererIndex;
    }

    public void setRendererIndex(int rendererIndex) {
        this.rendererIndex = rendererIndex;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public int getTrackType() {
        return trackType;
    }

    public void setTrackType(int trackType) {
        this.trackType = trackType;
    }

    /**
     * True for the audio-description track found in the manifest.
     */
    public boolean isAudioPurpose() {
        return audioPurpose;
    }

    public void setAudioPurpose(boolean audioPurpose) {
        this.audioPurpose = audioPurpose;
    }

    public boolean isDisableOptionSubtitle() {
        return disableOptionSubtitle;
    }

    public void setDisableOptionSubtitle(boolean disableOptionSubtitle) {
        this.disableOptionSubtitle = disableOptionSubtitle;
    }

    /**
     * Read by the adapter and the players; no code creates such an entry yet.
     */
    public boolean isDisableOptionAudio() {
        return disableOptionAudio;
    }
}
