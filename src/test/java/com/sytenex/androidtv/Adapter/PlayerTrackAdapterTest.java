/*
 * Checks how PlayerTrackAdapter turns PlayerTrack lists into the rows of the track dialog, under
 * Robolectric with the app's TV qualifiers. Each test builds tracks with the track helper and
 * passes them to rows, which binds every adapter position into a fresh view holder. rows then
 * reads each title, adding " ✓" where the check view is visible, and the test compares that list
 * with the expected one.
 */
package com.sytenex.androidtv.Adapter;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;
import com.sytenex.androidtv.AppTest;
import com.sytenex.androidtv.CustomObject.PlayerTrack;
import com.sytenex.androidtv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * P6: how the track dialog's lists are built: closed captions and format-less tracks dropped, "disabled" first in
 * the subtitles, names from the track name provider with the app's replacements, cut at the first comma except for
 * the audio-description track, and the check on the current track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppTest.TV)
public class PlayerTrackAdapterTest {

    @Test
    public void subtitlesDropClosedCaptionsAndStartWithDisabled() {
        // A CEA-608 track, a track without a format and a WebVTT track, both formats in Spanish,
        // so only the format-less one lacks a language.
        PlayerTrack cea608 = track(C.TRACK_TYPE_TEXT, new Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_CEA608).setLanguage("es").build(), false);
        PlayerTrack noFormat = track(C.TRACK_TYPE_TEXT, null, false);
        PlayerTrack vtt = track(C.TRACK_TYPE_TEXT, new Format.Builder().setSampleMimeType(MimeTypes.TEXT_VTT).setLanguage("es").build(), false);

        // Three text tracks give two rows: the CEA-608 and format-less tracks drop out, and the
        // disabled row leads with the check because no subtitles are current.
        assertEquals(Arrays.asList("Desactivados ✓", "Spanish"), rows(Arrays.asList(cea608, noFormat, vtt), null, null));
        // Passing vtt as the current subtitles moves the check from the disabled row to the
        // Spanish row.
        assertEquals(Arrays.asList("Desactivados", "Spanish ✓"), rows(Arrays.asList(cea608, vtt), null, vtt));
    }

    @Test
    public void audioNamesAreReplacedAndCutExceptTheAudioDescription() {
        PlayerTrack castilian = track(C.TRACK_TYPE_AUDIO, audio(null, "Español"), false);
        PlayerTrack original = track(C.TRACK_TYPE_AUDIO, audio(null, "Qaa"), false);
        PlayerTrack english = track(C.TRACK_TYPE_AUDIO, audio("en", null), false);
        PlayerTrack description = track(C.TRACK_TYPE_AUDIO, audio("es", null), true);

        // Labels "Español" and "Qaa" are shown as their replacements, English gets the check as
        // the current audio, and only the audio-description track keeps the text after the first
        // comma.
        assertEquals(Arrays.asList("Castellano", "Versión original", "English ✓", "Spanish, Stereo"),
                rows(Arrays.asList(castilian, original, english, description), english, null));
    }

    private static Format audio(String language, String label) {
        // Two channels give the provider a channel part after a comma, which the description row
        // keeps as "Stereo".
        return new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage(language).setLabel(label).setChannelCount(2).build();
    }

    private static PlayerTrack track(int type, Format format, boolean audioPurpose) {
        PlayerTrack track = new PlayerTrack();
        track.setTrackType(type);
        track.setFormat(format);
        track.setAudioPurpose(audioPurpose);
        return track;
    }

    /** Each row's title, with " ✓" when its check shows. */
    private static List<String> rows(List<PlayerTrack> tracks, PlayerTrack currentAudio, PlayerTrack currentSubtitles) {
        // Arrays.asList gives a fixed-size list, so the adapter gets its own ArrayList.
        PlayerTrackAdapter adapter = new PlayerTrackAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(tracks), currentAudio, currentSubtitles, null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder for each position, so no bound state carries over between rows.
            PlayerTrackAdapter.TrackViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
            adapter.onBindViewHolder(holder, i);
            String title = ((TextView) holder.itemView.findViewById(R.id.title)).getText().toString();
            rows.add(title + (holder.itemView.findViewById(R.id.check).getVisibility() == View.VISIBLE ? " ✓" : ""));
        }
        return rows;
    }
}
