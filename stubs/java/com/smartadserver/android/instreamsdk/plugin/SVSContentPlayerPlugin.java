// Stand-in for the instream ad SDK's content player plugin interface (SDK not available here):
// what the ad manager needs from the content player.
package com.smartadserver.android.instreamsdk.plugin;

import android.view.ViewGroup;

public interface SVSContentPlayerPlugin {

    /** Called when an ad break starts: the content must pause. */
    void adBreakStarted();

    /** Called when an ad break ends: the content takes over again. */
    void adBreakEnded();

    boolean isPlaying();

    /** Content duration in ms, -1 for live content. */
    long getContentDuration();

    long getCurrentPosition();

    /** The view group the ad player is laid over. */
    ViewGroup getContentPlayerContainer();
}
