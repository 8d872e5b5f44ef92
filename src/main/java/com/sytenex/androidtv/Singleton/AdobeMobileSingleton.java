/*
 * Sends analytics events to the Adobe Mobile SDK: screen views, plus search, login, favourite and
 * list actions. Each public send method checks its arguments and the Adobe flag in the stats of
 * the loaded Estructura. It then starts a new thread that fills an ordered map through
 * putBaseParameters, adds the event's own fields, passes every String value through
 * TextUtils.normalize, records the screen name and hands the map to Analytics.
 * initAdobeMobileLibrary gives Config the context and the bundled configuration that those
 * Analytics calls rely on. Every exception is caught and dropped, so a failing event is either not
 * sent or sent with fewer fields.
 */
package com.sytenex.androidtv.Singleton;

import android.content.Context;
import android.util.Base64;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Estructura.Estructura;
import com.sytenex.androidtv.ApiObject.Gigya.GigyaUser;
import com.sytenex.androidtv.Network.Calls;
import com.sytenex.androidtv.R;
import com.sytenex.androidtv.Storage.Constants;
import com.sytenex.androidtv.Storage.EstructuraManager;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.GigyaUtils;
import com.sytenex.androidtv.Utils.TextUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AdobeMobileSingleton {

    /**
     * Created lazily by getInstance. The worker threads reach the instance through getInstance
     * rather than through this.
     */
    private static AdobeMobileSingleton mInstance;

    /**
     * Screen name of the latest event whose worker thread reached setLastScreenNameSend. It starts
     * empty and is written from those threads, not from the caller's thread.
     */
    private String lastScreenNameSend = "";

    /**
     * Format for both the trackState name and the pageName field; %s takes the normalized screen
     * name.
     */
    private static final String ADOBE_MOBILE_SCREEN_COMPOSE = "RTVE:APP:%s_PlayAndroidTV";

    /**
     * Creates the shared instance on the first call; every later call returns that same object.
     */
    public static AdobeMobileSingleton getInstance() {
        if (mInstance == null) {
            mInstance = new AdobeMobileSingleton();
        }
        return mInstance;
    }

    /**
     * The asset is opened before Config is touched, so a missing ADBMobileConfig.json throws first
     * and leaves Config unchanged. After that, the application context is set, lifecycle
     * collection is turned on, and the stream replaces the SDK's default configuration. Any
     * exception is swallowed, leaving the SDK unconfigured.
     */
    public void initAdobeMobileLibrary(Context context) {
        try {
            InputStream configInputStream = context.getAssets().open("ADBMobileConfig.json");
            Config.setContext(context.getApplicationContext());
            Config.collectLifecycleData();
            Config.overrideConfigStream(configInputStream);
        } catch (Exception exception) {
            //No hacer nada
        }
    }

    /**
     * Tracks a screen view as an Adobe state. Nothing is sent if context or screenName is null, if
     * no Estructura or stats are loaded, or if the Adobe flag is false. item may be null, in which
     * case only base fields go out. A fresh thread per call lets the caller return at once, and
     * calls may finish out of order.
     */
    public void sendScreenView(final Context context, final String screenName, final Item item) {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (context != null && screenName != null && estructura != null && estructura.getStats() != null && estructura.getStats().getAdobe()) {
                Thread adobeThread = new Thread(() -> {
                    try {
                        LinkedHashMap<String, Object> lMap = new LinkedHashMap<>();
                        AdobeMobileSingleton.getInstance().putBaseParameters(context, lMap, screenName, item);
                        // Runs after putBaseParameters so that every String it added is
                        // normalized; screenName and pageName were already normalized once there.
                        normalizeFields(lMap);
                        setLastScreenNameSend(screenName);
                        // Only the normalized screen name goes into the state name; every other
                        // detail travels in the map.
                        Analytics.trackState(String.format(ADOBE_MOBILE_SCREEN_COMPOSE, TextUtils.normalize(screenName)), lMap);
                    } catch (Exception exception) {
                        //No es necesario controlar esta excepción
                    }
                });
                adobeThread.start();
            }
        } catch (Exception exception) {
            //No es necesario controlar esta excepción
        }
    }

    /**
     * Tracks a search as the action busqueda. searchPhrase must be non-null and is added as
     * fraseBusqueda after the base fields, so it is normalized along with them. No item is passed,
     * so contenidoNivel2 and higher are never set.
     */
    public void sendRF4_1(final Context context, final String screenName, final String searchPhrase) {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (context != null && screenName != null && searchPhrase != null && estructura != null && estructura.getStats() != null && estructura.getStats().getAdobe()) {
                Thread adobeThread = new Thread(() -> {
                    try {
                        LinkedHashMap<String, Object> lMap = new LinkedHashMap<>();
                        AdobeMobileSingleton.getInstance().putBaseParameters(context, lMap, screenName, null);
                        lMap.put("fraseBusqueda", searchPhrase);
                        normalizeFields(lMap);
                        setLastScreenNameSend(screenName);
                        Analytics.trackAction("busqueda", lMap);
                    } catch (Exception exception) {
                        //No es necesario controlar esta excepción
                    }
                });
                adobeThread.start();
            }
        } catch (Exception exception) {
            //No es necesario controlar esta excepción
        }
    }

    /**
     * Tracks a login as the action login, with buttonPlatform sent as categoriaLogin. The same
     * checks as sendScreenView apply, plus a non-null buttonPlatform.
     */
    public void sendRF4_2(final Context context, final String screenName, final String buttonPlatform) {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (context != null && screenName != null && buttonPlatform != null && estructura != null && estructura.getStats() != null && estructura.getStats().getAdobe()) {
                Thread adobeThread = new Thread(() -> {
                    try {
                        LinkedHashMap<String, Object> lMap = new LinkedHashMap<>();
                        AdobeMobileSingleton.getInstance().putBaseParameters(context, lMap, screenName, null);
                        lMap.put("categoriaLogin", buttonPlatform);
                        normalizeFields(lMap);
                        setLastScreenNameSend(screenName);
                        Analytics.trackAction("login", lMap);
                    } catch (Exception exception) {
                        //No es necesario controlar esta excepción
                    }
                });
                adobeThread.start();
            }
        } catch (Exception exception) {
            //No es necesario controlar esta excepción
        }
    }

    /**
     * Tracks adding a favourite as the action favorito, with video fields taken from item, which
     * must be non-null here. Each optional field is added only when its source value is present,
     * so the set of keys varies from item to item.
     */
    public void sendRF4_3(final Context context, final String screenName, final Item item) {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (context != null && screenName != null && item != null && estructura != null && estructura.getStats() != null && estructura.getStats().getAdobe()) {
                Thread adobeThread = new Thread(() -> {
                    try {
                        LinkedHashMap<String, Object> lMap = new LinkedHashMap<>();
                        AdobeMobileSingleton.getInstance().putBaseParameters(context, lMap, screenName, item);

                        if (item.getLongTitle() != null) {
                            lMap.put("videoNombre", item.getLongTitle());
                        }

                        if (item.getContentType() != null) {
                            lMap.put("tipoContenido", item.getContentType());
                        }

                        if (item.getGeneros() != null && !item.getGeneros().isEmpty()) {
                            // Only the first genre is sent. getGeneroInf is read without checking
                            // the entry, and any throw here makes the catch below drop the whole
                            // event.
                            lMap.put("serieGenero", item.getGeneros().get(0).getGeneroInf());
                        }

                        if (item.getProgramInfo() != null && item.getProgramInfo().getTitle() != null) {
                            lMap.put("serieNombre", item.getProgramInfo().getTitle());
                        }

                        if (item.getTemporadasRef() != null) {
                            // Calls.getApi runs on this worker thread, so however long it takes
                            // delays only this event, not the caller.
                            Api temporadas = Calls.getApi(item.getTemporadasRef());
                            if (temporadas != null && temporadas.getPage() != null && temporadas.getPage().getItems() != null && !temporadas.getPage().getItems().isEmpty()) {
                                // Only the first entry of the seasons page is used. A null page, a
                                // null list or an empty list leaves out serieTemporada.
                                Item season = temporadas.getPage().getItems().get(0);
                                if (season != null && season.getTitle() != null) {
                                    lMap.put("serieTemporada", season.getTitle());
                                }
                            }
                        }

                        // Zero counts as no episode, so an episode numbered 0 is never sent.
                        if (item.getEpisode() != 0) {
                            lMap.put("serieCapitulo", item.getEpisode());
                        }

                        if (item.getType() != null && item.getType().getName() != null) {
                            lMap.put("tipoVideo", item.getType().getName());
                        }

                        // Sent with the same value for every item.
                        lMap.put("embebido", "noembed");

                        if (item.getType() != null) {
                            // The type id picks the manifest kind: MULTIMEDIA_TYPE_COMPLETE gives
                            // a .mpd address built from item.getId(), and every other id gives a
                            // .m3u8 one. With no type, videoUrl is left out.
                            if (item.getType().getId() == Constants.MULTIMEDIA_TYPE_COMPLETE) {
                                lMap.put("videoUrl", String.format("https://video-cdn.example/ztnr/%s.mpd", item.getId()));
                            } else {
                                lMap.put("videoUrl", String.format("https://video-cdn.example/ztnr/%s.m3u8", item.getId()));
                            }
                        }

                        if (0 != item.getDuration()) {
                            // Reported divided by 1000, so a duration of 125000 is sent as 125; a
                            // zero duration leaves the field out.
                            lMap.put("videoDuracion", item.getDuration() / 1000);
                        }

                        // An asset id marks live video and takes precedence over contentType.
                        // Without either, videoTipo is left out.
                        if (item.getIdAsset() != null) {
                            lMap.put("videoTipo", "video directo");
                        } else if (item.getContentType() != null) {
                            lMap.put("videoTipo", "video vod");
                        }

                        if (item.getProgramInfo() != null && item.getProgramInfo().getChannelPermalink() != null) {
                            lMap.put("cadenaTVERNE", item.getProgramInfo().getChannelPermalink());
                        }

                        // Runs after every field is in, so item values such as titles and the
                        // channel permalink are normalized too. Non-String values such as
                        // serieCapitulo are left as they are.
                        normalizeFields(lMap);
                        setLastScreenNameSend(screenName);
                        Analytics.trackAction("favorito", lMap);
                    } catch (Exception exception) {
                        //No es necesario controlar esta excepción
                    }
                });
                adobeThread.start();
            }
        } catch (Exception exception) {
            //No es necesario controlar esta excepción
        }
    }

    /**
     * Tracks adding to a list as the action lista. The map is built exactly as in sendRF4_3 and
     * only the action name differs, so a field change in one needs the same change in the other.
     */
    public void sendRF4_7(final Context context, final String screenName, final Item item) {
        try {
            Estructura estructura = EstructuraManager.getEstructura();
            if (context != null && screenName != null && item != null && estructura != null && estructura.getStats() != null && estructura.getStats().getAdobe()) {
                Thread adobeThread = new Thread(() -> {
                    try {
                        LinkedHashMap<String, Object> lMap = new LinkedHashMap<>();
                        AdobeMobileSingleton.getInstance().putBaseParameters(context, lMap, screenName, item);

                        if (item.getLongTitle() != null) {
                            lMap.put("videoNombre", item.getLongTitle());
                        }

                        if (item.getContentType() != null) {
                            lMap.put("tipoContenido", item.getContentType());
                        }

                        if (item.getGeneros() != null && !item.getGeneros().isEmpty()) {
                            lMap.put("serieGenero", item.getGeneros().get(0).getGeneroInf());
                        }

                        if (item.getProgramInfo() != null && item.getProgramInfo().getTitle() != null) {
                            lMap.put("serieNombre", item.getProgramInfo().getTitle());
                        }

                        if (item.getTemporadasRef() != null) {
                            Api temporadas = Calls.getApi(item.getTemporadasRef());
                            if (temporadas != null && temporadas.getPage() != null && temporadas.getPage().getItems() != null && !temporadas.getPage().getItems().isEmpty()) {
                                // As in sendRF4_3, only the first season is used. A null or empty
                                // page leaves out serieTemporada.
                                Item season = temporadas.getPage().getItems().get(0);
                                if (season != null && season.getTitle() != null) {
                                    lMap.put("serieTemporada", season.getTitle());
                                }
                            }
                        }

                        if (item.getEpisode() != 0) {
                            lMap.put("serieCapitulo", item.getEpisode());
                        }

                        if (item.getType() != null && item.getType().getName() != null) {
                            lMap.put("tipoVideo", item.getType().getName());
                        }

                        lMap.put("embebido", "noembed");

                        if (item.getType() != null) {
                            if (item.getType().getId() == Constants.MULTIMEDIA_TYPE_COMPLETE) {
                                lMap.put("videoUrl", String.format("https://video-cdn.example/ztnr/%s.mpd", item.getId()));
                            } else {
                                lMap.put("videoUrl", String.format("https://video-cdn.example/ztnr/%s.m3u8", item.getId()));
                            }
                        }

                        if (0 != item.getDuration()) {
                            lMap.put("videoDuracion", item.getDuration() / 1000);
                        }

                        if (item.getIdAsset() != null) {
                            lMap.put("videoTipo", "video directo");
                        } else if (item.getContentType() != null) {
                            lMap.put("videoTipo", "video vod");
                        }

                        if (item.getProgramInfo() != null && item.getProgramInfo().getChannelPermalink() != null) {
                            lMap.put("cadenaTVERNE", item.getProgramInfo().getChannelPermalink());
                        }

                        normalizeFields(lMap);
                        setLastScreenNameSend(screenName);
                        Analytics.trackAction("lista", lMap);
                    } catch (Exception exception) {
                        //No es necesario controlar esta excepción
                    }
                });
                adobeThread.start();
            }
        } catch (Exception exception) {
            //No es necesario controlar esta excepción
        }
    }

    /**
     * Fills map, in insertion order, with the fields shared by every event. A throw at any step
     * skips the remaining fields but keeps those already added, and the caller still sends the
     * partial map.
     */
    private void putBaseParameters(Context context, LinkedHashMap<String, Object> map, String screenName, Item item) {
        try {
            map.put("appId", context.getString(R.string.app_name) + " 7.3.2");
            map.put("appName", context.getString(R.string.app_name));
            map.put("appVersion", "7.3.2");
            map.put("screenName", TextUtils.normalize(screenName));
            map.put("canal", "Television");
            map.put("activoNombre", "RTVE");
            map.put("activoTipo", "APP");
            map.put("contenidoNivel1", "Television");

            if (item != null && item.getMainTopic() != null) {
                try {
                    // Splits the main topic path, drops the top-level section names and numbers
                    // what remains from contenidoNivel2 onwards. For Televisión/Series/Drama the
                    // array becomes Series, Drama, which gives contenidoNivel2 Series and
                    // contenidoNivel3 Drama, while contenidoNivel1 stays Television. Matching is
                    // exact, and empty pieces, such as the one before a leading slash, are kept
                    // and numbered.
                    String[] mainTopic = item.getMainTopic().split("/");
                    if (mainTopic.length > 0) {
                        mainTopic = ArrayUtils.removeAllOccurences(mainTopic, "Televisión");
                        mainTopic = ArrayUtils.removeAllOccurences(mainTopic, "Radio");
                        mainTopic = ArrayUtils.removeAllOccurences(mainTopic, "Television");
                        for (int i = 0; i < mainTopic.length; i++) {
                            map.put("contenidoNivel" + (i + 2), mainTopic[i]);
                        }
                    }
                } catch (Exception exception) {
                    //No es necesario controlar esta excepción
                }
            }

            // Day and hour are taken in Madrid time whatever the device zone, for example
            // diaSemana lunes, hora 09 and horaCompleta 09:05. normalizeFields may change these
            // strings later.
            DateTime now = DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")));
            map.put("diaSemana", now.dayOfWeek().getAsText(new Locale("es", "ES")));
            map.put("hora", now.toString("HH"));
            map.put("horaCompleta", now.toString("HH:mm"));
            map.put("pageName", String.format(ADOBE_MOBILE_SCREEN_COMPOSE, TextUtils.normalize(screenName)));
            map.put("tipoUsuario", GigyaUtils.isLogin() ? "logado" : "no logado");
            map.put("plataformaDispositivo", "Android TV");

            // IDUsuario is added only when the stored NOTICE_OF_PRIVACY preference is true (false
            // when unset) and the user is logged in with a UID. The UID is encoded from its bytes
            // in the platform default charset, and NO_WRAP keeps line breaks out of the value.
            if (PreferencesManager.getBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", false)) {
                GigyaUser userInfo = GigyaUtils.getUserInfo();
                if (GigyaUtils.isLogin() && userInfo != null && userInfo.getUID() != null) {
                    byte[] userId = userInfo.getUID().getBytes();
                    String userIdCoded = Base64.encodeToString(userId, Base64.NO_WRAP);
                    map.put("IDUsuario", userIdCoded);
                }
            }
        } catch (Exception exception) {
            //No es necesario controlar esta excepción
        }
    }

    /**
     * Replaces each String value with TextUtils.normalize of that value and leaves other types
     * alone. A put on a key that already exists changes only the value, not the map's structure,
     * so the loop can continue. An exception ends the pass and leaves later values unnormalized.
     */
    private void normalizeFields(HashMap<String, Object> map) {
        try {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry.getValue() != null && entry.getValue() instanceof String) {
                    String normalizedValue = TextUtils.normalize((String) entry.getValue());
                    map.put(entry.getKey(), normalizedValue);
                }
            }
        } catch (Exception exception) {
            //No es necesario controlar esta excepción
        }
    }

    /**
     * May still return an older name while a newer event's thread has not yet reached
     * setLastScreenNameSend.
     */
    public String getLastScreenNameSend() {
        return lastScreenNameSend;
    }

    /**
     * Called on each worker thread just before its tracking call, so a throw earlier in that
     * thread leaves the previous name in place.
     */
    private void setLastScreenNameSend(String lastScreenNameSend) {
        this.lastScreenNameSend = lastScreenNameSend;
    }
}
