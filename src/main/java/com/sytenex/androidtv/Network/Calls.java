/*
 * Static bridge between the app and its remote services: most public methods build a Retrofit
 * instance, run one request synchronously with execute(), and turn the reply into a model object,
 * a boolean, a status code or a URL, while the redirect helpers use a raw HttpURLConnection
 * instead. Because execute() and the connection calls block the calling thread, these methods
 * belong off the Android main thread. Each public method catches its own exceptions, logs them and
 * reports failure as null, false, -1, a fallback time or the input URL, so callers test the return
 * value rather than catching anything. Calls made through getGigyaRetrofit pass as first argument
 * a value from GigyaUtils.getXTVToken computed from the current Europe/Madrid time; tvSetDevice
 * and tvSearchToken are the two that go without it. Calls holds no state of its own: apart from
 * return values, its only writes are the user info put into Storo and the refreshed token saved in
 * PreferencesManager.
 */
package com.sytenex.androidtv.Network;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Api.NowNext;
import com.sytenex.androidtv.ApiObject.Api.Page;
import com.sytenex.androidtv.ApiObject.Api.Search;
import com.sytenex.androidtv.ApiObject.Drm.DrmResponse;
import com.sytenex.androidtv.ApiObject.Estructura.CustomPortada;
import com.sytenex.androidtv.ApiObject.Estructura.Estructura;
import com.sytenex.androidtv.ApiObject.Estructura.Locale;
import com.sytenex.androidtv.ApiObject.Gigya.AddFavoriteBody;
import com.sytenex.androidtv.ApiObject.Gigya.AddItemToListBody;
import com.sytenex.androidtv.ApiObject.Gigya.AddItemToListItemBody;
import com.sytenex.androidtv.ApiObject.Gigya.DelFavoriteBody;
import com.sytenex.androidtv.ApiObject.Gigya.DeleteFromListBody;
import com.sytenex.androidtv.ApiObject.Gigya.GigyaUser;
import com.sytenex.androidtv.ApiObject.Gigya.SetHistoricBody;
import com.sytenex.androidtv.ApiObject.Gigya.TvSetDevice;
import com.sytenex.androidtv.ApiObject.Gigya.TvToken;
import com.sytenex.androidtv.ApiObject.Stats.Stats;
import com.sytenex.androidtv.Comparator.SeasonComparatorAsc;
import com.sytenex.androidtv.Comparator.SeasonComparatorDesc;
import com.sytenex.androidtv.Storage.Constants;
import com.sytenex.androidtv.Storage.PreferencesManager;
import com.sytenex.androidtv.Utils.DeviceUtils;
import com.sytenex.androidtv.Utils.GigyaUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import st.lowlevel.storo.Storo;

public class Calls {

    /**
     * Base URL of getApiRetrofit, the instance used by getProgram, getVideo, getSeasonItems, both
     * getProgramVideos overloads and getNextVideos.
     */
    public static final String API_BASE_URL = "https://api.rtve.es/api/";
    public static final String API_BASE_URL_ZTNR = "https://api-ztnr.rtve.es/api/";
    /**
     * Base URL of getGigyaRetrofit, shared by the favorites, lists, user info, TV device and
     * historic calls below.
     */
    private static final String WS_GIGYA_BASE_URL = "https://secure2.rtve.es/usuarios/services/";
    /**
     * Fetched whole by getEstructura through getCustomRetrofit.
     */
    private static final String ESTRUCTURA_URL = "https://www.rtve.es/m/configs/rtve_play/estructuraAndroidTV.json";
    /**
     * Returns plain text that getMadridDateTime parses with the pattern dd-MM-yyyy HH:mm:ss.
     */
    private static final String API_DATETIME_URL = "https://www.rtve.es/comunes/hora/diahoracompleto.inc";
    /**
     * The %s is filled with a video id by String.format; getDRMResponse and getDRMLicenseUrl both
     * request this same formatted address.
     */
    private static final String DRM_LICENSE_URL = "https://api.rtve.es/api/token/%s";
    /**
     * The %s takes the video id in getVideoStats.
     */
    private static final String WS_VIDEO_STATS_URL = "https://api2.rtve.es/api/videos/%s/stats.json";
    /**
     * The %s takes the video id in getPublicidad.
     */
    private static final String WS_PUBLICIDAD = "https://api2.rtve.es/api/videos/%s/publicidad.json";
    /**
     * Read only by getLocale.
     */
    private static final String GET_LOCALE_URL = "https://includesweb.rtve.es/locale.json";
    public static final int CALL_TIMEOUT_SECONDS = 15;


    /*****************/
    /** ESTRUCTURA **/
    /***************/

    public static Estructura getEstructura() {
        try {
            // A Retrofit response to a non-2xx status has a null body, so a server error ends in
            // the null return below just like a thrown exception.
            Response<Estructura> response = getCustomRetrofit().create(Clients.class).getEstructura(ESTRUCTURA_URL).execute();
            if (response.body() != null) {
                return response.body();
            }
        } catch (Exception e) {
            Log.e("GET_ESTRUCTURA", "Error get Estructura: " + e.getMessage());
        }

        return null;
    }


