package com.sytenex.androidtv.Network;

import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Api.Item;
import com.sytenex.androidtv.ApiObject.Api.NowNext;
import com.sytenex.androidtv.ApiObject.Api.Page;
import com.sytenex.androidtv.ApiObject.Api.Search;
import com.sytenex.androidtv.ApiObject.Drm.DrmResponse;
import com.sytenex.androidtv.ApiObject.Estructura.CustomPortada;
import com.sytenex.androidtv.ApiObject.Estructura.Estructura;
import com.sytenex.androidtv.ApiObject.Estructura.Locale;
import com.sytenex.androidtv.ApiObject.Stats.Stats;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit endpoints for the structure and the content API. Most calls take the absolute URL the
 * structure or a constant gives (@Url replaces the base URL); the programme, video and season
 * calls are paths under the API base URL.
 */
public interface Clients {

    /*****************/
    /** ABSOLUTE URL **/
    /*****************/

    @GET
    Call<Estructura> getEstructura(@Url String url);

    @GET
    Call<Locale> getLocale(@Url String url);

    @GET
    Call<Api> getApi(@Url String url);

    /**
     * The page number is appended as a page query parameter to whatever query the URL has.
     */
    @GET
    Call<Api> getApiWithPage(@Url String url,
                             @Query("page") int page);

    /**
     * For URLs that answer with a bare JSON array of items.
     */
    @GET
    Call<List<Item>> getItems(@Url String url);

    @GET
    Call<CustomPortada> getPortada(@Url String url);

    @GET
    Call<Search> getSearch(@Url String url);

    /**
     * The tags URL answers with a page object at the top level, not wrapped in an Api.
     */
    @GET
    Call<Page> getSearchTags(@Url String url);

    @GET
    Call<NowNext> getNowNext(@Url String url);

    @GET
    Call<Api> getNextVideos(@Url String url);

    @GET
    Call<Api> getPublicidad(@Url String url);

    @GET
    Call<Stats> getVideoStats(@Url String url);

    @GET
    Call<DrmResponse> getDRMResponse(@Url String url);

    /**
     * Plain text, read as it is.
     */
    @GET
    Call<ResponseBody> getDateTime(@Url String url);

    /**
     * Only the status code is used; the body is never read.
     */
    @GET
    Call<ResponseBody> getVideoResponse(@Url String url);


    /*************/
    /** API PATH **/
    /*************/

    @GET("programas/{programId}.json")
    Call<Api> getProgram(@Path("programId") String programId);

    @GET("videos/{videoId}.json")
    Call<Api> getVideo(@Path("videoId") String videoId);

    /**
     * A programme's videos of one type (e.g. 39816, complete episodes), one page of the given size
     * in the given sort ("field,asc" or "field,desc").
     */
    @GET("programas/{programId}/videos.json")
    Call<Api> getProgramVideos(@Path("programId") String programId,
                               @Query("type") int type,
                               @Query("page") int page,
                               @Query("sort") String sort,
                               @Query("size") int size);

    /**
     * A programme's videos of any of four types (the clip types), sent as a repeated type
     * parameter.
     */
    @GET("programas/{programId}/videos.json")
    Call<Api> getProgramVideos(@Path("programId") String programId,
                               @Query("type") int type1,
                               @Query("type") int type2,
                               @Query("type") int type3,
                               @Query("type") int type4,
                               @Query("page") int page,
                               @Query("sort") String sort);

    @GET("programas/{programId}/temporadas/{seasonId}/videos.json")
    Call<Api> getSeasonVideos(@Path("programId") String programId,
                              @Path("seasonId") String seasonId,
                              @Query("page") int page,
                              @Query("sort") String sort,
                              @Query("size") int size);
}
