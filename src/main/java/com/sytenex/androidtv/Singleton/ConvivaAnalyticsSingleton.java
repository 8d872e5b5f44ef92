/*
 * Reports video playback to the Conviva SDK for an ExoPlayer player. initConvivaAnalytics sets up
 * the SDK, and buildVideoAnalytics creates a session bound to a player. The report methods forward
 * playback, error and ad events to that session, and release ends it. Every call first rechecks
 * the Conviva flag in the loaded Estructura's stats, and session calls do nothing while
 * videoAnalytics is null, so calls made before buildVideoAnalytics or after release are ignored.
 * Content metadata comes from getVODMetadata or getLiveMetadata, and every exception is swallowed.
 */
package com.sytenex.androidtv.Singleton;

import android.content.Context;

import com.conviva.sdk.ConvivaAnalytics;
import com.conviva.sdk.ConvivaSdkConstants;
import com.conviva.sdk.ConvivaVideoAnalytics;
import com.google.android.exoplayer2.ExoPlayer;
import com.sytenex.androidtv.ApiObject.Api.Genero;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Estructura.Estructura;
import com.sytenex.androidtv.ApiObject.Gigya.GigyaUser;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.Constants;
import com.sytenex.androidtv.Storage.EstructuraManager;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.DeviceUtils;
import com.sytenex.androidtv.Utils.GigyaUtils;

import java.util.HashMap;
import java.util.Map;

public class ConvivaAnalyticsSingleton {

    private static ConvivaAnalyticsSingleton mInstance;

    /**
     * Sent as Conviva.playerName in both metadata maps.
     */
    private static final String PLAYER_NAME = "RTVE Play Android TV";

    /**
     * Session for the current player: null until buildVideoAnalytics succeeds, and null again
     * after release.
     */
    private ConvivaVideoAnalytics videoAnalytics;

