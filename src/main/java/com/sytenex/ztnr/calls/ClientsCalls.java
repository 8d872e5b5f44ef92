package com.sytenex.ztnr.calls;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface ClientsCalls {

    @GET
    Call<String> getDateTime(@Url final String endpoint);

}
