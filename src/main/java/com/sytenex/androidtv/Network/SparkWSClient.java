/*
 * Retrofit interface for the get_previews POST endpoint, resolved against the base URL of whatever
 * Retrofit instance creates it.
 */
package com.sytenex.androidtv.Network;

import com.google.gson.internal.LinkedTreeMap;
import com.sytenex.androidtv.ApiObject.Api.SparkGetPreviewsBody;

import java.util.LinkedHashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SparkWSClient {

    /*
        Endpoint get_previews: consulta las previews de los items enviados en el body.
    *   */

    @POST("get_previews")
    Call<LinkedHashMap<String, LinkedTreeMap<String, Object>>> getPreview(@Body SparkGetPreviewsBody body);

    /**
     * Same endpoint and body as getPreview; only the declared outer map type of the response
     * differs.
     */
    @POST("get_previews")
    Call<LinkedTreeMap<String, LinkedTreeMap<String, Object>>> getPreviews(@Body SparkGetPreviewsBody body);
}
