// Stand-in for the media-analytics SDK's MediaHeartbeatConfig (SDK not available here).
package com.adobe.primetime.va.simple;

public class MediaHeartbeatConfig {
    public String trackingServer;
    public String channel;
    public String appVersion;
    public String ovp;
    public String playerName;
    public boolean ssl;
    public boolean debugLogging;

    @Override
    public String toString() {
        return "MediaHeartbeatConfig{trackingServer=" + trackingServer + ", channel=" + channel
                + ", appVersion=" + appVersion + ", ovp=" + ovp + ", playerName=" + playerName
                + ", ssl=" + ssl + ", debugLogging=" + debugLogging + "}";
    }
}