    /**********/
    /** API **/
    /*********/

    public static Api getApi(String url) {
        try {
            Response<Api> response = getCustomRetrofit().create(Clients.class).getApi(url).execute();
            if (response.body() != null) {
                Api api = response.body();

                // Only a page holding at least one item counts as a result; an empty page returns
                // null, so callers cannot tell no content from a failed request.
                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {

                    // PASS RECODATA TO EACH ITEM
                    if (api.getRecoData() != null) {
                        // The envelope's recoData is set on each item so that code which later
                        // holds a single item, without the Api wrapper, still has it.
                        for (Item item : api.getPage().getItems()) {
                            item.setRecoData(api.getRecoData());
                        }
                    }

                    return api;
                }
            }
        } catch (Exception e) {
            Log.e("GET_API", "Error get Api: " + e.getMessage());
        }

        return null;
    }

    /**
     * Same request, checks and recoData handling as getApi, but returns only the first item of the
     * page, or null when the page is missing or empty.
     */
    public static Item getItem(String url) {
        try {
            Response<Api> response = getCustomRetrofit().create(Clients.class).getApi(url).execute();
            if (response.body() != null) {
                Api api = response.body();

                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {

                    // PASS RECODATA TO EACH ITEM
                    if (api.getRecoData() != null) {
                        for (Item item : api.getPage().getItems()) {
                            item.setRecoData(api.getRecoData());
                        }
                    }

                    return api.getPage().getItems().get(0);
                }
            }
        } catch (Exception e) {
            Log.e("GET_API", "Error get Api: " + e.getMessage());
        }

        return null;
    }

    public static Api getApiWithPage(String url, int page) {
        try {
            // Same as getApi except that the page number goes to the Clients call together with
            // the URL; the same empty-page rule yields null past the last page.
            Response<Api> response = getCustomRetrofit().create(Clients.class).getApiWithPage(url, page).execute();
            if (response.body() != null) {
                Api api = response.body();

                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {

                    // PASS RECODATA TO EACH ITEM
                    if (api.getRecoData() != null) {
                        for (Item item : api.getPage().getItems()) {
                            item.setRecoData(api.getRecoData());
                        }
                    }

                    return api;
                }
            }
        } catch (Exception e) {
            Log.e("GET_API", "Error get Api: " + e.getMessage());
        }

        return null;
    }

    /**
     * Builds a recommendation URL for a program and then treats the reply exactly like getApi;
     * device and user ids are appended only when available.
     */
    public static Api getProgramRelateds(Context context, String programId) {
        try {
            String url = "https://recomsys.rtve.es/recommendation/program?source=apps&item=/pr/" + programId;

            // getDeviceId is called twice, once for the check and once for the value; the did
            // parameter is appended only when it returns non-null.
            if (DeviceUtils.getDeviceId(context, true) != null) {
                url += "&did=" + DeviceUtils.getDeviceId(context, true);
            }

            // The uid parameter needs all four conditions: logged in, user info present, UID
            // present, and the stored NOTICE_OF_PRIVACY flag true. The flag defaults to false, so
            // a device that never stored it sends no uid.
            if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().getUID() != null && PreferencesManager.getBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", false)) {
                // The stored UID is Base64 text; it is decoded with NO_WRAP and turned into a
                // String with the platform default charset before being appended.
                String uid = new String(Base64.decode(GigyaUtils.getUserInfo().getUID().getBytes(), Base64.NO_WRAP));
                url += "&uid=" + uid;
            }

            Response<Api> response = getCustomRetrofit().create(Clients.class).getApi(url).execute();
            if (response.body() != null) {
                Api api = response.body();

                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {

                    // PASS RECODATA TO EACH ITEM
                    if (api.getRecoData() != null) {
                        for (Item item : api.getPage().getItems()) {
                            item.setRecoData(api.getRecoData());
                        }
                    }

                    return api;
                }
            }
        } catch (Exception e) {
            Log.e("GET_API", "Error get Api: " + e.getMessage());
        }

