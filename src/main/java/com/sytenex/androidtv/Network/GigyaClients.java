/*
 * Declares the Retrofit endpoints for the user-account service. One group pairs a TV by PIN and
 * gets, refreshes or deletes its TvToken. The other group sends that token in the x-tv-token
 * header to read and edit watch history, favourites and user lists, and to fetch the user profile.
 * Retrofit turns each method into a Call that runs only when executed or enqueued, and every
 * endpoint sends the same fixed User-Agent header. Paths that begin with a slash resolve against
 * the host root, while the others are appended to the base URL, so the two groups can live under
 * different prefixes of one host.
 */
package com.sytenex.androidtv.Network;

import com.sytenex.androidtv.ApiObject.Api.Api;
import com.sytenex.androidtv.ApiObject.Gigya.AddFavoriteBody;
import com.sytenex.androidtv.ApiObject.Gigya.AddItemToListBody;
import com.sytenex.androidtv.ApiObject.Gigya.DelFavoriteBody;
import com.sytenex.androidtv.ApiObject.Gigya.DeleteFromListBody;
import com.sytenex.androidtv.ApiObject.Gigya.GigyaUser;
import com.sytenex.androidtv.ApiObject.Gigya.SetHistoricBody;
import com.sytenex.androidtv.ApiObject.Gigya.TvSetDevice;
import com.sytenex.androidtv.ApiObject.Gigya.TvToken;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GigyaClients {

    /**
     * Sends the current token in x-tv-token and receives a TvToken in return.
     */
    @GET("/usuarios/services/TV/tvRefreshToken")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<TvToken> tvRefreshToken(
            @Header("x-tv-token") String xTvToken);

    /**
     * Unlike most calls here, it sends no token header, only the PIN code and device ID as query
     * parameters.
     */
    @GET("/usuarios/services/TV/tvSearchToken")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<TvToken> tvSearchToken(
            @Query("pinCode") String pinCode,
            @Query("deviceID") String deviceID);

    /**
     * The only call here with no parameters at all: it sends nothing beyond the fixed User-Agent
     * and returns a TvSetDevice.
     */
    @GET("/usuarios/services/TV/tvSetDevice")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<TvSetDevice> tvSetDevice(
    );

    @GET("/usuarios/services/TV/tvDeleteDevice")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<Object> tvDeleteDevice(
            @Header("x-tv-token") String xTvToken);

    /**
     * Retrofit fills {IdAsset} from idAsset and URL-encodes it, and the trailing slash stays part
     * of the path.
     */
    @GET("deleteHistoric/{IdAsset}/")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<Api> deleteHistoric(
            @Header("x-tv-token") String XTvToken,
            @Path("IdAsset") String idAsset
    );

    @GET("resumeHistoricId/{IdAsset}/")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<Api> resumeHistoricId(
            @Header("x-tv-token") String XTvToken,
            @Path("IdAsset") String idAsset
    );

    /**
     * historic_array goes out as one query string, so the caller must join the IDs itself before
     * calling.
     */
    @GET("getHistoricIds")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<Api> getHistoricIds(@Header("x-tv-token") String XTvToken,
                             @Query("historic_array") String array
    );

    /**
     * Both getHistoric overloads keep tipology=VIDEO fixed in the path, and Retrofit appends the
     * annotated query to it, so page 2 gives getHistoric?tipology=VIDEO&page=2.
     */
    @GET("getHistoric?tipology=VIDEO")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<Api> getHistoric(
        @Header("x-tv-token") String XTvToken,
        @Query("page") int page
    );

    /**
     * Same endpoint, filtered by programRef instead of paged; Java picks the overload by the type
     * of the second argument, int or String.
     */
    @GET("getHistoric?tipology=VIDEO")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<Api> getHistoric(@Header("x-tv-token") String XTvToken,
                          @Query("programRef") String programRef);

    /**
     * Pages through one list's contents: lista_id selects the list, and App is passed through as a
     * query value.
     */
    @GET("myLists/{lista_id}/contents?tipology=VIDEO")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<Api> myListsContent(@Header("x-tv-token") String XTvToken,
                             @Path("lista_id") String lista_id,
                             @Query("App") String App,
                             @Query("page") int page
    );

    /**
     * Unlike myListsContent, this asks for specific contents, joined by the caller into
     * contents_array, rather than for a page.
     */
    @GET("myLists/{lista_id}/contents?tipology=VIDEO")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<Api> myListsContents(@Header("x-tv-token") String XTvToken,
                              @Path("lista_id") String lista_id,
                              @Query("App") String App,
                              @Query("contents_array") String array
    );
    
    @GET("getInfoUser")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<GigyaUser> getInfoUser(@Header("x-tv-token") String XTvToken,
                                @Query("App") String App
    );

    /**
     * The favourite and list writes below are POSTs whose body object is serialised by the
     * Retrofit converter; the Object result type means no model class is bound to the reply.
     */
    @POST("addFavorites")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<Object> addFavorite(@Header("x-tv-token") String XTvToken,
                             @Query("App") String App,
                             @Body AddFavoriteBody addFavoriteBody
    );

    @POST("delFavorites")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<Object> delFavorite(@Header("x-tv-token") String XTvToken,
                             @Query("App") String App,
                             @Body DelFavoriteBody delFavoriteBody
    );

    /**
     * Combines paging with a media filter, and both go out as plain query parameters.
     */
    @GET("myFavorites")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<Api> myFavorites(@Header("x-tv-token") String XTvToken,
                          @Query("App") String App,
                          @Query("page") int page,
                          @Query("media") String media
    );

    @POST("setHistoric")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<Api> setHistoric(@Header("x-tv-token") String XTvToken,
                          @Body SetHistoricBody setHistoricBody
    );

    @POST("addToList")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<Object> addItemToList(@Header("x-tv-token") String XTvToken,
                               @Query("App") String App,
                               @Body AddItemToListBody addItemToListBody
    );

    @POST("delFromList")
    @Headers({"User-Agent: App-RtvePlay-Android"})
    Call<Object> deleteFromList(@Header("x-tv-token") String XTvToken,
                                @Query("App") String App,
                                @Body DeleteFromListBody deleteFromListBody
    );

}
