// Stand-in for the media-analytics SDK's MediaHeartbeat (SDK not available here): sends nothing,
// logs each call with android.util.Log.
package com.adobe.primetime.va.simple;

import android.util.Log;

import java.util.Map;

public class MediaHeartbeat {

    private static final String TAG = "MediaHeartbeat";

    /** Supplies the player's QoS data and playhead. */
    public interface MediaHeartbeatDelegate {
        MediaObject getQoSObject();

        Double getCurrentPlaybackTime();
    }

    public enum MediaType {
        Video,
        Audio
    }

    private final MediaHeartbeatDelegate mDelegate;

    public MediaHeartbeat(MediaHeartbeatDelegate delegate, MediaHeartbeatConfig config) {
        this.mDelegate = delegate;
        Log.d(TAG, "new MediaHeartbeat " + config);
    }

    public static MediaObject createMediaObject(String name, String mediaId, double length, String streamType, MediaType mediaType) {
        MediaObject mediaObject = new MediaObject();
        mediaObject.put("name", name);
        mediaObject.put("mediaId", mediaId);
        mediaObject.put("length", length);
        mediaObject.put("streamType", streamType);
        mediaObject.put("mediaType", mediaType);
        Log.d(TAG, "createMediaObject " + mediaObject);
        return mediaObject;
    }

    public static MediaObject createQoSObject(long bitrate, double startupTime, double fps, long droppedFrames) {
        MediaObject qos = new MediaObject();
        qos.put("bitrate", bitrate);
        qos.put("startupTime", startupTime);
        qos.put("fps", fps);
        qos.put("droppedFrames", droppedFrames);
        return qos;
    }

    public void trackSessionStart(MediaObject mediaInfo, Map<String, String> contextData) {
        Log.d(TAG, "trackSessionStart " + mediaInfo + " " + contextData);
    }

    public void trackSessionEnd() {
        Log.d(TAG, "trackSessionEnd");
    }

    public void trackPlay() {
        Log.d(TAG, "trackPlay playhead=" + playhead());
    }

    public void trackPause() {
        Log.d(TAG, "trackPause playhead=" + playhead());
    }

    public void trackComplete() {
        Log.d(TAG, "trackComplete");
    }

    public void trackError(String errorId) {
        Log.d(TAG, "trackError " + errorId);
    }

    /**
     * Here the delegate's playhead only feeds the log lines, and a null delegate or one that
     * throws gives null.
     */
    private Double playhead() {
        try {
            return mDelegate != null ? mDelegate.getCurrentPlaybackTime() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