        return null;
    }

    /**
     * Same construction as getProgramRelateds, against the documental recommendation path, with
     * relatedUrl placed after /v/ instead of a program id after /pr/.
     */
    public static Api getDocumentalRelateds(Context context, String relatedUrl) {
        try {
            String url = "https://recomsys.rtve.es/recommendation/documental?source=apps&item=/v/" + relatedUrl;

            if (DeviceUtils.getDeviceId(context, true) != null) {
                url += "&did=" + DeviceUtils.getDeviceId(context, true);
            }

            if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().getUID() != null && PreferencesManager.getBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", false)) {
                String uid = new String(Base64.decode(GigyaUtils.getUserInfo().getUID().getBytes(), Base64.NO_WRAP));
                url += "&uid=" + uid;
            }

            Response<Api> response = getCustomRetrofit().create(Clients.class).getApi(url).execute();
            if (response.body() != null) {
                Api api = response.body();

                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {

                    // PASS RECODATA TO EACH ITEM
                    if (api.getRecoData() != null) {
                        for (Item item : api.getPage().getItems()) {
                            item.setRecoData(api.getRecoData());
                        }
                    }

                    return api;
                }
            }
        } catch (Exception e) {
            Log.e("GET_API", "Error get Api: " + e.getMessage());
        }

        return null;
    }

    /**
     * Same construction as getDocumentalRelateds, against the film recommendation path.
     */
    public static Api getPeliculasRelateds(Context context, String relatedUrl) {
        try {
            String url = "https://recomsys.rtve.es/recommendation/film?source=apps&item=/v/" + relatedUrl;

            if (DeviceUtils.getDeviceId(context, true) != null) {
                url += "&did=" + DeviceUtils.getDeviceId(context, true);
            }

            if (GigyaUtils.isLogin() && GigyaUtils.getUserInfo() != null && GigyaUtils.getUserInfo().getUID() != null && PreferencesManager.getBoolean("com.sytenex.androidtv.NOTICE_OF_PRIVACY", false)) {
                String uid = new String(Base64.decode(GigyaUtils.getUserInfo().getUID().getBytes(), Base64.NO_WRAP));
                url += "&uid=" + uid;
            }

            Response<Api> response = getCustomRetrofit().create(Clients.class).getApi(url).execute();
            if (response.body() != null) {
                Api api = response.body();

                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {

                    // PASS RECODATA TO EACH ITEM
                    if (api.getRecoData() != null) {
                        for (Item item : api.getPage().getItems()) {
                            item.setRecoData(api.getRecoData());
                        }
                    }

                    return api;
                }
            }
        } catch (Exception e) {
            Log.e("GET_API", "Error get Api: " + e.getMessage());
        }

        return null;
    }

    public static List<Item> getItems(String url) {
        try {
            // The body is a bare list rather than an Api envelope; an empty list is treated like a
            // failure and yields null, and no recoData is involved.
            Response<List<Item>> response = getCustomRetrofit().create(Clients.class).getItems(url).execute();
            if (response.body() != null && !response.body().isEmpty()) {
                return response.body();
            }
        } catch (Exception e) {
            Log.e("GET_ITEMS", "Error get Items: " + e.getMessage());
        }

        return null;
    }


    /*************/
    /** GIGYA  **/
    /***********/

    public static Api myFavorites(int page) {
        try {
            // The Madrid time handed to getXTVToken is read fresh on every call; the literal
            // arguments are passed through unchanged to the Gigya client.
            Response<Api> response = getGigyaRetrofit().create(GigyaClients.class).myFavorites(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")))), "ALACARTA", page, "tve").execute();
            if (response.body() != null) {
                Api api = response.body();
                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {
                    // Unlike getApi, no recoData is copied onto the favorite items; an empty
                    // favorites page returns null.
                    return api;
                }
            }
        } catch (Exception e) {
            Log.e("MY_FAVORITES", "Error My Favorites: " + e.getMessage());
        }

        return null;
    }

    public static boolean delFavorite(String id) {
        try {
            DelFavoriteBody body = new DelFavoriteBody();
            body.setIdProgram(id);
            // Success means only that a body came back; its content is not inspected. A non-2xx
            // reply has no body and so returns false, as does an exception.
            if (getGigyaRetrofit().create(GigyaClients.class).delFavorite(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")))), "ALACARTA", body).execute().body() != null) {
                return true;
            }
        } catch (Exception e) {
            Log.e("DEL_FAVORITE", "Error Delete Favorite: " + e.getMessage());
        }

        return false;
    }

    public static boolean addFavorite(String id) {
        try {
            AddFavoriteBody body = new AddFavoriteBody();
            body.setIdProgram(id);
            // Same success rule as delFavorite: any non-null body counts as added.
            if (getGigyaRetrofit().create(GigyaClients.class).addFavorite(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")))), "ALACARTA", body).execute().body() != null) {
                return true;
            }
        } catch (Exception e) {
            Log.e("ADD_FAVORITE", "Error Add Favorite: " + e.getMessage());
        }

        return false;
    }

    public static boolean addItemToList(String itemId, String listId) {
        try {
            AddItemToListBody body = new AddItemToListBody();
            body.setIdList(listId);
            AddItemToListItemBody itemBody = new AddItemToListItemBody();
            itemBody.setId(itemId);
            // toUpperCase on the literal produces VIDEO; delFromList sends the same tipology value
            // for removal.
            itemBody.setTipology("video".toUpperCase());
            body.setItem(itemBody);
            // Success is judged as in delFavorite, by a non-null body alone.
            if (getGigyaRetrofit().create(GigyaClients.class).addItemToList(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")))), "ALACARTA", body).execute().body() != null) {
                return true;
            }
        } catch (Exception e) {
            Log.e("ADD_LIST", "Error Add Item List: " + e.getMessage());
        }

        return false;
    }

    public static boolean delFromList(String cmsId, String listId) {
        try {
            DeleteFromListBody body = new DeleteFromListBody();
            body.setIdList(listId);
            // Removal is keyed by cmsId and list id on a flat body, while addItemToList puts the
            // item id inside a nested item body.
            body.setCmsId(cmsId);
            body.setTipology("video".toUpperCase());
            if (getGigyaRetrofit().create(GigyaClients.class).deleteFromList(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")))), "ALACARTA", body).execute().body() != null) {
                return true;
            }
        } catch (Exception e) {
            Log.e("DEL_FROM_LIST", "Error Delete From List: " + e.getMessage());
        }

        return false;
    }

    public static Api myListsContent(String listId, int page) {
        try {
            // Note the argument order passed to the client: listId comes before the literal and
            // the page number last.
            Response<Api> response = getGigyaRetrofit().create(GigyaClients.class).myListsContent(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")))), listId, "ALACARTA", page).execute();
            if (response.body() != null) {
                Api api = response.body();
                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {
                    return api;
                }
            }
        } catch (Exception e) {
            Log.e("MY_LISTS_CONTENT", "Error My Lists Content: " + e.getMessage());
        }

        return null;
    }

    public static Api myListsContents(String listId, List<Item> itemList) {
        try {
            // Joins the item ids with commas and no trailing comma: ids 11, 12 and 13 give
            // 11,12,13. A null itemList throws inside the try and returns null.
            StringBuilder cmsIds = new StringBuilder();
            for (int i = 0; i < itemList.size(); i++) {
                Item item = itemList.get(i);
                if (i == itemList.size() - 1) {
                    cmsIds.append(item.getId());
                } else {
                    cmsIds.append(item.getId()).append(",");
                }
            }

            // The joined id string replaces the page number used by myListsContent, so this asks
            // about specific items in the list rather than a page of it.
            Response<Api> response = getGigyaRetrofit().create(GigyaClients.class).myListsContents(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")))), listId, "ALACARTA", cmsIds.toString()).execute();
            if (response.body() != null) {
                Api api = response.body();
                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {
                    return api;
                }
            }
        } catch (Exception e) {
            Log.e("MY_LISTS_CONTENTS", "Error My Lists Contents: " + e.getMessage());
        }

        return null;
    }

    public static void getAndSaveInfoUser() {
        try {
            Response<GigyaUser> response = getGigyaRetrofit().create(GigyaClients.class).getInfoUser(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")))), "ALACARTA").execute();
            if (response.body() != null) {
                // Only a non-null body is written; a failed request leaves any value already
                // stored under this key untouched, and nothing is returned to the caller.
                Storo.put("com.sytenex.androidtv.key_login_user_info", response.body()).execute();
            }
        } catch (Exception e) {
            Log.e("GET_INFO_USER", "Error Get Info User: " + e.getMessage());
        }
    }

    public static DateTime getMadridDateTime() {
        // Starts from the device clock in Europe/Madrid so that any failure below still returns a
        // usable time instead of null.
        DateTime currentDateTime = DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")));
        try {
            Response<ResponseBody> dateTimeResponse = getCustomRetrofit().create(Clients.class).getDateTime(API_DATETIME_URL).execute();
            if (dateTimeResponse.body() != null) {
                String text = dateTimeResponse.body().string();
                // The text is read as Madrid local time; Joda's parseDateTime throws when the text
                // does not match the pattern completely, even with a trailing newline, and the
                // catch then keeps the device-clock value.
                DateTimeFormatter fmt = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").withZone(DateTimeZone.forID("Europe/Madrid"));
                currentDateTime = fmt.parseDateTime(text);
            }
        } catch (Exception e) {
            Log.e("GET_MADRID_DATETIME", "Error get Madrid DateTime: " + e.getMessage());
        }

        return currentDateTime;
    }


    /****************/
    /** RETROFIT  **/
    /**************/

    private static Retrofit getApiRetrofit() {
        // A new Retrofit is built on every call; Calls caches no instance, so each request runs
        // the builder and converter setup again.
        return new Retrofit.Builder()
                .client(HttpClient.getRetrofitHttpClient())
                .baseUrl(API_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Built the same way as getApiRetrofit, differing only in the base URL.
     */
    private static Retrofit getGigyaRetrofit() {
        return new Retrofit.Builder()
                .client(HttpClient.getRetrofitHttpClient())
                .baseUrl(WS_GIGYA_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    private static Retrofit getCustomRetrofit() {
        // Used for requests whose address comes from a caller's url argument or from a constant in
        // this class, such as getEstructura, getPortada, getSearch, getVideoStats and the DRM
        // calls.
        return new Retrofit.Builder()
                .client(HttpClient.getRetrofitHttpClient())
                .baseUrl("https://www.custom-url.com")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }


    /*************/
    /** METHODS **/
    /***********/

    public static Item getProgram(String programId) {
        // Stays null unless a non-empty page arrives; unlike getApi, no recoData is copied onto
        // the returned item.
        Item program = null;

        try {
            Response<Api> response = getApiRetrofit().create(Clients.class).getProgram(programId).execute();
            if (response.body() != null) {
                Api api = response.body();

                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {
                    program = api.getPage().getItems().get(0);
                }
            }
        } catch (Exception e) {
            Log.e("GET_PROGRAM", "Error get Program: " + e.getMessage());
        }

        return program;
    }

    public static Item getVideo(String videoId) {
        Item video = null;

        try {
            // A null or empty id skips the request entirely and returns null.
            if (videoId != null && !videoId.isEmpty()) {
                Response<Api> response = getApiRetrofit().create(Clients.class).getVideo(videoId).execute();
                if (response.body() != null) {
                    Api api = response.body();

                    if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {
                        video = api.getPage().getItems().get(0);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("GET_VIDEO", "Error get Video: " + e.getMessage());
        }

        return video;
    }

    /**
     * Returns null when item is null or has no seasons; otherwise a new list, which can be empty
     * when no season has episodes. The item's own season list is not modified.
     */
    public static List<Item> getSeasons(Item item, String order) {
        try {
            if (item != null && item.getSeasons() != null && !item.getSeasons().isEmpty()) {
                List<Item> seasons = new ArrayList<>();
                for (Item seasonItem : item.getSeasons()) {
                    // Seasons with zero episodes are dropped: seasons with 10, 0 and 5 episodes
                    // give a list of the first and third.
                    if (seasonItem.getNumEpisodes() > 0) {
                        seasons.add(seasonItem);
                    }
                }

                // SORT BY N SEASON ASC Y DESC
                if (order != null) {
                    // Only the exact strings orden,ASC and orden,DESC sort; any other value, and a
                    // null order, keeps the order of item.getSeasons().
                    switch (order) {
                        case "orden,ASC":
                            Collections.sort(seasons, new SeasonComparatorAsc());
                            break;
                        case "orden,DESC":
                            Collections.sort(seasons, new SeasonComparatorDesc());
                            break;
                    }
                }

                return seasons;
            }
        } catch (Exception e) {
            Log.e("GET_PROGRAM_SEASONS", "Error get Program Seasons: " + e.getMessage());
        }

        return null;
    }

    public static CustomPortada getPortada(String url) {
        try {
            Response<CustomPortada> response = getCustomRetrofit().create(Clients.class).getPortada(url).execute();
            // A portada with no rows counts as a failure and yields null.
            if (response.body() != null && response.body().getRows() != null && !response.body().getRows().isEmpty()) {
                return response.body();
            }
        } catch (Exception e) {
            Log.e("GET_PORTADA", "Error get Portada: " + e.getMessage());
        }

        return null;
    }

    public static Search getSearch(String url) {
        try {
            Response<Search> response = getCustomRetrofit().create(Clients.class).getSearch(url).execute();
            // A reply with neither programs nor videos returns null, so an empty search and a
            // failed search look the same to the caller.
            if (response.body() != null && (response.body().hasPrograms() || response.body().hasVideos())) {
                return response.body();
            }
        } catch (Exception e) {
            Log.e("GET_SEARCH", "Error get Search: " + e.getMessage());
        }

        return null;
    }

    public static Api getSeasonItems(String programId, String seasonId, int page, String sortField, int pageSize) {
        try {
            // The parameters reach Clients.getSeasonVideos in the order page, sortField, pageSize,
            // which differs from this method's own order.
            Response<Api> response = getApiRetrofit().create(Clients.class).getSeasonVideos(programId, seasonId, page, sortField, pageSize).execute();
            if (response.body() != null) {
                Api api = response.body();

                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {
                    return api;
                }
            }
        } catch (Exception e) {
            Log.e("GET_SEASONS_ITEMS", "Error get Seasons Items: " + e.getMessage());
        }

        return null;
    }

    /**
     * The argument order differs from the Clients call, which takes page before sortField.
     * Keep this mapping if either signature changes.
     */
    public static Api getProgramVideos(String programId, int type, String sortField, int page, int pageSize) {
        try {
            // Returns the whole Api envelope; an empty page yields null, which callers can use to
            // stop paging.
            Response<Api> response = getApiRetrofit().create(Clients.class).getProgramVideos(programId, type, page, sortField, pageSize).execute();
            if (response.body() != null) {
                Api api = response.body();

                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {
                    return api;
                }
            }
        } catch (Exception e) {
            Log.e("GET_PROGRAM_VIDEOS", "Error get Program Videos: " + e.getMessage());
        }

        return null;
    }

    /**
     * The Clients call takes page before sortField, unlike this method's parameter list.
     */
    public static Api getProgramVideos(String programId, int type1, int type2, int type3, int type4, String sortField, int page) {
        try {
            // Four type filters are passed separately; there is no pageSize argument in this
            // overload.
            Response<Api> response = getApiRetrofit().create(Clients.class).getProgramVideos(programId, type1, type2, type3, type4, page, sortField).execute();
            if (response.body() != null) {
                Api api = response.body();

                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {
                    return api;
                }
            }
        } catch (Exception e) {
            Log.e("GET_PROGRAM_VIDEOS", "Error get Program Videos: " + e.getMessage());
        }

        return null;
    }

    public static List<Item> getNextVideos(String url) {
        try {
            Response<Api> response = getApiRetrofit().create(Clients.class).getNextVideos(url).execute();
            if (response.body() != null) {
                Api api = response.body();

                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {
                    // Returns the raw item list rather than the Api envelope, and no recoData is
                    // copied.
                    return api.getPage().getItems();
                }
            }
        } catch (Exception e) {
            Log.e("GET_NEXT_VIDEOS", "Error get Next Videos: " + e.getMessage());
        }

        return null;
    }

    public static int getCodeVideoResolved(String url) {
        try {
            // Retrofit's execute() does not throw on error statuses, so codes such as 404 or 500
            // are returned as they are; -1 means no reply was received at all.
            Response<ResponseBody> videoResponse = getCustomRetrofit().create(Clients.class).getVideoResponse(url).execute();
            if (videoResponse != null) {
                return videoResponse.code();
            }
        } catch (Exception e) {
            Log.e("GET_CODE_VIDEO_RESOLVED", "Error GET Code Video Resolved: " + e.getMessage());
        }

        return -1;
    }

    public static List<Item> getSearchTags(String url) {
        try {
            Response<Page> response = getCustomRetrofit().create(Clients.class).getSearchTags(url).execute();
            // Only the page's item list is returned; null when the page or its items are absent or
            // empty.
            if (response.body() != null && response.body().getItems() != null && !response.body().getItems().isEmpty()) {
                return response.body().getItems();
            }
        } catch (Exception e) {
            Log.e("GET_SEARCH_TAGS", "Error Get Search Tags: " + e.getMessage());
        }

        return null;
    }

    public static NowNext getNowNext(String channelId) {
        try {
            Response<NowNext> nowNextResponse = getCustomRetrofit().create(Clients.class).getNowNext(channelId).execute();
            // Requires only a non-null getEmisiones(); an empty list of emisiones is still
            // returned as a result.
            if (nowNextResponse.body() != null && nowNextResponse.body().getEmisiones() != null) {
                return nowNextResponse.body();
            }
        } catch (Exception e) {
            Log.e("GET_NOW_NEXT", "Error Get NowNext: " + e.getMessage());
        }

        return null;
    }

    public static Stats getVideoStats(String videoId) {
        try {
            // The video id is formatted into WS_VIDEO_STATS_URL and the full address is handed to
            // the client.
            Response<Stats> response = getCustomRetrofit().create(Clients.class).getVideoStats(String.format(WS_VIDEO_STATS_URL, videoId)).execute();
            if (response.body() != null && response.body().getPage() != null && !response.body().getPage().getItems().isEmpty()) {
                return response.body();
            }
        } catch (Exception e) {
            Log.e("GET_VIDEO_STATS", "Error Get Video Stats: " + e.getMessage());
        }

        return null;
    }

    public static DrmResponse getDRMResponse(String videoId) {
        try {
            // Returns the whole DRM reply with no check on its fields; getDRMLicenseUrl makes the
            // same request when only the Widevine URL is needed.
            Response<DrmResponse> response = getCustomRetrofit().create(Clients.class).getDRMResponse(String.format(DRM_LICENSE_URL, videoId)).execute();
            if (response.body() != null) {
                return response.body();
            }
        } catch (Exception e) {
            Log.e("GET_DRM_RESPONSE", "Error GET DRM Response: " + e.getMessage());
        }

        return null;
    }

    public static String getDRMLicenseUrl(String videoId) {
        try {
            // Each call issues its own request; nothing from getDRMResponse is reused. A reply
            // without a Widevine URL returns null.
            Response<DrmResponse> response = getCustomRetrofit().create(Clients.class).getDRMResponse(String.format(DRM_LICENSE_URL, videoId)).execute();
            if (response.body() != null && response.body().getWidevineURL() != null) {
                return response.body().getWidevineURL();
            }
        } catch (Exception e) {
            Log.e("GET_DRM_LICENSE_URL", "Error GET DRM License Url: " + e.getMessage());
        }

        return null;
    }

    /**
     * The reply is kept only when it carries both a device id and a PIN code, the two values that
     * tvSearchToken takes.
     */
    public static TvSetDevice tvSetDevice() {
        try {
            Response<TvSetDevice> response = getGigyaRetrofit().create(GigyaClients.class).tvSetDevice().execute();
            if (response.body() != null && response.body().getDeviceID() != null && response.body().getDevicePinCode() != null) {
                return response.body();
            }
        } catch (Exception e) {
            Log.e("TV_SET_DEVICE", "Error Tv Set Device: " + e.getMessage());
        }

        return null;
    }

    public static TvToken tvSearchToken(String deviceId, String devicePinCode) {
        try {
            // The client takes the PIN code before the device id, the reverse of this method's
            // parameter order.
            Response<TvToken> response = getGigyaRetrofit().create(GigyaClients.class).tvSearchToken(devicePinCode, deviceId).execute();
            // A reply without a token returns null, the same as a failed request.
            if (response.body() != null && response.body().getToken() != null) {
                return response.body();
            }
        } catch (Exception e) {
            Log.e("TV_SEARCH_TOKEN", "Error Tv Search Token: " + e.getMessage());
        }

        return null;
    }

    public static void tvRefreshToken() {
        try {
            Response<TvToken> response = getGigyaRetrofit().create(GigyaClients.class).tvRefreshToken(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid"))))).execute();
            if (response.body() != null && response.body().getToken() != null) {
                // Only a reply carrying a token overwrites login_token; on any failure the stored
                // token stays as it was.
                PreferencesManager.setString("com.sytenex.androidtv.login_token", response.body().getToken());
            }
        } catch (Exception e) {
            Log.e("TV_REFRESH_TOKEN", "Error Tv Refresh Token: " + e.getMessage());
        }
    }

    public static boolean tvDeleteDevice() {
        try {
            // Success requires status 200 exactly; any other code, including other 2xx codes,
            // returns false.
            if (getGigyaRetrofit().create(GigyaClients.class).tvDeleteDevice(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid"))))).execute().code() == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch (Exception e) {
            Log.e("TV_DELETE_DEVICE", "Error Tv Delete Device: " + e.getMessage());
        }

        return false;
    }

    public static Api getHistoric(final int page) {
        try {
            // This overload pages through the history by page number; the String overload below
            // asks by id.
            Response<Api> response = getGigyaRetrofit().create(GigyaClients.class).getHistoric(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")))), page).execute();
            if (response.body() != null) {
                Api api = response.body();
                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {
                    return api;
                }
            }
        } catch (Exception e) {
            Log.e("GET_HISTORIC", "Error get Historic: " + e.getMessage());
        }

        return null;
    }

    public static Api getHistoric(final String id) {
        try {
            // Same checks as the paged overload, with an id sent in place of the page number.
            Response<Api> response = getGigyaRetrofit().create(GigyaClients.class).getHistoric(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")))), id).execute();
            if (response.body() != null) {
                Api api = response.body();
                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {
                    return api;
                }
            }
        } catch (Exception e) {
            Log.e("GET_HISTORIC", "Error get Historic: " + e.getMessage());
        }

        return null;
    }

    /**
     * Returns a map from item id to the server's history entry for the given items, or null when
     * the reply has no items or fails.
     */
    public static HashMap<String, Item> getHistoricIds(List<Item> items) {
        try {
            // Ids are joined with commas and no trailing comma, as in myListsContents: ids 7 and 9
            // give 7,9.
            StringBuilder cmsIds = new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                if (i == items.size() - 1) {
                    cmsIds.append(item.getId());
                } else {
                    cmsIds.append(item.getId()).append(",");
                }
            }

            Response<Api> response = getGigyaRetrofit().create(GigyaClients.class).getHistoricIds(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")))), cmsIds.toString()).execute();
            if (response.body() != null) {
                Api api = response.body();
                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {

                    HashMap<String, Item> historicMap = new HashMap<>();
                    for (Item historicItem : api.getPage().getItems()) {
                        // Duplicate ids keep the last entry in page order, because put replaces
                        // the earlier one.
                        historicMap.put(historicItem.getId(), historicItem);
                    }
                    return historicMap;
                }
            }
        } catch (Exception e) {
            Log.e("GET_HISTORIC_IDS", "Error Get Historic Ids: " + e.getMessage());
        }

        return null;
    }

    public static void setHistoric(SetHistoricBody body) {
        try {
            // The response is ignored and failures are only logged, so the caller cannot learn
            // whether the history entry was saved.
            getGigyaRetrofit().create(GigyaClients.class).setHistoric(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")))), body).execute();
        } catch (Exception e) {
            Log.e("SET_HISTORIC", "Error set Historic: " + e.getMessage());
        }
    }

    public static Api deleteHistoric(final String id) {
        try {
            // A reply with an empty page returns null, the same value a failed request gives.
            Response<Api> response = getGigyaRetrofit().create(GigyaClients.class).deleteHistoric(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")))), id).execute();
            if (response.body() != null) {
                Api api = response.body();
                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {
                    return api;
                }
            }
        } catch (Exception e) {
            Log.e("DELETE_HISTORIC", "Error Delete Historic: " + e.getMessage());
        }

        return null;
    }

    public static Api resumeHistoricId(String historicId) {
        try {

            // Returns the Api envelope only when its page lists at least one item; otherwise null.
            Response<Api> response = getGigyaRetrofit().create(GigyaClients.class).resumeHistoricId(GigyaUtils.getXTVToken(DateTime.now(DateTimeZone.forTimeZone(TimeZone.getTimeZone("Europe/Madrid")))), historicId).execute();
            if (response.body() != null) {
                Api api = response.body();
                if (api.getPage() != null && api.getPage().getItems() != null && !api.getPage().getItems().isEmpty()) {
                    return api;
                }
            }
        } catch (Exception e) {
            Log.e("RESUME_HISTORIC_ID", "Error Resume Historic Id: " + e.getMessage());
        }

        return null;
    }

    public static Api getPublicidad(String videoId){
        try {
            // The video id is formatted into WS_PUBLICIDAD, and the reply counts only with a page
            // holding at least one item.
            Response<Api> response = getCustomRetrofit().create(Clients.class).getPublicidad(String.format(WS_PUBLICIDAD, videoId)).execute();
            if (response.body() != null && response.body().getPage() != null && response.body().getPage().getItems() != null && !response.body().getPage().getItems().isEmpty()) {
                return response.body();
            }
        } catch (Exception e) {
            Log.e("GET_PUBLICIDAD", "Error Get Publicidad: " + e.getMessage());
        }

        return null;
    }

    /**
     * Follows one redirect of channelUrl by hand and derives the HLS DVR variant of the target,
     * returning the input, the DVR address or null.
     */
    public static String getLiveDVRRedirect(String channelUrl){
        HttpURLConnection http = null;
        try {
            URL url = new URL(channelUrl);
            http = (HttpURLConnection)url.openConnection();
            // Redirects are not followed automatically so that the Location header of a 301 or 302
            // can be read here.
            http.setInstanceFollowRedirects(false);
            http.connect();
            http.getInputStream();

            // Only 301 and 302 are handled; any other status, such as 200 or 307, returns
            // channelUrl unchanged.
            if (http.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || http.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                String newUrl = http.getHeaderField("Location");

                // replace changes every occurrence of .m3u8 in the address: a Location ending in
                // live.m3u8 becomes live_dvr.m3u8.
                channelUrl = newUrl.replace(".m3u8", "_dvr.m3u8");

                // The DVR address is probed with a separate request; only a status equal to
                // Constants.WS_NOT_FOUND rejects it, so -1 from a failed probe or any other status
                // keeps it.
                int videoErrorCode = getCodeVideoResolved(channelUrl);
                if (Constants.WS_NOT_FOUND == videoErrorCode) {
                    channelUrl = null;
                }
            }
        } catch (Exception ex) {
        } finally {
            // An exception anywhere above returns channelUrl as it stood at that point; the
            // connection is disconnected on every path once it was opened.
            if (http != null) {
                http.disconnect();
            }
        }

        return channelUrl;
    }

    /**
     * DASH counterpart of getLiveDVRRedirect: same manual redirect, probe and null-on-not-found
     * steps, with the manifest suffix rewritten instead.
     */
    public static String getLiveDVRDashRedirect(String channelUrl){
        HttpURLConnection http = null;
        try {
            URL url = new URL(channelUrl);
            http = (HttpURLConnection)url.openConnection();
            http.setInstanceFollowRedirects(false);
            http.connect();
            http.getInputStream();

            if (http.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || http.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                String newUrl = http.getHeaderField("Location");

                // Example: a Location ending in live.mpd becomes live_dvr.mpd; every .mpd in the
                // address is replaced.
                channelUrl = newUrl.replace(".mpd", "_dvr.mpd");

                int videoErrorCode = getCodeVideoResolved(channelUrl);

                if (Constants.WS_NOT_FOUND == videoErrorCode) {
                    channelUrl = null;
                }
            }
        } catch (Exception ex) {
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }

        return channelUrl;
    }

    /**
     * Resolves a single redirect and returns its Location, optionally with the channel id appended
     * as an id query parameter when anitkodi is true.
     */
    public static String getZotanerRedirect(final Context context, String channelUrl, String channelId, boolean anitkodi){
        HttpURLConnection http = null;
        try {
            URL url = new URL(channelUrl);
            http = (HttpURLConnection)url.openConnection();
            http.setInstanceFollowRedirects(false);
            http.connect();
            http.getInputStream();

            if (http.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || http.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                String newUrl = http.getHeaderField("Location");

                // The separator follows any existing query: a Location without ? gets ?id=, one
                // that already has ? gets &id=. For channelId abc and a Location ending a.m3u8?x=1
                // the result ends a.m3u8?x=1&id=abc.
                return anitkodi ? newUrl + (newUrl.contains("?") ? "&" : "?") + "id=" + channelId : newUrl;
            }
        } catch (Exception ex) {
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }

        // Reached when the status is not 301 or 302, or when an exception was thrown; either way
        // the input URL comes back unchanged.
        return channelUrl;
    }

    public static Locale getLocale(){
        try {
            Response<Locale> response = getCustomRetrofit().create(Clients.class).getLocale(GET_LOCALE_URL).execute();
            // A body without a locale value is treated as failure and yields null.
            if (response.body() != null && response.body().getLocale() != null) {
                return response.body();
            }
        } catch (Exception e) {
            Log.e("GET_LOCALE", "Error Get Locale: " + e.getMessage());
        }

        return null;
    }
}