    public static ConvivaAnalyticsSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new ConvivaAnalyticsSingleton();
        }
        return mInstance;
    }

    /**
     * Initializes the SDK with the consumer key from resources. It then passes the stored
     * NOTICE_OF_PRIVACY preference, false when unset, as the value for each of androidId, gsfId
     * and gaId. Nothing happens while the Conviva flag is off.
     */
    public void initConvivaAnalytics(Context context) {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null && estructura.getStats() != null && estructura.getStats().getConviva()) {
                ConvivaAnalytics.init(context, context.getString(R.string.conviva_pro_consumer_key));
                Map<String, Boolean> dataDeletionConsentMap = new HashMap<>();
                dataDeletionConsentMap.put("androidId", PreferencesManager.getBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", false));
                dataDeletionConsentMap.put("gsfId", PreferencesManager.getBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", false));
                dataDeletionConsentMap.put("gaId", PreferencesManager.getBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", false));
                ConvivaAnalytics.setUserPreferenceForDataDeletion(dataDeletionConsentMap);
            }
        } catch (Exception exception) {
            //No se hace nada
        }
    }

    /**
     * Creates a new session, overwriting the reference to any earlier one, and binds it to player.
     */
    public void buildVideoAnalytics(Context context, ExoPlayer player) {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null && estructura.getStats() != null && estructura.getStats().getConviva()) {
                videoAnalytics = ConvivaAnalytics.buildVideoAnalytics(context);
                videoAnalytics.setPlayer(player);
            }
        } catch (Exception exception) {
            //No se hace nada
        }
    }

    /**
     * Reports the start of playback for url. isLive picks between the live and VOD metadata
     * builders, and both read item and the current login state.
     */
    public void reportPlaybackRequested(Context context, String url, Item item, boolean isLive) {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null && estructura.getStats() != null && estructura.getStats().getConviva() && videoAnalytics != null) {
                videoAnalytics.reportPlaybackRequested(isLive ? getLiveMetadata(context, url, item) : getVODMetadata(context, url, item));
            }
        } catch (Exception exception) {
            //No se hace nada
        }
    }

    public void reportPlaybackEnded() {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null && estructura.getStats() != null && estructura.getStats().getConviva() && videoAnalytics != null) {
                videoAnalytics.reportPlaybackEnded();
            }
        } catch (Exception exception) {
            //No se hace nada
        }
    }

    /**
     * Every error is reported with FATAL severity, whatever the message.
     */
    public void reportPlaybackError(String errorMessage) {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null && estructura.getStats() != null && estructura.getStats().getConviva() && videoAnalytics != null) {
                videoAnalytics.reportPlaybackError(
                        errorMessage,
                        ConvivaSdkConstants.ErrorSeverity.FATAL
                );
            }
        } catch (Exception exception) {
            //No se hace nada
        }
    }

    /**
     * Ad breaks are always reported as client-side ads shown in a separate player.
     */
    public void reportAdBreakStarted() {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null && estructura.getStats() != null && estructura.getStats().getConviva() && videoAnalytics != null) {
                videoAnalytics.reportAdBreakStarted(ConvivaSdkConstants.AdPlayer.SEPARATE, ConvivaSdkConstants.AdType.CLIENT_SIDE);
            }
        } catch (Exception exception) {
            //No se hace nada
        }
    }

    public void reportAdBreakEnded() {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null && estructura.getStats() != null && estructura.getStats().getConviva() && videoAnalytics != null) {
                videoAnalytics.reportAdBreakEnded();
            }
        } catch (Exception exception) {
            //No se hace nada
        }
    }

    /**
     * Works at app level, so it needs only the flag and not a built session; reportAppForegrounded
     * below works the same way.
     */
    public void reportAppBackgrounded() {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null && estructura.getStats() != null && estructura.getStats().getConviva()) {
                ConvivaAnalytics.reportAppBackgrounded();
            }
        } catch (Exception exception) {
            //No se hace nada
        }
    }

    public void reportAppForegrounded() {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null && estructura.getStats() != null && estructura.getStats().getConviva()) {
                ConvivaAnalytics.reportAppForegrounded();
            }
        } catch (Exception exception) {
            //No se hace nada
        }
    }

    /**
     * Releases the session and then the whole SDK, and clears videoAnalytics so later session
     * calls are ignored until buildVideoAnalytics runs again. If the flag is off at that moment,
     * nothing is released and the reference is kept.
     */
    public void release() {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (estructura != null && estructura.getStats() != null && estructura.getStats().getConviva() && videoAnalytics != null) {
                videoAnalytics.release();
                ConvivaAnalytics.release();
                videoAnalytics = null;
            }
        } catch (Exception exception) {
            //No se hace nada
        }
    }

    /**
     * Builds the metadata for on-demand playback. A throw partway through, for example from a null
     * item right after viewerId is set, returns the map filled so far.
     */
    public HashMap<String, Object> getVODMetadata(Context context, String url, Item item) {
        HashMap<String, Object> metadata = new HashMap<>();
        try {
            GigyaUser userInfo = GigyaUtils.getUserInfo();
            // The account UID is used as the viewer id only when the user is logged in, has a UID
            // and the NOTICE_OF_PRIVACY preference is true; otherwise the device id is used.
            String userId = (GigyaUtils.isLogin() && userInfo != null && userInfo.getUID() != null && PreferencesManager.getBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", false)) ?
                    userInfo.getUID() : DeviceUtils.getDeviceId(context, true);
            metadata.put("Conviva.viewerId", userId);
            metadata.put("Conviva.assetName", item.getLongTitle());
            metadata.put("Conviva.streamUrl", url);
            metadata.put("Conviva.isLive", false); // Siempre es VOD
            metadata.put("Conviva.duration", item.getDuration());
            metadata.put("Conviva.playerName", PLAYER_NAME);
            metadata.put("c3.app.version", "7.3.2 - 151");
            // MULTIMEDIA_TYPE_COMPLETE is reported as VOD; any other type, or a null type, is
            // reported as Clip.
            metadata.put("c3.cm.contentType", (item.getType() != null && item.getType().getId() == Constants.MULTIMEDIA_TYPE_COMPLETE) ? "VOD" : "Clip");
            // Missing channel or series values are stored as keys with a null value rather than
            // left out.
            metadata.put("c3.cm.channel", (item.getProgramInfo() != null && item.getProgramInfo().getChannelPermalink() != null) ?
                    item.getProgramInfo().getChannelPermalink() : null);
            metadata.put("c3.cm.id", item.getId());
            metadata.put("c3.cm.seriesName", (item.getProgramInfo() != null && item.getProgramInfo().getTitle() != null) ?
                    item.getProgramInfo().getTitle() : null);
            metadata.put("c3.cm.seasonNumber", item.getTemporadaId());
            metadata.put("c3.cm.showTitle", item.getTitle());
            metadata.put("c3.cm.episodeNumber", item.getEpisode());
            metadata.put("c3.cm.genre", (item.getGeneros() != null && !item.getGeneros().isEmpty()) ?
                    item.getGeneros().get(0).getGeneroInf() : null);
            // The genres joined by ", ": "Drama, Comedia". A null or empty list gives "".
            StringBuilder genre = new StringBuilder();
            if (item.getGeneros() != null && !item.getGeneros().isEmpty()) {
                for (Genero g : item.getGeneros()) {
                    genre.append(g.getGeneroInf()).append(", ");
                }
                // Removes the trailing separator. This runs only after at least one genre was
                // appended, so the length is at least 2.
                genre.setLength(genre.length() - 2);
            }
            metadata.put("c3.cm.genreList", genre.toString());
            // nonlogged when logged out; when logged in, play+ with an active subscription, and
            // registered without one or without user info.
            metadata.put("userAccess", !GigyaUtils.isLogin() ? "nonlogged" :
                    (GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().isActiveSubscription() ?
                            "play+" : "registered"));
        } catch (Exception exception) {
            //No es necesario contemplar la excepción
        }
        return metadata;
    }

    /**
     * Builds the metadata for live playback, with Conviva.isLive true and content type Live. As in
     * getVODMetadata, a throw partway through returns the map filled so far.
     */
    public HashMap<String, Object> getLiveMetadata(Context context, String url, Item item) {
        HashMap<String, Object> metadata = new HashMap<>();
        try {
            GigyaUser userInfo = GigyaUtils.getUserInfo();
            String userId = (GigyaUtils.isLogin() && userInfo != null && userInfo.getUID() != null && PreferencesManager.getBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", false)) ?
                    userInfo.getUID() : DeviceUtils.getDeviceId(context, true);
            metadata.put("Conviva.viewerId", userId);
            // The asset name is the asset id in brackets, then an optional prefix, then the title.
            // For id 42, tipo broadcast, canal C1 and title T it is [42] C1 - T. For another tipo
            // with antetitulo A it is [42] A - T, and with neither prefix it is [42] T.
            StringBuilder assetName = new StringBuilder();
            assetName.append("[").append(item.getIdAsset()).append("]");
            // Only the exact string broadcast uses the channel as the prefix; any other tipo,
            // including null, uses the antetitulo.
            if (item.getTipo() != null && item.getTipo().equals("broadcast")) {
                if (item.getCanal() != null && !item.getCanal().isEmpty()) {
                    assetName.append(" ").append(item.getCanal()).append(" -");
                }
            } else {
                if (item.getAntetitulo() != null && !item.getAntetitulo().isEmpty()) {
                    assetName.append(" ").append(item.getAntetitulo()).append(" -");
                }
            }
            assetName.append(" ").append(item.getTitulo());
            metadata.put("Conviva.assetName", assetName.toString());
            metadata.put("Conviva.streamUrl", url);
            metadata.put("Conviva.isLive", true);
            metadata.put("Conviva.duration", item.getDuration());
            metadata.put("Conviva.playerName", PLAYER_NAME);
            metadata.put("c3.app.version", "7.3.2 - 151");
            metadata.put("c3.cm.contentType", "Live");
            metadata.put("c3.cm.channel", item.getCanal());
            // Live content is identified by its asset id, whereas VOD uses item.getId().
            metadata.put("c3.cm.id", item.getIdAsset());
            metadata.put("c3.cm.seriesName", item.getTitulo());
            metadata.put("c3.cm.showTitle", item.getDescripcion());
            metadata.put("c3.cm.episodeNumber", item.getEpisode());
            metadata.put("userAccess", !GigyaUtils.isLogin() ? "nonlogged" :
                    (GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().isActiveSubscription() ?
                            "play+" : "registered"));
        } catch (Exception exception) {
            //No es necesario contemplar la excepción
        }
        return metadata;
    }
}
