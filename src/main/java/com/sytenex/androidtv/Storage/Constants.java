/*
 * Gathers the app's fixed values in one place: format patterns whose %s slots take an identifier,
 * sort parameters in "field,direction" form, namespaced key strings, numeric and textual type ids,
 * and a few playback and advertising tuning values. Every member is static final, so values are
 * read directly with no instance and no setup step.
 */
package com.sytenex.androidtv.Storage;

import com.sytenex.androidtv.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Constants
{
    public static final String ANDROID_SO = "Android";
    public static final String ES_LOCALE = "ES";
    /**
     * Sort values follow the "field,direction" pattern, and the season pair below uses upper-case
     * directions, so each value is used exactly as written.
     */
    public static final String MULTIMEDIA_DATE_EMISSION_ASC = "multimedia_date_emission,asc";
    public static final String MULTIMEDIA_DATE_EMISSION_DESC = "multimedia_date_emission,desc";

    public static final String API_SEASON_ORDER_DESC = "orden,DESC";
    public static final String API_SEASON_ORDER_ASC = "orden,ASC";

    /**
     * Multimedia type ids are ints and compare by value, unlike the program type ids further down,
     * which are strings and match only as exact text.
     */
    public static final int MULTIMEDIA_TYPE_FRAGMENT2 = 39980;
    public static final int MULTIMEDIA_TYPE_FRAGMENT = 39978;
    public static final int MULTIMEDIA_TYPE_FRAGMENT3 = 39979;
    public static final int MULTIMEDIA_TYPE_FRAGMENT4 = 39981;
    public static final int MULTIMEDIA_TYPE_COMPLETE = 39816;

    /**
     * Key strings carry the package name as a prefix, and a value stored under one is found only
     * by the identical string, so editing the text leaves values saved under the old text
     * unreachable.
     */
    public static final String SERIALIZED_ESTRUCTURA_KEY = "com.sytenex.androidtv.estructura";
    public static final String KEY_DEVICE_LOCALE = "com.sytenex.androidtv.device_locale";

    public static final String LINKS_TYPE_COLLECTION = "collection";
    public static final String LINKS_TYPE_VIDEO_PLAY = "videoPlay";
    public static final String LINKS_TYPE_AUDIO_PLAY = "audioPlay";
    public static final String LINKS_TYPE_PROGRAMA_PLAY = "programaPlay";
    public static final String LINKS_TYPE_PORTADA_PLAY = "portadaPlay";
    public static final String LINKS_TYPE_ENLACE_EXTERNO = "enlaceExterno";

    /**
     * Negative, so it cannot collide with any of the positive type ids declared here.
     */
    public static final int VOD_SPECIAL_ALL_TYPE = -1;

    /**
     * Typed as CharSequence, which is the parameter type String.contains accepts, rather than
     * String.
     */
    public static final CharSequence RADIO_MAIN_TOPIC = "Radio";

    public static final String PRESENTERS_VIEW_MORE_ID = "viewMore";

    public static final String ITEM_CONTENT_TYPE_VIDEO = "video";

    public static final String ITEM_PROGRAM_TYPE_SERIES = "Series";
    public static final String ITEM_PROGRAM_TYPE_DOCUMENTALES = "Documental";
    public static final String ITEM_CONTENT_TYPE_PROGRAMA = "program";
    public static final String ITEM_CONTENT_TYPE_DIRECTO = "directo";

    public static final String AGE_RANGE_UID_ALL = "IF_REDAD0";
    public static final String AGE_RANGE_UID_7 = "IF_REDAD2";
    public static final String AGE_RANGE_UID_12 = "IF_REDAD5";
    public static final String AGE_RANGE_UID_13 = "IF_REDAD3";
    public static final String AGE_RANGE_UID_16 = "IF_REDAD6";
    public static final String AGE_RANGE_UID_18 = "IF_REDAD4";

    /**
     * Each pattern has one %s slot for an identifier, filled with String.format; LIVE_PLAY_MPD_URL
     * holds the same text as this one, and the TV variant adds a tv/ path segment before the slot.
     */
    public static final String VIDEO_PLAY_MPD_URL = "https://ztnr.rtve.es/ztnr/%s.mpd";
    public static final String LIVE_PLAY_MPD_URL = "https://ztnr.rtve.es/ztnr/%s.mpd";
    public static final String LIVE_PLAY_M3U8_URL = "https://ztnr.rtve.es/ztnr/%s.m3u8";
    public static final String VIDEO_PLAY_MPD_TV_URL = "https://ztnr.rtve.es/ztnr/tv/%s.mpd";
    public static final String LIVE_PETICIONES_URL = "https://api2.rtve.es/api/lives/peticiones/%s.json";
    public static final String VIDEO_PLAY_M3U8_URL = "https://ztnr.rtve.es/ztnr/%s.m3u8";
    public static final String FEATURED_CONTENT_CHANNEL_URL = "https://api2.rtve.es/api/collection/1098.json";
    /**
     * Starts with a slash, so appending it to a base without a trailing slash gives exactly one
     * separator, while a base already ending in a slash would produce a double slash.
     */
    public static final String URL_CONTENT_RADIO_SUFFIX = "/29/directos.json";

    /**
     * These web prefixes end in a slash so an id can be appended directly; for example, the video
     * prefix plus "123" ends in "/v/123". CONTENT_DEEPLINK has no trailing slash.
     */
    public static final String PROGRAM_DEEP_LINK_URL = "https://play.rtve.es/pr/";
    public static final String VIDEO_DEEP_LINK_URL = "https://play.rtve.es/v/";
    public static final String LIVE_DEEP_LINK_URL = "https://play.rtve.es/d/";
    public static final String DIRECTOS_DEEP_LINK_URL = "https://api.rtve.es/api/lives/";
    public static final String PORTADA_DEEP_LINK_URL = "https://www.rtve.es/play/";
    public static final String CONTENT_DEEPLINK = "app://open.rtve.es/content";

    /**
     * Element and attribute names are compared as exact text, so the value "Accessibility" keeps
     * its own spelling even though the constant's name is spelled differently.
     */
    public static final String EXOPLAYER_TAG_REPRESENTATION = "Representation";
    public static final String EXOPLAYER_TAG_ACCESIBILITY = "Accessibility";
    public static final String EXOPLAYER_ATTRIBUTE_NAME_ID = "id";
    public static final String ADOBE_HEART_BEAT_PLAYER_NAME = "RTVE_Play_AndroidTV_Player";
    /**
     * 8000 milliseconds, which is eight seconds.
     */
    public static final int EXOPLAYER_TIMEOUT_MILLIS = 8000;
    public static final String PLAYERS_USER_AGENT = "App-RtvePlay-Android";
    /**
     * The standard MIME type for CEA-608 closed captions.
     */
    public static final String VIDEO_SAMPLE_MIMETYPE_IGNORE = "application/cea-608";

    public static final String VOD_PLAYER_IS_AUDIO_ACTIVE = "com.sytenex.androidtv.vod_player_is_audio_active";
    public static final String VOD_PLAYER_IS_SUBTITLE_ACTIVE = "com.sytenex.androidtv.vod_player_is_subtitle_active";
    /**
     * Needs six %s arguments in order, and the last one lands after the literal L1_M inside the
     * file name; String.format with fewer arguments throws MissingFormatArgumentException.
     */
    public static final String VOD_PLAYER_THUMBNAIL_BASE_URL = "https://img2.rtve.es/resources/thumbnailer/%s/%s/%s/%s/%s/L1_M%s.jpg";

    /**
     * Comparison with equals is case-sensitive, so "si" or "SI" would not match "Si".
     */
    public static final String YES_SHOW_LOGIN = "Si";
    public static final String NO_SHOW_LOGIN = "No";

    /**
     * Collections.singletonList gives an immutable one-element list, so contains(5) is true only
     * for 5, and add or set throws UnsupportedOperationException.
     */
    public static final List<Integer> TIMES_TO_SHOW_MARK_APP = Collections.singletonList(5);

    public static final String KEY_NOTICE_OF_PRIVACY = "com.sytenex.androidtv.NOTICE_OF_PRIVACY";

    public static final String WATCH_NEXT_CHANNEL_ID_SAVED = "com.sytenex.androidtv.WATCH_NEXT_CHANNEL_ID_SAVED";
    public static final String WATCH_NEXT_CHANNEL_PROGRAMS_SAVED = "com.sytenex.androidtv.WATCH_NEXT_CHANNEL_PROGRAMS_SAVED";

    public static final String FEATURED_CHANNEL_ID_SAVED = "com.sytenex.androidtv.FEATURED_CHANNEL_ID_SAVED";
    public static final String FEATURED_CHANNEL_PROGRAMS_SAVED = "com.sytenex.androidtv.FEATURED_CHANNEL_PROGRAMS_SAVED";

    /*** Publicidad Tags ***/
    public static final String PUBLICIDAD_TYPE_PREROLL = "Preroll";
    /**
     * Together with the minimum, this bounds a window from 96 to 99 percent; the minimum must stay
     * below the maximum or the window is empty.
     */
    public static final int MAX_PERCENTAGE_TO_ASK_KEEP_WATCHING = 99;
    public static final int MIN_PERCENTAGE_TO_ASK_KEEP_WATCHING = 96;

    /**
     * Holds six drawables, so valid indexes run from 0 to 5 and get(6) throws
     * IndexOutOfBoundsException; the list from Arrays.asList is fixed-size, so add or remove
     * throws UnsupportedOperationException.
     */
    public static final List<Integer> LINKS_GRADIENT_RESOURCES = Arrays.asList(R.drawable.link_gradient1,
                                                                               R.drawable.link_gradient2,
                                                                               R.drawable.link_gradient3,
                                                                               R.drawable.link_gradient4,
                                                                               R.drawable.link_gradient5,
                                                                               R.drawable.link_gradient6);

    /**
     * Subtype ids are ints and compare by value, unlike the string program type ids.
     */
    public static final int VIDEO_SUBTYPE_MOVIE = 130734;
    public static final int VIDEO_SUBTYPE_DOCUMENTAL = 130735;
    public static final int VIDEO_SUBTYPE_TRAILER = 132511;

    public static final String LIVE_TYPE_BROADCAST = "broadcast";
    public static final String LIVE_TYPE_PETICION = "peticion";

    /**
     * The singular and plural labels are separate strings, so equals on one never matches the
     * other, although "Destacados".contains("Destacado") is true.
     */
    public static final String LIVE_TOP_ITEM_STRING = "Destacado";
    public static final String LIVE_TOP_ITEMS_STRING = "Destacados";
    public static final String LIVE_VERTICAL_DEPORTES = "Deportes";

    public static final String MAINTOPIC_CONTAINS_INFANTILES = "Infantiles";

    /*** Program Id´s Tags ***/
    public static final String PROGRAM_TYPE_ID_INFORMATIVOS_NOTICIAS = "132534";
    /**
     * Program type and genre ids are strings, so they match only as exact text: "132534" does not
     * equal " 132534" or the int 132534.
     */
    public static final String PROGRAM_TYPE_ID_REPORTAJES = "136521";
    public static final String PROGRAM_TYPE_ID_DOCUMENTAL = "137650";
    public static final String PROGRAM_TYPE_ID_EVENTO_ESPECIAL = "136522";
    public static final String PROGRAM_TYPE_ID_ENTREVISTAS = "136525";
    public static final String PROGRAM_TYPE_ID_CONCIERTOS = "136613";
    public static final String PROGRAM_TYPE_ID_LATE_NIGHT = "136526";
    public static final String PROGRAM_TYPE_ID_SERIES_DIARIAS = "132870";
    public static final String PROGRAM_TYPE_ID_CONCURSOS = "132871";
    public static final String PROGRAM_TYPE_CANAL_ARTE = "Canal ARTE";
    public static final String GENERO_ID_ARTE = "166470";
    public static final String SERVIR_PROTEGER_PROGRAM_ID = "-1";
    public static final String SOMOS_CINE_PROGRAM_ID = "61150";
    public static final String ACACIAS_PROGRAM_ID = "-1";

    /**
     * These are path fragments rather than full URLs. The first three start with a slash, but the
     * audio one has none, so a contains check with it also hits "audios" inside a longer word or
     * query.
     */
    public static final String API_AUX_URLS_CONTAINS_PROGRAMAS = "/api/programas";
    public static final String API_AUX_URLS_CONTAINS_TEMPORADAS = "/temporadas";
    public static final String API_AUX_URLS_CONTAINS_VIDEOS = "/api/videos";
    public static final String API_AUX_URLS_REJECT_CONTAINS_AUDIOS = "audios";

    public static final int CALL_DEFAULT_SIZE = 20;

    public static final String ADS_PARAMETER_FMT_ID = "fmtid";
    public static final String ADS_PARAMETER_PD_ID = "pgid";
    /**
     * Because of the leading ampersand, this text matches a tmstp parameter only when it follows
     * another parameter, not when it comes right after the question mark.
     */
    public static final String ADS_PARAMETER_TMSTP_REMOVE = "&tmstp";
    /**
     * Equals the length of ADS_PARAMETER_TGT, since "tgt=" is four characters, so the index of
     * that text plus 4 points just past the equals sign.
     */
    public static final int ADS_PARAMETER_TGT_SIZE = 4;
    public static final String ADS_PARAMETER_TGT = "tgt=";

    public static final String KEY_LOGIN_DEVICE_ID = "com.sytenex.androidtv.login_device_id";
    public static final String KEY_LOGIN_TOKEN = "com.sytenex.androidtv.login_token";
    public static final String KEY_LOGIN_USER_INFO = "com.sytenex.androidtv.key_login_user_info";
    public static final String KEY_PARENTAL_CONTROL_PIN = "com.sytenex.androidtv.key_parental_control_pin";
    public static final String KEY_PARENTAL_CONTROL_AGE = "com.sytenex.androidtv.key_parental_control_age";

    public static final String GIGYA_OTT_PARAMETER_TVTOKEN = "tvtoken";
    public static final String GIGYA_OTT_PARAMETER_UID = "uid";
    public static final String GIGYA_OTT_PARAMETER_SUBS = "subs";

    public static final String GIGYA_APP = "ALACARTA";

    /**
     * Standard HTTP status codes: 404 Not Found and 403 Forbidden.
     */
    public static final int WS_NOT_FOUND = 404;
    public static final int WS_FORBIDDEN = 403;

    /**
     * This key uses a different prefix from the other keys, and like them it must stay exactly the
     * same text for stored values to be found again.
     */
    public static final String APP_EXECUTION_SUCCESFULL = "rtve.tablet.android.app_execution_succesdull";

}
