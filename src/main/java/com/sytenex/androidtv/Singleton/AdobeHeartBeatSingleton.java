/*
 * Wraps Adobe MediaHeartbeat video tracking behind one shared instance, and builds the string
 * metadata map sent when a session starts. Callers create a config, a MediaHeartbeat and a
 * MediaObject through the factory methods, then pass that heartbeat to the track methods. Each
 * track method first checks that the Adobe flag in the stored Estructura stats is true, then
 * checks its arguments for null. It swallows every exception, so tracking failures never reach the
 * player. getVODMetaData and getLiveMetaData both merge fixed eVar fields with the fields of a
 * JSON object, then normalize all values to text.
 */
package com.sytenex.androidtv.Singleton;

import android.content.Context;
import android.util.Base64;

import com.adobe.primetime.va.simple.MediaHeartbeat;
import com.adobe.primetime.va.simple.MediaHeartbeatConfig;
import com.adobe.primetime.va.simple.MediaObject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;
import com.sytenex.androidtv.ApiObject.Estructura.Estructura;
import com.sytenex.androidtv.ApiObject.Gigya.GigyaUser;
import com.sytenex.androidtv.Storage.EstructuraManager;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.GigyaUtils;
import com.sytenex.androidtv.Utils.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdobeHeartBeatSingleton {
    /**
     * Created on the first getInstance call and reused after that. The check and the assignment
     * are not synchronized.
     */
    private static AdobeHeartBeatSingleton mInstance = null;
    // Reads the stats' metadata with numbers kept as written, and writes non-String values back as JSON text.
    private static final Gson METADATA_GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();

    public static AdobeHeartBeatSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new AdobeHeartBeatSingleton();
        }

        return mInstance;
    }

    /**
     * Heartbeat configuration parameters.
     */
    public MediaHeartbeatConfig getMediaHeartbeatConfig(
            String trackingServer,
            String channel,
            String appVersion,
            String ovp,
            String playerName,
            boolean ssl,
            boolean debugLogging) {
        // Copies each argument into the public fields of a new MediaHeartbeatConfig. No defaults
        // are applied.
        MediaHeartbeatConfig chbConfig = new MediaHeartbeatConfig();
        chbConfig.trackingServer = trackingServer;
        chbConfig.channel = channel;
        chbConfig.appVersion = appVersion;
        chbConfig.ovp = ovp;
        chbConfig.playerName = playerName;
        chbConfig.ssl = ssl;
        chbConfig.debugLogging = debugLogging;

        return chbConfig;
    }

    public MediaHeartbeat getMediaHeartbeat(MediaHeartbeat.MediaHeartbeatDelegate hbDelegate, MediaHeartbeatConfig chbConfig) {
        // Returns a new heartbeat on each call, so the caller owns it and must pass the same
        // instance to every later track call.
        return new MediaHeartbeat(hbDelegate, chbConfig);
    }

    public MediaObject getVideoMediaInfo(String title, String id, double length, boolean isLive) {
        // Any isLive value other than true is reported as "vod". Length is passed through
        // unchanged.
        String streamType = isLive ? "live" : "vod";
        return MediaHeartbeat.createMediaObject(title, id, length, streamType, MediaHeartbeat.MediaType.Video);
    }

    public void trackSessionStart(MediaHeartbeat mediaHeartbeat, MediaObject mediaObj, HashMap<String, String> videoMetadata) {
        try {
            // The Estructura is read again on every call, so toggling the stats flag takes effect
            // on the next tracking event without recreating the heartbeat.
            Estructura estructura = EstructuraManager.getEstructura();

            if (estructura != null
                    && estructura.getStats() != null
                    && estructura.getStats().getAdobe()
                    && mediaHeartbeat != null
                    && mediaObj != null && videoMetadata != null) {
                //track session start with the video metadata.
                mediaHeartbeat.trackSessionStart(mediaObj, videoMetadata);
            }
        } catch (Exception ignored) {
        }
    }

    public void trackSessionEnd(MediaHeartbeat mediaHeartbeat) {
        try {
            Estructura estructura = EstructuraManager.getEstructura();

            if (estructura != null
                    && estructura.getStats() != null
                    && estructura.getStats().getAdobe()
                    && mediaHeartbeat != null) {
                //track session end.
                mediaHeartbeat.trackSessionEnd();
            }
        } catch (Exception ignored) {
        }
    }

    public void trackPlay(MediaHeartbeat mediaHeartbeat) {
        try {
            // Same gate as trackSessionStart but with no media object. A null heartbeat or a
            // disabled Adobe flag makes the call a no-op.
            Estructura estructura = EstructuraManager.getEstructura();

            if (estructura != null
                    && estructura.getStats() != null
                    && estructura.getStats().getAdobe()
                    && mediaHeartbeat != null) {
                //track video play event.
                mediaHeartbeat.trackPlay();
            }
        } catch (Exception ignored) {
        }
    }

    public void trackPause(MediaHeartbeat mediaHeartbeat) {
        try {
            Estructura estructura = EstructuraManager.getEstructura();

            if (estructura != null
                    && estructura.getStats() != null
                    && estructura.getStats().getAdobe()
                    && mediaHeartbeat != null) {
                //track video pause event.
                mediaHeartbeat.trackPause();
            }
        } catch (Exception ignored) {
        }
    }

    public void trackComplete(MediaHeartbeat mediaHeartbeat) {
        try {
            Estructura estructura = EstructuraManager.getEstructura();

            if (estructura != null
                    && estructura.getStats() != null
                    && estructura.getStats().getAdobe()
                    && mediaHeartbeat != null) {
                //track video complete event.
                mediaHeartbeat.trackComplete();
            }
        } catch (Exception ignored) {
        }
    }

    public void trackError(MediaHeartbeat mediaHeartbeat, String errorId) {
        try {
            Estructura estructura = EstructuraManager.getEstructura();

            // A null errorId skips the call entirely instead of reporting an error with no id.
            if (estructura != null
                    && estructura.getStats() != null
                    && estructura.getStats().getAdobe()
                    && mediaHeartbeat != null
                    && errorId != null) {
                //track video playback error.
                mediaHeartbeat.trackError(errorId);
            }
        } catch (Exception ignored) {
        }
    }

    //region My Methods

    public HashMap<String, String> getVODMetaData(Context ctx, JsonObject data) {
        // LinkedHashMap keeps insertion order: eVar19, eVar20, eVar33, eVar34, then the data keys.
        // It is still a HashMap, which makes the casts at the end valid.
        Map<String, String> videoMetadata = new LinkedHashMap<>();

        try {
            // eVar19 - Usuario logado / no logado
            videoMetadata.put("eVar19", GigyaUtils.isLogin() ? "logado" : "no logado");

            // eVar20
            GigyaUser gigyaUser = GigyaUtils.getUserInfo();

            // eVar20 carries the user id only when the user is logged in, the UID is present and
            // the privacy-notice preference is true. The UID bytes use the platform default
            // charset and are Base64-encoded without line breaks. Otherwise eVar20 is "anonimo".
            if (GigyaUtils.isLogin() && gigyaUser != null && gigyaUser.getUID() != null
                    && PreferencesManager.getBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", false)) {
                videoMetadata.put("eVar20", Base64.encodeToString(gigyaUser.getUID().getBytes(), Base64.NO_WRAP));
            } else {
                videoMetadata.put("eVar20", "anonimo");
            }

            // eVar33, eVar34
            videoMetadata.put("eVar33", "https://www.tvplay.example");
            videoMetadata.put("eVar34", "app");

            // Data
            if (data != null) {
                try {
                    // Parsing into the raw HashMap.class lets values be numbers (kept as written),
                    // booleans or nested objects rather than strings; normalizeFields makes them
                    // text. putAll runs after the fixed fields, so JSON keys with the same names
                    // override eVar19, eVar20, eVar33 and eVar34.
                    HashMap<String, String> dataFields = METADATA_GSON.fromJson(data.toString(), HashMap.class);
                    videoMetadata.putAll(dataFields);
                } catch (Exception ignored) {
                }
            }

            // Normalize fields
            normalizeFields((HashMap<String, String>) videoMetadata);
        } catch (Exception ignored) {
        }

        // If an exception stops the method early, the map is returned with whatever fields were
        // already added, and those values may not be normalized yet.
        return (HashMap<String, String>) videoMetadata;
    }

    /**
     * Follows exactly the same steps as getVODMetaData: fixed eVar fields, then JSON fields that
     * can override them, then normalization. The two methods differ only in name.
     */
    public HashMap<String, String> getLiveMetaData(Context ctx, JsonObject data) {
        Map<String, String> videoMetadata = new LinkedHashMap<>();

        try {
            // eVar19 - Usuario logado / no logado
            videoMetadata.put("eVar19", GigyaUtils.isLogin() ? "logado" : "no logado");

            // eVar20
            GigyaUser gigyaUser = GigyaUtils.getUserInfo();

            if (GigyaUtils.isLogin() && gigyaUser != null && gigyaUser.getUID() != null
                    && PreferencesManager.getBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", false)) {
                videoMetadata.put("eVar20", Base64.encodeToString(gigyaUser.getUID().getBytes(), Base64.NO_WRAP));
            } else {
                videoMetadata.put("eVar20", "anonimo");
            }

            // eVar33, eVar34
            videoMetadata.put("eVar33", "https://www.tvplay.example");
            videoMetadata.put("eVar34", "app");

            // Data
            if (data != null) {
                try {
                    // As in the VOD method, values parse as numbers, booleans or maps despite the
                    // declared String type. A parse failure keeps only the four fixed fields.
                    HashMap<String, String> dataFields = METADATA_GSON.fromJson(data.toString(), HashMap.class);
                    videoMetadata.putAll(dataFields);
                } catch (Exception ignored) {
                }
            }

            // Normalize fields
            normalizeFields((HashMap<String, String>) videoMetadata);
        } catch (Exception ignored) {
        }

        return (HashMap<String, String>) videoMetadata;
    }

    /**
     * Rewrites values in place, so after this call the map's runtime contents match its declared
     * String type.
     */
    private void normalizeFields(HashMap<String, String> fields) {
        try {
            // Normalize every value, a number, boolean or nested object as its JSON text
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) (Map) fields).entrySet()) {
                // Null values, such as JSON nulls, are skipped and stay null in the map.
                if (entry.getValue() != null) {
                    // Strings go through unchanged before TextUtils.normalize, while other values
                    // become JSON text. For example, a lazily parsed 3 gives "3", true gives
                    // "true", and a nested object gives text like {"a":1}.
                    String field = TextUtils.normalize(entry.getValue() instanceof String ? (String) entry.getValue() : METADATA_GSON.toJson(entry.getValue()));
                    // Replacing the value of a key that already exists is not a structural change
                    // to a HashMap, so writing during entrySet iteration does not throw
                    // ConcurrentModificationException.
                    fields.put(entry.getKey(), field);
                }
            }
        } catch (Exception ignored) {
        }
    }
    //endregion
}
